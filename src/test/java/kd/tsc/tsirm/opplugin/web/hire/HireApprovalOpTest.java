/*
 * Exercises the hire approval bill operations: save, submit, effect, discard, change, and the
 * workflow fill run as wffill. The tests check the islatest flag kept per application file, the
 * version ids copied from sourcevid of the chosen org and position, and how effecting, filling and
 * discarding move the file status. The data gives file 10 a discarded latest bill 1001 and a new
 * bill 1002, and the other bills and files set up each refusal path.
 */
package kd.tsc.tsirm.opplugin.web.hire;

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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

class HireApprovalOpTest {

    /**
     * Entity number of the hire approval bill.
     */
    private static final String HIRE = "tsirm_hireapproval";

    /** File 10 in process with a discarded latest bill 1001 and a new bill 1002; other files for the error paths. */
    private static JSONObject data() {
        // Org 301 and 302 carry versions 3011 and 3021, and positions 401 and 402 carry versions
        // 4011 and 4021. Employee 601 has regularisation bills 701 and 702; 701 has the lower id
        // but was created later. Workflow 801 runs for bill 1009.
        return input("{'user':7,'records':{"
            + "'hr_adminorg':[{'id':301,'sourcevid':3011},{'id':302,'sourcevid':3021}],"
            + "'hr_position':[{'id':401,'sourcevid':4011},{'id':402,'sourcevid':4021}],"
            + "'hr_job':[{'id':501}],'hrpi_employee':[{'id':601}],"
            + "'hr_regularbill':["
            + "{'id':701,'billno':'ZZ-NEW','employee':601,'chgstatus':'B','chgcategory':'B','createtime':'2024-03-01 09:00:00'},"
            + "{'id':702,'billno':'ZZ-OLD','employee':601,'chgstatus':'A','chgcategory':'A','createtime':'2024-01-05 09:00:00'}],"
            + "'tsrbd_recrustg':[{'id':11}],'tsrbd_recrustat':[{'id':12}],"
            + "'tsirm_appfile':[{'id':10,'filestatus':'A','recrustg':11,'recrustat':12},{'id':20,'filestatus':'C'},"
            + "{'id':30,'filestatus':'B'},{'id':40,'filestatus':'A'},{'id':50,'filestatus':'A'},{'id':60,'filestatus':'A'},"
            + "{'id':70,'filestatus':'B'}],"
            + "'tsirm_hireapproval':["
            + "{'id':1001,'billno':'HA-1001','billstatus':'F','appfile':10,'positionbo':401,'islatest':true},"
            + "{'id':1002,'billno':'HA-1002','billstatus':'A','appfile':10,'positionbo':401,'job':501,"
            + "'curorgbo':301,'curpositionbo':401,'aorgbo':302},"
            + "{'id':1003,'billno':'HA-1003','billstatus':'H','appfile':20,'employee':601,'positionbo':402,"
            + "'cbochgstatus':'C','txtchgbillno':'ZZ-9','cbochgcategory':'A','islatest':true},"
            + "{'id':1004,'billno':'HA-1004','billstatus':'A','appfile':40},"
            + "{'id':1005,'billno':'HA-1005','billstatus':'A','appfile':20,'job':501},"
            + "{'id':1006,'billno':'HA-1006','billstatus':'A','appfile':70,'job':501},"
            + "{'id':1008,'billno':'HA-1008','billstatus':'C','appfile':30,'job':501},"
            + "{'id':1009,'billno':'HA-1009','billstatus':'G','appfile':50,'positionbo':402,'curorgbo':301,"
            + "'curpositionbo':401,'aorgbo':302,'cbochgstatus':'C','islatest':true},"
            + "{'id':1010,'billno':'HA-1010','billstatus':'A','appfile':60,'job':501},"
            + "{'id':1011,'billno':'HA-1011','billstatus':'A','appfile':60,'positionbo':401}],"
            + "'wf_process':[{'id':801,'businesskey':'1009','entitynumber':'tsirm_hireapproval','state':'running'}]}}");
    }

    /** The data with bill 1012, which has no application file, under "records" (stored) or "formRecords" (not stored yet). */
    private static JSONObject withBillWithoutFile(String section, String billStatus) {
        // computeIfAbsent creates the section and the bill array when missing, so the bill can be
        // added under either key.
        JSONObject in = data();
        ((JSONObject) in.computeIfAbsent(section, k -> new JSONObject())).computeIfAbsent(HIRE, k -> new JSONArray());
        // Bill 1012 has a job but no appfile.
        in.getJSONObject(section).getJSONArray(HIRE).add(input("{'id':1012,'billno':'HA-1012','billstatus':'" + billStatus + "','job':501}"));
        return in;
    }

    private static DynamicObject bill(long id) {
        return stored(HIRE, id);
    }

