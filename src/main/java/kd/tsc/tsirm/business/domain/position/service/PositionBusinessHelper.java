/*
 * Maps position bill operations to status triples and syncs a bill's data into its base template
 * record (tsirm_position). positionBaseIsUpdate decides between a full sync through
 * positionBaseSync and a status-only update through setBaseValue. setBillValue writes the template
 * id and statuses back onto the bill. All status lookups go through one static table, so an
 * operation key missing from it yields null statuses.
 */
package kd.tsc.tsirm.business.domain.position.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsirm.common.enums.PositionStatusEnum;
import kd.tsc.tsrbd.business.domain.CommonDomain;

/**
 * @Description 编制申请单业务：按操作设置状态，同步单据到基础模板
 */
public final class PositionBusinessHelper {

    /** 不随单据同步到模板的字段 */
    private static final List<String> NOT_SYNC_FIELDS =
        Arrays.asList("id", "billno", "status", "billstatus", "positionstatus", "positionbaseid");

    /** 操作 -> {数据状态, 单据状态, 职位状态}；职位状态 B 为草稿 */
    private static final Map<String, String[]> OP_STATUS = new HashMap<>(16);

    static {
        // Each array is ordered as data status, bill status, position status; statusOf reads index
        // 0, 1 or 2.
        OP_STATUS.put("unsubmit", new String[] {"A", "A", "B"});
        OP_STATUS.put("saveandsubmit", new String[] {"B", "B", "B"});
        OP_STATUS.put("wfauditing", new String[] {"B", "G", "B"});
        OP_STATUS.put("wfrejecttosubmit", new String[] {"A", "D", "B"});
        OP_STATUS.put("wfauditnotpass", new String[] {"B", "E", "B"});
        OP_STATUS.put("wfauditpass", new String[] {"C", "C", PositionStatusEnum.OPEN.getValue()});
        OP_STATUS.put("discard", new String[] {"A", "F", "B"});
    }

    private PositionBusinessHelper() {
    }

    private static String statusOf(String opKey, int index) {
        String[] status = OP_STATUS.get(opKey);
        // An unknown operation key returns null, which the setters below then write into the
        // status fields.
        return status == null ? null : status[index];
    }

    public static String getStatusByOp(String opKey) {
        return statusOf(opKey, 0);
    }

    public static String getBillStatusByOp(String opKey) {
        return statusOf(opKey, 1);
    }

    public static String getPositionStatusByOp(String opKey) {
        return statusOf(opKey, 2);
    }

    /**
     * 基础模板不存在或尚未审核时，单据内容同步到模板；已审核的模板只更新状态
     */
    public static boolean positionBaseIsUpdate(DynamicObject baseObj) {
        // A missing template, or a template whose status is not C, gets the full sync. Example:
        // status B gives true, and status C gives false.
        return baseObj == null || !"C".equals(baseObj.getString("status"));
    }

    /**
     * 同步单据数据到基础模板，模板不存在时新建；返回模板保存操作的结果
     */
    public static OperationResult positionBaseSync(DynamicObject bill, DynamicObject baseObj, String opKey) {
        DynamicObject base = baseObj != null ? baseObj : new HRBaseServiceHelper("tsirm_position").generateEmptyDynamicObject();
        for (String key : base.getDataEntityType().getAllFields().keySet()) {
            // Only fields present in both entity types are copied, and the excluded fields are
            // skipped, so the template keeps its own id, numbers and statuses.
            if (NOT_SYNC_FIELDS.contains(key) || !bill.getDataEntityType().getAllFields().containsKey(key)) {
                continue;
            }
            Object value = bill.get(key);
            // Entry rows are replaced wholesale: cleared, then re-added with every field except id
            // copied. A template with 3 rows and a bill with 2 therefore ends with 2 rows.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = base.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    row.getDataEntityType().getAllFields().keySet().stream().filter(k -> !"id".equals(k))
                        .forEach(k -> newRow.set(k, row.get(k)));
                }
            } else {
                base.set(key, value);
            }
        }
        base.set("status", getStatusByOp(opKey));
        base.set("billstatus", getBillStatusByOp(opKey));
        // Position status is set only on a newly created template; an existing template keeps its
        // position status.
        if (baseObj == null) {
            base.set("positionstatus", getPositionStatusByOp(opKey));
        }
        // The template is saved through the save operation rather than a direct write, and that
        // operation's result is returned to the caller.
        return new OperationServiceImpl().localInvokeOperation("save", new DynamicObject[] {base}, OperateOption.create());
    }

    /**
     * 设置编制申请单的模板信息与状态
     */
    public static void setBillValue(DynamicObject bill, Long baseId, String opKey) {
        bill.set("positionbaseid", baseId);
        bill.set("status", getStatusByOp(opKey));
        bill.set("billstatus", getBillStatusByOp(opKey));
    }

    /**
     * 单据只有状态修改时，只更新基础模板的单据状态
     */
    public static void setBaseValue(DynamicObject bill, DynamicObject baseObj, String opKey) {
        // Only the bill status changes here; the template's data status is left as it was.
        baseObj.set("billstatus", getBillStatusByOp(opKey));
        new CommonDomain(baseObj).save(baseObj);
    }
}
