/*
 * Runs the arrangement save operation on form records, which tests pass as the third argument of
 * IntvFixture.data, and checks the stored results. It covers a new arrangement, an edited one, the
 * validation refusals, and the contact warnings that follow the notice flags. Message variables
 * are read from customData.cfgMsgVariableValue, which the save leaves as a JSON string.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

class ArgIntvOpTest {

    /**
     * Times are seconds after midnight: 32400 is 09:00 and 36000 is 10:00. Address 701 is named
     * "A座", and with room "305" it gives the location "A座305". The form lists interviewers 11 and
     * 12 and receptionist 13.
     */
    private static final String NEW_3101 = "{'id':3101,'appfile':601,'intvdate':'2099-06-01','intvstarttime':32400,'intvendtime':36000,"
        + "'addressdetail':701,'interviewroom':'305','intver':[11,12],'receptionist':13,'noticecopiedperson':true,"
        + "'noticeinterviewer':true,'intvchkmailsend':true,'intvchksmssend':true,'msgchannel1':[801,802],'noticereceptionist':true}";

    /**
     * Builds a single equality filter and turns it into the array form Store.query takes.
     */
    private static DynamicObject[] query(String entity, String field, Object value) {
        return Store.query(entity, new QFilter(field, "=", value).toArray());
    }

    @Test
    void newArrangementGetsFlowTasksMessageVariablesAndLatestFlag() {
        JSONObject out = run(IntvFixture.data("", "", NEW_3101), "tsirm_argintv", "save", "3101");
        assertEquals("[3101]", out.getString("successPkIds"));
        DynamicObject saved = stored("tsirm_argintv", 3101);
        assertEquals("A", saved.getString("interviewstatus"));
        assertEquals("A", saved.getString("taskstatus"));
        assertNotNull(saved.getDate("arrangeantime"));
        // 11 is both the manager of position 1001, reached through file 601, and the first listed
        // interviewer.
        assertEquals(11L, saved.getLong("manager_id"));
        assertEquals("A座305", saved.getString("interviewlocation"));
        // Date and start seconds combine: 2099-06-01 plus 32400 s gives 09:00:00.
        assertEquals("2099-06-01 09:00:00", Store.toJson(saved).getString("intvdatetime"));
        assertEquals("1", saved.getString("islatest"));
        // 3001 shares application file 601 and was "1" in the fixture, so saving 3101 moves the
        // latest flag over to the new record.
        assertEquals("0", stored("tsirm_argintv", 3001).getString("islatest"));
        DynamicObject[] evls = query("tsirm_intvevl", "argintv", 3101L);
        // One evaluation per entry of intver, in the listed order.
        assertEquals("[11, 12]", Arrays.stream(evls).map(e -> e.getLong("interviewer_id")).collect(Collectors.toList()).toString());
        // Two tasks, one per new evaluation.
        assertEquals(2, query("tsirm_intvbiztask", "argintv", 3101L).length);
        JSONObject vars = JSON.parseObject(out.getJSONObject("customData").getString("cfgMsgVariableValue"));
        // The first entry of the "1010" array carries the candidate's variables. "1020" holds one
        // entry per interviewer, and "1030" holds the receptionist (user 13).
        JSONObject candidate = vars.getJSONArray("1010").getJSONObject(0);
        assertEquals("ADD", candidate.getString("mailtype"));
        assertEquals("陈晨", candidate.getString("candidatename"));
        assertEquals("2099-06-01 09:00-10:00", candidate.getString("intvtime"));
        assertEquals(2, vars.getJSONArray("1020").size());
        assertEquals("赵敏", vars.getJSONArray("1030").getJSONObject(0).getString("receivername"));
        // 张伟 has neither email nor phone: one warning, the record still passes
        assertTrue(errors(out).contains("面试官“张伟”的邮箱为空。\\r\\n面试官“张伟”的手机号码为空。"));
    }

    @Test
    void modifiedArrangementSyncsInterviewersAndReportsTheChange() {
        // The interviewers change from [11,12] to [12,14]. The new times 50400 and 54000 are 14:00
        // and 15:00. The room "A座301" equals the stored interviewlocation, so only the time counts
        // as changed.
        String edit = "{'id':3001,'appfile':601,'interviewstatus':'A','taskstatus':'A','intvdate':'2099-05-07','intvstarttime':50400,"
            + "'intvendtime':54000,'interviewroom':'A座301','intver':[12,14],'noticecopiedperson':true,'noticeinterviewer':true}";
        JSONObject out = run(IntvFixture.data("", "", edit), "tsirm_argintv", "save", "3001");
        assertEquals("[3001]", out.getString("successPkIds"));
        // Dropping interviewer 11 cancels evaluation 4001 and closes task 5001. Interviewer 12 is
        // kept, so 4007 stays open, and the newly listed 14 gets a fresh evaluation.
        assertEquals("C", stored("tsirm_intvevl", 4001).getString("handlestatus"));
        assertEquals("B", stored("tsirm_intvbiztask", 5001).getString("taskstatus"));
        assertEquals("A", stored("tsirm_intvevl", 4007).getString("handlestatus"));
        assertEquals(1, query("tsirm_intvevl", "interviewer", 14L).length);
        JSONObject vars = JSON.parseObject(out.getJSONObject("customData").getString("cfgMsgVariableValue"));
        JSONObject candidate = vars.getJSONArray("1010").getJSONObject(0);
        // An existing arrangement yields "MODIFY", where a new one yields "ADD".
        assertEquals("MODIFY", candidate.getString("mailtype"));
        // the location did not change, only the time
        assertEquals("面试时间由“2099-05-06 09:00-10:00”改为“2099-05-07 14:00-15:00”。", candidate.getString("changeinfo"));
        assertEquals(2, vars.getJSONArray("1020").size());
    }

    @Test
    void arrangementRulesRefuseWithTheirMessages() {
        // 3102 lists 11 interviewers and a past date. 3103 (file 602, 09:30-10:30) overlaps 3002's
        // 09:00-10:00 for the same file. 3104 has no appfile. 3003 and 3004 are saved from their
        // stored state. The test checks only that each message appears, not which record raised
        // it.
        String forms = "{'id':3102,'appfile':601,'intvdate':'2020-06-01','intver':[11,12,13,14,7,11,12,13,14,7,11]},"
            + "{'id':3103,'appfile':602,'intvdate':'2099-05-08','intvstarttime':34200,'intvendtime':37800,'intver':[11]},"
            + "{'id':3104,'intvdate':'2099-05-08','intver':[11]},"
            + "{'id':3005,'appfile':601,'interviewstatus':'A','taskstatus':'A','intvdate':'2099-04-02','intver':[11]}";
        JSONObject out = run(IntvFixture.data("", "", forms), "tsirm_argintv", "save", "3102,3103,3104,3003,3004,3005");
        String errors = errors(out);
        assertEquals("[]", out.getString("successPkIds"));
        assertTrue(errors.contains("第一组最多可选择10个面试官。"));
        assertTrue(errors.contains("日期不在有效范围内"));
        assertTrue(errors.contains("候选人在该时间段已有其他面试安排。"));
        assertTrue(errors.contains("候选人的应聘档案不存在。"));
        assertTrue(errors.contains("当前面试不可修改，请刷新页面。"));
        assertTrue(errors.contains("当前面试已完成或已取消，不可修改。"));
        assertTrue(errors.contains("面试已存在评价不可修改。"));
        assertTrue(errors.contains("面试已结束，不可修改。"));
    }

    @Test
    void adjacentTimeIsNoConflictAndContactWarningsFollowTheFlags() {
        // 3002 of the same candidate ends at 10:00, this one starts at 10:00
        String form = "{'id':3105,'appfile':602,'intvdate':'2099-05-08','intvstarttime':36000,'intvendtime':39600,'intver':[12],"
            + "'noticecopiedperson':true,'candchkmailsend':true,'candchksmssend':true,'msgchannel':[801],"
            + "'noticeinterviewer':true,'intvchkmailsend':true,'msgchannel1':[801,802],"
            + "'noticereceptionist':true,'recechkmailsend':true}";
        // Touching ends do not count as a conflict, so the save succeeds with warnings only.
        JSONObject out = run(IntvFixture.data("", "", form), "tsirm_argintv", "save", "3105");
        assertEquals("[3105]", out.getString("successPkIds"));
        // the candidate's phone is not checked: no SMS channel; the interviewer's phone: box not ticked
        assertEquals("候选人“刘洋”的邮箱为空。\r\n面试官“张伟”的邮箱为空。\r\n接待人为空。",
            out.getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals(1, out.getJSONArray("errors").size());
        // With batchIntv=true the same form gives no warnings, while the message variables are
        // still produced.
        JSONObject batch = run(IntvFixture.data("", "", form), "tsirm_argintv", "save", "3105", "batchIntv=true");
        assertTrue(batch.getJSONArray("errors").isEmpty());
        assertFalse(batch.getJSONObject("customData").isEmpty());
    }
}
