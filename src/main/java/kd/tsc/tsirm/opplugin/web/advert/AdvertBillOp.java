/*
 * Base plugin for the advert bill operations that extend it. Before an operation loads data, it
 * adds every field of the tsirm_advertbill entity to the field keys. Subclasses can then read or
 * set any bill property on the entities they receive.
 */
package kd.tsc.tsirm.opplugin.web.advert;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 招聘广告单公用操作插件
 */
public class AdvertBillOp extends HRDataBaseOp {
    /**
     * 准备属性加字段
     * 方法描述：将招聘广告单的全部字段加入操作字段集合
     *
     * @param e 属性加字段参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tsirm_advertbill");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // All keys of the entity's field map are added, so the loaded set always matches the
        // entity's metadata.
        e.getFieldKeys().addAll(allFields.keySet());
    }

    /**
     * 添加操作校验器
     *
     * @param evt 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        super.onAddValidators(evt);
    }
}