    @Test
    void saveMakesBillLatestAndDemotesOlderLatestOfFile() {
        // Saving 1002 takes the flag from 1001, even though 1001 is discarded, because both belong
        // to file 10.
        JSONObject out = run(data(), HIRE, "save", "1002");
        assertEquals("[1002]", out.getString("successPkIds"), errors(out));
        assertTrue(bill(1002).getBoolean("islatest"));
        assertFalse(bill(1001).getBoolean("islatest"));
        // 同一档案的两张单据一起保存时都保留最新标记
        out = run(data(), HIRE, "save", "1010,1011");
        assertEquals("[1010,1011]", out.getString("successPkIds"), errors(out));
        assertTrue(bill(1010).getBoolean("islatest") && bill(1011).getBoolean("islatest"));
    }

    @Test
    void saveRefusesNoPositionOrJobDuplicateAndFileStatus() {
        // Bill 1004 has neither position nor job. 1005 targets file 20, already held by effective
        // HA-1003. 1006's file 70 is in status B. None succeeds.
        JSONObject out = run(data(), HIRE, "save", "1004,1005,1006");
        assertFalse(out.getBooleanValue("success"));
        assertEquals("[]", out.getString("successPkIds"));
        String errors = errors(out);
        assertTrue(errors.contains("岗位和职位不能同时为空，请至少填写一个。"), errors);
        // 已生效的 HA-1003 占用档案 20，已废弃的 HA-1001 不占用档案 10（见上一个测试）
        assertTrue(errors.contains("该应聘档案已有录用审批单HA-1003，不能重复录用。"), errors);
        assertTrue(errors.contains("应聘档案状态不是“进行中”或“待入职”，不能保存。"), errors);
        assertEquals(3, out.getJSONArray("errors").size(), errors);
        // The refused bill 1004 is not flagged latest.
        assertFalse(bill(1004).getBoolean("islatest"));
        // 未关联档案的单据自己报错，同批其他单据照常保存
        out = run(withBillWithoutFile("records", "A"), HIRE, "save", "1012,1002");
        assertEquals("[1002]", out.getString("successPkIds"), errors(out));
        JSONObject error = out.getJSONArray("errors").getJSONObject(0);
        assertEquals("1012: 录用审批单未关联应聘档案，无法校验应聘档案状态。", error.getString("pk") + ": " + error.getString("message"));
        assertEquals(1, out.getJSONArray("errors").size(), errors(out));
    }

    @Test
    void submitStampsSubmitterAndTimeAndMovesLatest() {
        // Submitting 1002 records user 7 as submitor and stamps submittime.
        JSONObject out = run(data(), HIRE, "submit", "1002");
        assertEquals("[1002]", out.getString("successPkIds"), errors(out));
        DynamicObject submitted = bill(1002);
        assertEquals(7L, submitted.getLong("submitor"));
        assertNotNull(submitted.getDate("submittime"));
        assertTrue(submitted.getBoolean("islatest"));
        // The bill moves to status B and takes the latest flag from 1001.
        assertEquals("B", submitted.getString("billstatus"));
        assertFalse(bill(1001).getBoolean("islatest"));
    }

    @Test
    void submitCheckRefusesFileTwiceInBatchAndFileNotInProcess() {
        // Bills 1010 and 1011 share file 60, so each gets the same-file error, and 1006's file is
        // not in process.
        JSONObject out = run(data(), HIRE, "submit", "1010,1011,1006");
        assertEquals("[]", out.getString("successPkIds"));
        String errors = errors(out);
        // Splitting with limit -1 keeps trailing empty parts, so the piece count minus one equals
        // the number of matches, here two.
        assertEquals(2, errors.split("同一应聘档案不能同时提交多张录用审批单。", -1).length - 1, errors);
        assertTrue(errors.contains("应聘档案状态不是“进行中”，不能提交录用审批。"), errors);
        // The refused bill 1010 stays in status A.
        assertEquals("A", bill(1010).getString("billstatus"));
        // 待入职的档案可保存，但不能再提交录用审批
        out = run(data(), HIRE, "submit", "1003");
        assertTrue(errors(out).contains("应聘档案状态不是“进行中”，不能提交录用审批。"), errors(out));
    }

