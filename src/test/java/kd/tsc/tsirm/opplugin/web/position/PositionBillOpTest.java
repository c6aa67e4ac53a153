/*
 * Tests the position-bill operations (discard, workflow fail and pass, save-and-submit, submit and
 * delete) against one fixture of two position templates, their bills, attachments and a running
 * workflow process. Each test builds the store through data, runs a single operation on the given
 * bill ids, and then reads records back with stored. The assertions check which statuses pass from
 * a bill to its template, whether a template's own fields and attachments are replaced, how the
 * workflow state changes, and which templates a delete removes.
 */
package kd.tsc.tsirm.opplugin.web.position;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

class PositionBillOpTest {

    /** Live position 1 (stopped) with bills 11 and 12; draft position 2 with its only bill 21; new bill 31. */
    private static JSONObject data(String extra) {
        // The extra text is placed just after the opening brace, ahead of records, so a non-empty
        // value must be a complete member ending in a comma, such as
        // "'disabledProcesses':['tsirm_positionbill'],". Bill 31 has no positionbaseid. Attachment
        // 93 hangs on the template form for position 1. The process businesskey '21' ties process
        // 81 to bill 21.
        return input("{" + extra + "'records':{"
            + "'tsirm_position':[{'id':1,'name':'old','status':'C','billstatus':'C','positionstatus':'C','recruitnum':1},"
            + "{'id':2,'name':'draft','status':'A','billstatus':'A','positionstatus':'B'}],"
            + "'tsirm_positionbill':[{'id':11,'name':'new name','status':'B','billstatus':'G','positionbaseid':1,'recruitnum':7},"
            + "{'id':12,'status':'C','billstatus':'C','positionbaseid':1},"
            + "{'id':21,'name':'draft','status':'A','billstatus':'A','positionbaseid':2},"
            + "{'id':31,'name':'fresh','status':'A','billstatus':'A','recruitnum':2}],"
            + "'bos_attachment':[{'id':91,'formid':'tsirm_positionbill','pkid':11,'panelkey':'attachmentpanelap','name':'a.pdf'},"
            + "{'id':92,'formid':'tsirm_positionbill','pkid':31,'panelkey':'attachmentpanelap','name':'b.pdf'},"
            + "{'id':93,'formid':'tsirm_positiontpl','pkid':1,'panelkey':'attachmentpanelap','name':'stale.pdf'}],"
            + "'wf_process':[{'id':81,'businesskey':'21','entitynumber':'tsirm_positionbill','state':'running'}]}}");
    }

    /**
     * Joins the names of the attachments filtered on form id and pk id, each followed by ';' in
     * query order: one match gives "a.pdf;", none gives "".
     */
    private static String attachments(String formId, long pkId) {
        StringBuilder names = new StringBuilder();
        for (DynamicObject a : Store.query("bos_attachment", new QFilter[] {new QFilter("formid", "=", formId),
            new QFilter("pkid", "=", pkId)})) {
            names.append(a.getString("name")).append(';');
        }
        return names.toString();
    }

    @Test
    void discardSetsStatusesOnBillAndSoleTemplateAndAbandonsWorkflow() {
        // Bill 21 is the only bill of template 2, so the discard status F reaches the template's
        // billstatus as well. The template's status stays A, and process 81, keyed to bill 21,
        // becomes abandoned.
        JSONObject out = run(data(""), "tsirm_positionbill", "discard", "21");
        assertTrue(out.getBooleanValue("success"));
        assertEquals("F", stored("tsirm_positionbill", 21).getString("billstatus"));
        DynamicObject template = stored("tsirm_position", 2);
        assertEquals("F", template.getString("billstatus"));
        assertEquals("A", template.getString("status"));
        assertEquals("abandoned", stored("wf_process", 81).getString("state"));
    }

