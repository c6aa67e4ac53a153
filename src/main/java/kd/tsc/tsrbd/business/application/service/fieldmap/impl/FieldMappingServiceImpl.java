/*
 * Copies field values from a source record onto an operation's target record, following a
 * tsrbd_fieldmap scheme chosen by the operation's option variables. Both public methods first
 * resolve the scheme, returning quietly when none is named. They then load the source by sourceId
 * and copy each entry row's srcfield into tarfield. Rows with issub false go onto the target
 * during the transaction, and rows with issub true go onto a linked sub-entity record after the
 * target is saved. The scheme and source are reloaded on every call, with nothing kept between the
 * two phases.
 */
package kd.tsc.tsrbd.business.application.service.fieldmap.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tsc.tsrbd.business.application.service.fieldmap.IFieldMappingService;

/**
 * @Description 字段映射服务的实现。映射方案（tsrbd_fieldmap）：源实体、目标实体、子实体及其指向目标数据的字段，
 * 分录每行一个源字段到目标字段，issub 的行写到子实体上
 */
public final class FieldMappingServiceImpl implements IFieldMappingService {

    private static final FieldMappingServiceImpl INSTANCE = new FieldMappingServiceImpl();

    private FieldMappingServiceImpl() {
    }

    public static FieldMappingServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void doDataTransWithFieldMapByOp(Map<String, String> optionVariables, DynamicObject target) {
        // A missing number means no mapping, while a named but unusable scheme throws.
        DynamicObject fieldMap = getFieldMap(optionVariables, target);
        if (fieldMap == null) {
            return;
        }
        DynamicObject source = getSource(fieldMap, optionVariables);
        for (DynamicObject row : fieldMap.getDynamicObjectCollection("entryentity")) {
            if (!row.getBoolean("issub")) {
                // Values are set exactly as read from the source field, and the target itself is
                // not saved here.
                target.set(row.getString("tarfield"), source.get(row.getString("srcfield")));
            }
        }
    }

    @Override
    public void doEndDataTransWithFieldMapByOp(Map<String, String> optionVariables, DynamicObject target) {
        DynamicObject fieldMap = getFieldMap(optionVariables, target);
        // Without a subentity there is nothing to do after the save, even if some rows are marked
        // issub.
        if (fieldMap == null || HRStringUtils.isBlank(fieldMap.getString("subentity"))) {
            return;
        }
        DynamicObject source = getSource(fieldMap, optionVariables);
        HRBaseServiceHelper subHelper = new HRBaseServiceHelper(fieldMap.getString("subentity"));
        String parentField = fieldMap.getString("subparentfield");
        // 目标数据已保存，子实体数据按其主键挂在目标数据下
        DynamicObject sub = subHelper.loadOne("id", new QFilter[]{new QFilter(parentField, "=", target.getLong("id"))});
        if (sub == null) {
            sub = subHelper.generateEmptyDynamicObject();
            sub.set(parentField, target.getLong("id"));
        }
        for (DynamicObject row : fieldMap.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean("issub")) {
                sub.set(row.getString("tarfield"), source.get(row.getString("srcfield")));
            }
        }
        subHelper.save(sub);
    }

    /**
     * 操作参数指定的映射方案，未指定时返回 null；方案不存在或目标实体不符时报错
     */
    private static DynamicObject getFieldMap(Map<String, String> optionVariables, DynamicObject target) {
        String number = optionVariables.get(VAR_FIELD_MAP);
        if (HRStringUtils.isBlank(number)) {
            return null;
        }
        DynamicObject fieldMap = new HRBaseServiceHelper("tsrbd_fieldmap").loadOne("id", new QFilter[]{new QFilter("number", "=", number)});
        // Also rejects a scheme built for another entity, by comparing tarentity with the target's
        // entity name.
        if (fieldMap == null || !target.getDataEntityType().getName().equals(fieldMap.getString("tarentity"))) {
            throw new KDBizException(ResManager.loadKDString("字段映射方案“{0}”不存在或不适用于当前数据。", "FieldMappingService_0",
                "tsc-tsrbd-business", number));
        }
        return fieldMap;
    }

    private static DynamicObject getSource(DynamicObject fieldMap, Map<String, String> optionVariables) {
        String sourceId = optionVariables.get(VAR_SOURCE_ID);
        // A blank sourceId or no matching record throws KDBizException. A non-numeric sourceId
        // makes Long.parseLong throw NumberFormatException first.
        DynamicObject source = HRStringUtils.isBlank(sourceId) ? null : new HRBaseServiceHelper(fieldMap.getString("srcentity"))
            .loadOne("id", new QFilter[]{new QFilter("id", "=", Long.parseLong(sourceId))});
        if (source == null) {
            throw new KDBizException(ResManager.loadKDString("字段映射的源数据不存在。", "FieldMappingService_1", "tsc-tsrbd-business"));
        }
        return source;
    }
}
