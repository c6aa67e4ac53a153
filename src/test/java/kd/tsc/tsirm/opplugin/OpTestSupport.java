package kd.tsc.tsirm.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** Runs operations through the runner's pipeline on records the test makes. */
public final class OpTestSupport {

    private OpTestSupport() {
    }

    /** Input from JSON text; single quotes stand for double quotes. */
    public static JSONObject input(String json) {
        return JSON.parseObject(json.replace('\'', '"'), Feature.OrderedField);
    }

    /** Runs entity/operation on the ids; options as name=value. */
    public static JSONObject run(JSONObject input, String entity, String operationKey, String ids, String... options) {
        OperateOption option = OperateOption.create();
        for (String o : options) {
            int eq = o.indexOf('=');
            option.setVariableValue(o.substring(0, eq), o.substring(eq + 1));
        }
        return Runner.run(input, entity, operationKey, ids, option);
    }

    /** The stored record after the run, or null where it is gone. */
    public static DynamicObject stored(String entity, long id) {
        return Store.loadRef(entity, id);
    }

    /** The messages of the run's errors, joined. */
    public static String errors(JSONObject out) {
        return out.getJSONArray("errors").toJSONString();
    }
}