    @Test
    void statusOnlyOpOnSharedTemplateChangesOnlyItsBillStatus() {
        // Template 1 is shared by bills 11 and 12. The failed audit copies only billstatus E to
        // it, while its status and positionstatus stay C.
        run(data(""), "tsirm_positionbill", "wfauditnotpass", "11");
        assertEquals("E", stored("tsirm_positionbill", 11).getString("billstatus"));
        DynamicObject template = stored("tsirm_position", 1);
        assertEquals("E", template.getString("billstatus"));
        assertEquals("C", template.getString("status"));
        assertEquals("C", template.getString("positionstatus"));
    }

    @Test
    void processDoneSyncsBillToTemplateKeepsStoppedStatusAndCopiesAttachments() {
        // A passed audit copies name and recruitnum (7) from bill 11 onto template 1, while
        // positionstatus stays C. The exact result "a.pdf;" means the template's old attachment
        // stale.pdf no longer sits under pk 1, and bill 11's a.pdf does.
        JSONObject out = run(data(""), "tsirm_positionbill", "wfauditpass", "11");
        assertTrue(out.getBooleanValue("success"));
        DynamicObject template = stored("tsirm_position", 1);
        assertEquals("new name", template.getString("name"));
        assertEquals(7, template.getInt("recruitnum"));
        assertEquals("C", template.getString("billstatus"));
        assertEquals("C", template.getString("positionstatus"));
        assertEquals("C", stored("tsirm_positionbill", 11).getString("billstatus"));
        assertEquals("a.pdf;", attachments("tsirm_positiontpl", 1));
    }

    @Test
    void saveAndSubmitCreatesTemplateForNewBillAndOnlyUpdatesStatusOfLiveTemplate() {
        // The ids are given as "31,11", yet the result lists [11,31]. Bill 31 had no template, so
        // one is created and its id is read back from the bill's positionbaseid_id.
        JSONObject out = run(data(""), "tsirm_positionbill", "saveandsubmit", "31,11");
        assertEquals("[11,31]", out.getString("successPkIds"));
        DynamicObject bill = stored("tsirm_positionbill", 31);
        DynamicObject created = stored("tsirm_position", bill.getLong("positionbaseid_id"));
        assertEquals("fresh", created.getString("name"));
        assertEquals("B", created.getString("billstatus"));
        assertEquals("b.pdf;", attachments("tsirm_positiontpl", created.getLong("id")));
        // Template 1 already exists, so only its billstatus moves to B. Its name stays "old", and
        // its attachments stay stale.pdf alone, without a.pdf from bill 11.
        DynamicObject live = stored("tsirm_position", 1);
        assertEquals("old", live.getString("name"));
        assertEquals("B", live.getString("billstatus"));
        assertEquals("stale.pdf;", attachments("tsirm_positiontpl", 1));
        assertEquals("B", stored("tsirm_positionbill", 11).getString("billstatus"));
    }

    @Test
    void submitCheckPassesWithWorkflowAndRefusesWhereNoneMatches() {
        // The default fixture lets the submit of bill 31 find a workflow, and the bill moves from
        // A to B.
        assertTrue(run(data(""), "tsirm_positionbill", "submit", "31").getBooleanValue("success"));
        assertEquals("B", stored("tsirm_positionbill", 31).getString("billstatus"));
        // Listing the bill entity under disabledProcesses leaves no workflow to match. The submit
        // is then refused with the no-workflow message, and the bill keeps A.
        JSONObject refused = run(data("'disabledProcesses':['tsirm_positionbill'],"), "tsirm_positionbill", "submit", "31");
        assertFalse(refused.getBooleanValue("success"));
        assertTrue(errors(refused).contains("未匹配到工作流，请联系管理员配置。"));
        assertEquals("A", stored("tsirm_positionbill", 31).getString("billstatus"));
    }

    @Test
    void billDeleteRemovesDraftTemplateButKeepsLiveOne() {
        // Bill 21 was the only bill of draft template 2, so template 2 goes with it. Template 1
        // stays even though its bill 12 is deleted, because bill 11 still refers to it.
        run(data(""), "tsirm_positionbill", "delete", "12,21");
        assertNull(stored("tsirm_positionbill", 21));
        assertNull(stored("tsirm_position", 2));
        assertNotNull(stored("tsirm_position", 1));
    }
}
