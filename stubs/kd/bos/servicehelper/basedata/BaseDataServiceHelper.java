/*
 * Stand-in for the platform: the base-data control service, answering from the host's input:
 * "baseData": {"<entity>": {"<org id>": [usable ids]}}. An entity not named there is not controlled.
 */
package kd.bos.servicehelper.basedata;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        JSONObject baseData = Store.env().getJSONObject("baseData");
        JSONObject byOrg = baseData == null ? null : baseData.getJSONObject(entityNumber);
        if (byOrg == null) {
            return new QFilter("id", "is not null", null);
        }
        Object ids = byOrg.get(String.valueOf(orgId));
        return new QFilter("id", "in", ids == null ? Collections.emptyList() : ids);
    }
}
