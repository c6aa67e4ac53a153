/*
 * Finds the organisations the current request user may use for a permission entity, under the
 * createorg and adminorg dimensions. It asks the platform permission service afresh on each call.
 */
package kd.tsc.tsirm.business.domain.position.service.permission;

import java.util.List;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * @Description 职位权限：当前用户有权限的创建组织与行政组织
 */
public final class PositionPermService {

    private static final String DEFAULT_ENTITY = "tsirm_position";

    private final String entityNumber;

    private PositionPermService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * @param entityNumber 权限实体，为空时取招聘职位
     */
    public static PositionPermService getInstance(String entityNumber) {
        // Only null falls back to tsirm_position; any non-null value is used as given. Each call
        // builds a new instance.
        return new PositionPermService(entityNumber == null ? DEFAULT_ENTITY : entityNumber);
    }

    /**
     * Returns only the organisation ids from the createorg result, whereas the adminorg method
     * returns the whole result object.
     */
    public List<Long> getPositionHasPermOrgs() {
        return PermissionServiceHelper.getPermOrgs(TSCRequestContext.getUserId(), entityNumber, "createorg")
            .getHasPermOrgs();
    }

    public AuthorizedOrgResult getPositionHasPermAdminOrgs() {
        return PermissionServiceHelper.getPermOrgs(TSCRequestContext.getUserId(), entityNumber, "adminorg");
    }
}
