/*
 * Stand-in for the platform: the licence (certificate) service, a server outside the application. It ALWAYS REFUSES:
 * no licence is installed here, and no key, setting, date or caller changes that. Each request is recorded as a
 * lic_request record (action, certtype, biztype, ids, state).
 */
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public final class HRCertService {

    private HRCertService() {
    }

    /** Checks the licence of the people: refused, STATE "FORBID" with DATA.message (also as MSG). */
    public static Map<String, Object> verify(String certType, String bizType, List<Long> ids) {
        record("verify", certType, bizType, ids, "FORBID");
        Map<String, String> data = new HashMap<>();
        data.put("message", message(certType));
        Map<String, Object> result = answer("FORBID", data);
        result.put("MSG", data.get("message"));
        return result;
    }

    /** Checks that the people can take a licence: refused, DATA.infoType FORBIDDEN with DATA.message. */
    public static Map<String, Object> prepareVerify(String certType, String bizType, List<Long> ids) {
        record("prepareverify", certType, bizType, ids, "FORBID");
        Map<String, String> data = new HashMap<>();
        data.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        data.put("message", message(certType));
        return answer("FORBID", data);
    }

    /** Takes a licence for each person: refused, STATE "FALSE" with DATA.message; nothing is counted. */
    public static Map<String, Object> updateUsedCount(String certType, String bizType, List<Long> ids) {
        record("updateusedcount", certType, bizType, ids, "FALSE");
        Map<String, Object> data = new HashMap<>();
        data.put("message", message(certType));
        return answer("FALSE", data);
    }

    /** Gives the people's licences back: refused, nothing is released. */
    public static Map<String, Object> release(String certType, String bizType, List<Long> ids) {
        record("release", certType, bizType, ids, "FALSE");
        Map<String, Object> data = new HashMap<>();
        data.put("message", message(certType));
        return answer("FALSE", data);
    }

    private static String message(String certType) {
        return "没有可用的许可（" + certType + "），无法执行该操作，请联系系统管理员确认许可信息。";
    }

    private static Map<String, Object> answer(String state, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", state);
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
