/*
 * Reads one organisation's tsirm application parameter from the host-supplied appParams object,
 * looking first under the organisation id as text and then under the parameter name.
 */
package kd.tsc.tsrbd.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

/**
 * @Description 应用参数：按组织读取招聘管理（tsirm）的应用参数，由宿主给出（输入中的 appParams）
 */
public final class AppConfigUtil {

    private AppConfigUtil() {
    }

    /**
     * 取组织的 tsirm 应用参数，未设置时返回 null
     */
    public static Object getTsirmAppParam(String key, long orgId) {
        JSONObject appParams = Store.env().getJSONObject("appParams");
        // If either level is missing, the result is null rather than an exception; for example,
        // orgId 100 is looked up under "100".
        JSONObject orgParams = appParams == null ? null : appParams.getJSONObject(String.valueOf(orgId));
        return orgParams == null ? null : orgParams.get(key);
    }
}
