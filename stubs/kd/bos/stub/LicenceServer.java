/*
 * Stand-in for the licence (certificate) server outside the application. Each request is recorded as a
 * lic_request record. It always refuses: no licence is installed here, and no key, setting or date changes that.
 */
package kd.bos.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public final class LicenceServer {

    private LicenceServer() {
    }

    /** Checks the licence of the people: refused, STATE "FORBID" with DATA.message. */
    public static Map<String, Object> verify(String certType, String bizType, List<Long> ids) {
        record("verify", certType, bizType, ids, "FORBID");
        Map<String, String> data = new HashMap<>();
        data.put("message", "没有可用的许可（" + certType + "），无法执行该操作，请联系系统管理员确认许可信息。");
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FORBID");
        result.put("DATA", data);
        return result;
    }

    private static void record(String action, String certType, String bizType, List<Long> ids, String state) {
        DynamicObject request = new DynamicObject(Metadata.type("lic_request"));
        request.set("action", action);
        request.set("certtype", certType);
        request.set("biztype", bizType);
        request.set("ids", JSON.toJSONString(ids));
        request.set("state", state);
        Store.save(request);
    }
}
