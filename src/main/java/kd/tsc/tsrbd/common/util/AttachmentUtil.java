/*
 * Copies attachment rows from one form's attachment panel to another's through the bos_attachment
 * entity. The source rows are queried first, the target panel is then cleared, and each source row
 * becomes a new saved row that carries only name and url. A panel is identified by form id, record
 * pk and panel key together.
 */
package kd.tsc.tsrbd.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tsc.tsrbd.common.vo.AttachmentParamBo;

/**
 * @Description 附件工具
 */
public final class AttachmentUtil {

    private static final HRBaseServiceHelper ATTACHMENT_HELPER = new HRBaseServiceHelper("bos_attachment");

    private AttachmentUtil() {
    }

    /**
     * 将源单据附件面板的附件同步到目标单据的附件面板：目标面板原有附件先删除，再逐个复制源附件
     */
    public static void syncAttachmentToOtherEntity(AttachmentParamBo<?> param) {
        // Querying before the delete keeps the rows in memory, so the copy still works when source
        // and target name the same panel.
        DynamicObject[] sources = ATTACHMENT_HELPER.query(
            panelFilter(param.getSourceFormId(), param.getSourcePkId(), param.getSourceAttachKey()));
        ATTACHMENT_HELPER.deleteByFilter(
            panelFilter(param.getTargetFormId(), param.getTargetPkId(), param.getTargetAttachKey()));
        // Each source row gets its own save; an empty source leaves the target panel empty.
        for (DynamicObject source : sources) {
            DynamicObject target = ATTACHMENT_HELPER.generateEmptyDynamicObject();
            target.set("formid", param.getTargetFormId());
            target.set("pkid", param.getTargetPkId());
            target.set("panelkey", param.getTargetAttachKey());
            target.set("name", source.getString("name"));
            target.set("url", source.getString("url"));
            ATTACHMENT_HELPER.save(target);
        }
    }

    /**
     * The three conditions are ANDed, so a row must match form, pk and panel key all at once.
     */
    private static QFilter[] panelFilter(String formId, long pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and("pkid", "=", pkId).and("panelkey", "=", attachKey);
        return filter.toArray();
    }
}
