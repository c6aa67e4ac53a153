/*
 * Stand-in for the platform host: the runner. It loads a JSON file of records per entity with the
 * host's answers (user, org, super users, permitted orgs, base data, app parameters), runs one
 * operation through the pipeline (on the stored records, or on those the form hands over,
 * "formRecords") and prints the OperationResult, the option variables and, after the run, the records of
 * each entity that the run changed.
 *
 *   Runner <data.json> <entity> <operationKey> <id,id,...> [name=value ...]
 */
package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: <data.json> <entity> <operationKey> <id,id,...> [name=value ...]");
            System.exit(2);
        }
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
            Feature.OrderedField);
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        JSONObject out = run(input, args[1], args[2], args[3], option);
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    /** Loads the input into the store, runs the operation on the records with the given ids. */
    public static JSONObject run(JSONObject input, String entity, String operationKey, String ids, OperateOption option) {
        Store.reset(input);
        RequestContext.get().setCurrUserId(input.getLongValue("user"));
        RequestContext.get().setOrgId(input.getLongValue("org"));
        List<Long> pks = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                pks.add(Long.parseLong(id.trim()));
            }
        }
        JSONObject before = Store.dump();
        DynamicObject[] records = Store.query(entity, new QFilter[] {new QFilter("id", "in", pks)});
        records = Store.withFormRecords(entity, pks, records);
        OperationResult result = new OperationServiceImpl().invoke(entity, operationKey, records, option);
        JSONObject out = new JSONObject(true);
        out.put("success", result.isSuccess());
        out.put("successPkIds", new JSONArray(result.getSuccessPkIds()));
        JSONArray errors = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.add(new JSONObject(Map.of("pk", String.valueOf(info.getPkValue()), "level",
                info.getLevel().name(), "message", String.valueOf(info.getMessage()))));
        }
        out.put("errors", errors);
        out.put("message", result.getMessage());
        out.put("customData", result.getCustomData());
        out.put("options", option.getVariables());
        JSONObject changed = new JSONObject(true);
        Store.dump().forEach((name, rows) -> {
            if (!rows.equals(before.get(name))) {
                changed.put(name, rows);
            }
        });
        out.put("records", changed);
        return out;
    }
}