    @Test
    void effectStampsBillMovesFileAndWritesOneTracePerFile() {
        // Effecting 1002 sets bill status H and change status C.
        JSONObject out = run(data(), HIRE, "effect", "1002");
        assertEquals("[1002]", out.getString("successPkIds"), errors(out));
        DynamicObject effective = bill(1002);
        assertEquals("H", effective.getString("billstatus"));
        assertEquals("C", effective.getString("cbochgstatus"));
        // User 7 is stamped as submitor.
        assertEquals(7L, effective.getLong("submitor"));
        // Each version comes from the sourcevid of the chosen record: curorgbo 301 gives 3011,
        // curpositionbo 401 gives 4011, aorgbo 302 gives 3021 and positionbo 401 gives 4011.
        assertEquals(3011L, effective.getLong("curorg"));
        assertEquals(4011L, effective.getLong("curposition"));
        assertEquals(3021L, effective.getLong("aorg"));
        assertEquals(4011L, effective.getLong("position"));
        assertTrue(effective.getBoolean("islatest"));
        assertFalse(bill(1001).getBoolean("islatest"));
        // File 10 moves to C and gets exactly one trace.
        assertEquals("C", stored("tsirm_appfile", 10).getString("filestatus"));
        DynamicObject[] traces = Store.query("tsirm_appfiletrace", new QFilter[] {new QFilter("appfile", "=", 10L)});
        assertEquals(1, traces.length);
        // The trace takes its outgoing stage 11 and status 12 from the file, and its creator is
        // user 7.
        assertEquals(11L, traces[0].getLong("outrecrustg.id"));
        assertEquals(12L, traces[0].getLong("outrecrustat.id"));
        assertEquals("C", traces[0].getString("newfilestatus"));
        assertEquals(7L, traces[0].getLong("creator"));
        // The entry time equals the bill's submittime, so both use the same stamp.
        assertEquals(effective.getDate("submittime"), traces[0].getDate("inctlinktime"));
    }

    @Test
    void discardResetsFileClearsRegularisationAndAbandonsWorkflow() {
        // Discarding 1003 (status H, file 20 in C) and 1009 (status G) succeeds for both.
        JSONObject out = run(data(), HIRE, "discard", "1003,1009");
        assertEquals("[1003,1009]", out.getString("successPkIds"), errors(out));
        // File 20 goes back to A, and bill 1003 becomes F with its three regularisation fields
        // cleared.
        assertEquals("A", stored("tsirm_appfile", 20).getString("filestatus"));
        DynamicObject discarded = bill(1003);
        assertEquals("F", discarded.getString("billstatus"));
        assertNull(discarded.get("cbochgstatus"));
        assertNull(discarded.get("txtchgbillno"));
        assertNull(discarded.get("cbochgcategory"));
        // Workflow 801, whose businesskey is 1009, is set to abandoned.
        assertEquals("abandoned", stored("wf_process", 801).getString("state"));
    }

    @Test
    void discardRefusesBillStatusAndFileStatus() {
        // Bill 1002 has a status discard does not allow, and bill 1008's file 30 is in B. Each
        // bill gets one error, told apart by pk.
        JSONObject out = run(data(), HIRE, "discard", "1002,1008");
        assertEquals("[]", out.getString("successPkIds"));
        JSONArray errors = out.getJSONArray("errors");
        assertEquals(2, errors.size(), errors.toJSONString());
        for (Object error : errors) {
            JSONObject e = (JSONObject) error;
            assertEquals("1002".equals(e.getString("pk"))
                ? "只能废弃单据状态为“已审核”、“审核不通过”、“审核中”或“已生效”的录用审批单。"
                : "只能废弃应聘档案状态为“进行中”或“待入职”的录用审批单。", e.getString("message"));
        }
        // File 30 keeps status B.
        assertEquals("B", stored("tsirm_appfile", 30).getString("filestatus"));
        // Unsaved bill 1012 has status C but no file, so it gets the file-status error.
        out = run(withBillWithoutFile("formRecords", "C"), HIRE, "discard", "1012");
        assertEquals("只能废弃应聘档案状态为“进行中”或“待入职”的录用审批单。", out.getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    @Test
    void changeSyncsLatestRegularisationBillOfEmployee() {
        // For employee 601, bill 701 (created later, lower id) is chosen over 702.
        JSONObject out = run(data(), HIRE, "change", "1003,1009");
        assertEquals("[1003,1009]", out.getString("successPkIds"), errors(out));
        // 最新的转正单按创建时间取，不按 id
        DynamicObject synced = bill(1003);
        // Bill 1003 takes 701's status B, billno ZZ-NEW and category B.
        assertEquals("B", synced.getString("cbochgstatus"));
        assertEquals("ZZ-NEW", synced.getString("txtchgbillno"));
        assertEquals("B", synced.getString("cbochgcategory"));
        // 没有员工的单据不变
        assertEquals("C", bill(1009).getString("cbochgstatus"));
    }

    @Test
    void workflowNodeFillsVersionsAndMovesFile() {
        // Filling 1009 sets change status C and the versions from sourcevid.
        JSONObject out = run(data(), HIRE, "wffill", "1009");
        assertEquals("[1009]", out.getString("successPkIds"), errors(out));
        DynamicObject filled = bill(1009);
        assertEquals("C", filled.getString("cbochgstatus"));
        assertEquals(3011L, filled.getLong("curorg"));
        assertEquals(4011L, filled.getLong("curposition"));
        assertEquals(3021L, filled.getLong("aorg"));
        // positionbo 402 gives position version 4021.
        assertEquals(4021L, filled.getLong("position"));
        // The bill status stays G, and file 50 moves to C.
        assertEquals("G", filled.getString("billstatus"));
        assertEquals("C", stored("tsirm_appfile", 50).getString("filestatus"));
    }
}
