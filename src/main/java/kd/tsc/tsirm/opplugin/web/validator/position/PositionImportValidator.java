/*
 * Validates imported positions against the current user's permissions and the allowed base data.
 * For each entity it checks the create org, admin org, recruitment category and recruitment scene.
 * When the operation variable "operationValue" is the string "true" it also checks the recruitment
 * process. Each failing check adds its own fatal error, so one position can collect several. An
 * empty field skips its check; recruprocCheck returns early only once its query has already run.
 */
package kd.tsc.tsirm.opplugin.web.validator.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.position.service.permission.PositionPermService;
import kd.tsc.tsrbd.common.util.TSCRequestContext;

/**
 * 职位 引入 权限校验器
 */
public class PositionImportValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            createOrgCheck(dataEntity);
            adminOrgCheck(dataEntity);
            reccategoryCheck(dataEntity);
            recrusceneCheck(dataEntity);

            //operationValue为true时才校验招聘流程
            if (this.getOption().getVariables().get("operationValue") != null && HRStringUtils.equals(this.getOption().getVariables().get("operationValue"), "true")) {
                recruprocCheck(dataEntity);
            }

        }
    }

    /**
     * Super users pass without a lookup. Other users pass only if the create org id is among the
     * orgs returned by getPositionHasPermOrgs.
     */
    private void createOrgCheck(ExtendedDataEntity dataEntity) {
        if (dataEntity.getDataEntity().getDynamicObject("createorg") == null) {
            return;
        }
        //系统超级用户
        boolean superUser = PermissionServiceHelper.isSuperUser(TSCRequestContext.getUserId());
        if (!superUser) {
            List<Long> orgs = PositionPermService.getInstance(null).getPositionHasPermOrgs();
            Long orgId = dataEntity.getDataEntity().getDynamicObject("createorg").getLong("id");
            if (!orgs.contains(orgId)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("你没有“创建组织”权限，或数据不可用，请重新选择。", "PositionImportValidator_0", "tsc-tsirm-opplugin"));
            }
        }
    }

    /**
     * Works like createOrgCheck. The difference is that a result granting all orgs accepts any
     * admin org before the list is consulted.
     */
    private void adminOrgCheck(ExtendedDataEntity dataEntity) {
        if (dataEntity.getDataEntity().getDynamicObject("adminorg") == null) {
            return;
        }
        //系统超级用户
        boolean superUser = PermissionServiceHelper.isSuperUser(TSCRequestContext.getUserId());
        if (!superUser) {
            AuthorizedOrgResult authorizedOrgResult = PositionPermService.getInstance(null).getPositionHasPermAdminOrgs();
            if (authorizedOrgResult.isHasAllOrgPerm()) {
                return;
            }
            List<Long> orgs = authorizedOrgResult.getHasPermOrgs();
            Long orgId = dataEntity.getDataEntity().getDynamicObject("adminorg").getLong("id");
            if (!orgs.contains(orgId)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("你没有“行政组织”权限，或数据不可用，请重新选择。", "PositionImportValidator_1", "tsc-tsirm-opplugin"));
            }
        }
    }

    private void reccategoryCheck(ExtendedDataEntity dataEntity) {
        DynamicObject reccategory = dataEntity.getDataEntity().getDynamicObject("reccategory");
        if (reccategory == null) {
            return;
        }
        // Only a category whose number is exactly "1030_S" is accepted; any other number, or a
        // null one, gives the error.
        if (!HRStringUtils.equals("1030_S", reccategory.getString("number"))) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("你没有“招聘类型”权限，或数据不可用，请重新选择。", "PositionImportValidator_2", "tsc-tsirm-opplugin"));
        }
    }

    /**
     * The scene passes when at least one row of its "recruitmentcategory" collection refers to
     * base data numbered "1030_S". An empty collection leaves the flag false and gives the error.
     */
    private void recrusceneCheck(ExtendedDataEntity dataEntity) {
        DynamicObject recruscene = dataEntity.getDataEntity().getDynamicObject("recruscene");
        if (recruscene == null) {
            return;
        }
        DynamicObjectCollection types = recruscene.getDynamicObjectCollection("recruitmentcategory");
        boolean flag = false;
        for (DynamicObject type : types) {
            DynamicObject dyn = (DynamicObject) type.get("fbasedataid");
            if (HRStringUtils.equals(dyn.getString("number"), "1030_S")) {
                flag = true;
            }
        }
        if (!flag) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("你没有“招聘场景”权限，或数据不可用，请重新选择。", "PositionImportValidator_3", "tsc-tsirm-opplugin"));
        }
    }

    /**
     * Collects the enabled "tsrbd_rqmtproc" records the position may use. If a category is set,
     * the group must equal its id; otherwise the group must be 1030 or 1020. When a create org is
     * present, the base data filter for that org narrows the list further. The position's own
     * process must then be one of the returned records.
     */
    private void recruprocCheck(ExtendedDataEntity dataEntity) {
        DynamicObject recruitCategory = dataEntity.getDataEntity().getDynamicObject("reccategory");
        QFilter qFilter = new QFilter("enable", "=", "1");
        if (recruitCategory != null) {
            qFilter.and("group", "=", recruitCategory.getLong("id"));
        } else {
            qFilter.and("group", "in", new Long[]{1030L, 1020L});
        }

        //根据创建组织过滤
        DynamicObject createOrg = dataEntity.getDataEntity().getDynamicObject("createorg");
        if (createOrg != null) {
            QFilter createOrgQFilter = BaseDataServiceHelper.getBaseDataFilter("tsrbd_rqmtproc", createOrg.getLong("id"));
            // Combines with the enable and group conditions using AND, so a record must meet all
            // of them.
            qFilter.and(createOrgQFilter);
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("tsrbd_rqmtproc");
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query(new QFilter[]{qFilter});

        DynamicObject curRecruproc = dataEntity.getDataEntity().getDynamicObject("recruproc");
        // An empty process passes, even though the query above has already been made.
        if (curRecruproc == null) {
            return;
        }
        boolean flag = false;
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Ids are compared as primitive longs, so equal values match even when the records
                // are different objects.
                if (curRecruproc.getLong("id") == dynamicObject.getLong("id")) {
                    flag = true;
                }
            }
        }
        if (!flag) {
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("你没有“招聘流程”权限，或数据不可用，请重新选择。", "PositionImportValidator_4", "tsc-tsirm-opplugin"));
        }
    }

}
