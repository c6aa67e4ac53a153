/*
 * Stand-in for the platform: the permission service, answering from the host's input:
 * "superUsers": [user ids], "permOrgs": {"<entity>.<org field>": [org ids] or "all"}.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        JSONArray superUsers = Store.env().getJSONArray("superUsers");
        return superUsers != null && superUsers.stream().anyMatch(u -> ((Number) u).longValue() == userId);
    }

    /** The orgs in which the user holds the permission on the entity's org field. */
    public static AuthorizedOrgResult getPermOrgs(long userId, String entityNumber, String orgField) {
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        JSONObject permOrgs = Store.env().getJSONObject("permOrgs");
        Object orgs = permOrgs == null ? null : permOrgs.get(entityNumber + "." + orgField);
        List<Long> ids = new ArrayList<>();
        if ("all".equals(orgs) || isSuperUser(userId)) {
            result.setHasAllOrgPerm(true);
            Arrays.stream(Store.query("bos_org", null)).forEach(org -> ids.add(org.getLong("id")));
        } else if (orgs instanceof JSONArray) {
            ((JSONArray) orgs).forEach(o -> ids.add(((Number) o).longValue()));
        }
        result.setHasPermOrgs(ids);
        return result;
    }
}
