/*
 * Rejects changes to adverts that the advert business service reports as not modifiable. For each
 * selected row it reloads the advert detail by id and passes it to checkAdvModify. Any non-empty
 * message returned becomes an error on that row alone.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.advert.service.AdvertBizService;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * description: 修改校验
 */
public class AdvModifyValidator extends HRDataBaseValidator {

    private AdvertBizService advertBizService = AdvertBizService.getInstance();
    private static final String MODULE = AdvModifyValidator.class.getName();

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject advert = dataEntity.getDataEntity();
            // The row's form data is replaced by the stored detail, so checkAdvModify sees saved
            // values rather than the edited ones.
            advert = AdvertDetailExDataHelper.getInstance().queryAdvertDetail(advert.getLong("id"));
            String errorMsg = this.advertBizService.checkAdvModify(advert);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
