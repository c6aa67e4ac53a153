/*
 * Checks a batch of adverts before they are unpinned. It loads their stored rows in one query and
 * adds an error for each advert whose stored istop flag is false, so only pinned adverts pass.
 */
package kd.tsc.tsirm.opplugin.web.advert.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tsc.tsirm.business.domain.advert.service.AdvertDetailExDataHelper;

/**
 * 取消置顶校验器
 */
public class AdvertUnTopValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        //获取db数据
        DynamicObject[] dynamicObjects = getDbDataEntities(dataEntities);
        // Indexes rows by id and keeps the first row on duplicate ids. The flag is read from the
        // stored row, not from the submitted entity.
        Map<Long, DynamicObject> advertMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(advert -> advert.getLong("id"), advert -> advert, (existing, replacement) -> existing));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject validateDataEntity = dataEntity.getDataEntity();
            long id = validateDataEntity.getLong("id");
            DynamicObject dbObj = advertMap.get(id);
            boolean isTop = dbObj.getBoolean("istop");
            if (!isTop) {
                addErrorMessage(dataEntity, ResManager.loadKDString("广告未置顶。","AdvertUnTopValidator_0", "tsc-tsirm-opplugin"));
            }
        }
    }

    /**
     * Gathers the batch ids in order and fetches the stored detail rows with a single query, which
     * validate then matches by id.
     */
    public DynamicObject[] getDbDataEntities(ExtendedDataEntity[] dataEntities) {
        Long[] ids = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = dataEntities[i].getDataEntity().getLong("id");
        }
        return AdvertDetailExDataHelper.getInstance().queryAdvertDetail(ids);
    }
}
