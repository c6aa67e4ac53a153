/*
 * Runs the cancel, confirm and total-result operations through OpTestSupport.run on the records
 * from IntvFixture.data, then reads the affected records back with stored and Store.query. Each
 * test compares stored status codes: arrangements (tsirm_argintv), evaluations (tsirm_intvevl),
 * tasks (tsirm_intvbiztask), message records (tsirm_intvmsg) and sent messages (msg_sent). The
 * tests also check the per-record refusals that run returns.
 */
package kd.tsc.tsirm.opplugin.web.intv;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.web.intv.IntvFixture.levels;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

class ArgIntvCancelOpTest {

    /**
     * Passes an empty filter array, so the query is not narrowed by any condition.
     */
    private static DynamicObject[] all(String entity) {
        return Store.query(entity, new QFilter[0]);
    }

    @Test
    void cancelClosesArrangementEvaluationsTasksAndTellsTheCandidate() {
        // Arrangement 3002 belongs to application file 602, whose contact record 552 has phone 139
        // and an empty peremail. Its evaluations are 4002 and 4003, and its task is 5002.
        JSONObject out = run(IntvFixture.data(), "tsirm_argintv", "cancelintv", "3002");
        assertEquals("[3002]", out.getString("successPkIds"));
        assertEquals("C", stored("tsirm_argintv", 3002).getString("interviewstatus"));
        assertEquals("B", stored("tsirm_argintv", 3002).getString("taskstatus"));
        assertEquals("C", stored("tsirm_intvevl", 4002).getString("handlestatus"));
        assertEquals("C", stored("tsirm_intvevl", 4003).getString("handlestatus"));
        assertEquals("B", stored("tsirm_intvbiztask", 5002).getString("taskstatus"));
        // Task 5001 hangs off arrangement 3001, which is not cancelled, so it keeps "A"; only the
        // cancelled arrangement's tasks are closed.
        assertEquals("A", stored("tsirm_intvbiztask", 5001).getString("taskstatus"));
        // 刘洋 has no email: that message is recorded as failed, the SMS goes to the server
        DynamicObject[] msgs = all("tsirm_intvmsg");
        assertEquals(2, msgs.length);
        assertEquals("B", msgs[0].getString("sendstatus"));
        // The time range comes from the stored seconds after midnight: 32400 / 3600 = 9 gives
        // 09:00 and 36000 / 3600 = 10 gives 10:00, joined to intvdate 2099-05-08.
        assertEquals("刘洋您好，您2099-05-08 09:00-10:00的Java 工程师面试已取消。", msgs[1].getString("content"));
        DynamicObject[] sent = all("msg_sent");
        assertEquals(1, sent.length);
        assertEquals("139", sent[0].getString("address"));
    }

    @Test
    void sendMsgOptionAndTemplateDecideTheMessage() {
        // With sendMsg=false no message record is written, yet the arrangement is still cancelled.
        run(IntvFixture.data(), "tsirm_argintv", "cancelintv", "3002", "sendMsg=false");
        assertEquals(0, all("tsirm_intvmsg").length);
        assertEquals("C", stored("tsirm_argintv", 3002).getString("interviewstatus"));
        // Template 901 has the placeholders {positionname}, {candidatename} and {intvtime}, filled
        // from position 1001 and arrangement 3002; only the SMS reaches msg_sent because the email
        // address is empty.
        run(IntvFixture.data(), "tsirm_argintv", "cancelintv", "3002", "candidateTemplateId=901");
        DynamicObject sms = all("msg_sent")[0];
        assertEquals("Java 工程师面试取消", sms.getString("title"));
        assertEquals("刘洋：2099-05-08 09:00-10:00面试取消", sms.getString("content"));
    }

    @Test
    void endedOrEvaluatedArrangementsAreNotCancelled() {
        // 3006 has "A" in both interviewstatus and taskstatus, like 3002; it differs only by
        // intverstatus 'B', and that alone gets it refused.
        String more = ",{'id':3006,'appfile':601,'interviewstatus':'A','taskstatus':'A','intverstatus':'B'}";
        // 3003 is already at interviewstatus C and is refused as Error. 3004 has evaluations
        // carrying intvevlrslt and is refused as FatalError, so the level tells the two cases
        // apart.
        JSONObject out = run(IntvFixture.data(more, "", ""), "tsirm_argintv", "cancelintv", "3003,3004,3006");
        assertEquals("[]", out.getString("successPkIds"));
        assertEquals("{3003=Error 取消面试失败，面试已结束。, 3004=FatalError 取消面试失败，面试已结束。, "
            + "3006=Error 取消面试失败，面试已结束。}", levels(out).toString());
        // Evaluation 4004 of the refused 3004 keeps "A", so a refusal writes nothing.
        assertEquals("A", stored("tsirm_intvevl", 4004).getString("handlestatus"));
    }

    @Test
    void confirmCancelsTheOptionIdsAndWarnsOfMissingContacts() {
        // The confirm record 1 carries the arrangement ids in the option cancelIntv_argintvIds,
        // separated by "、"; both 3001 and 3002 are cancelled in one run.
        JSONObject out = run(IntvFixture.data(), "tsirm_cancelintvconfirm", "confirm", "1",
            "cancelIntv_argintvIds=3002、3001", "sendMsg=true", "candidateTemplateId=901");
        assertTrue(out.getBooleanValue("success"));
        String errors = errors(out);
        // The quotes show up backslash-escaped because errors returns the errors as serialized
        // text.
        assertTrue(errors.contains("候选人\\\"刘洋\\\"的邮箱为空。"));
        assertTrue(errors.contains("面试官\\\"张伟\\\"的手机号码为空。"));
        assertEquals("C", stored("tsirm_argintv", 3001).getString("interviewstatus"));
        assertEquals("B", stored("tsirm_argintv", 3002).getString("taskstatus"));
        assertEquals("C", stored("tsirm_intvevl", 4007).getString("handlestatus"));
        assertEquals("B", stored("tsirm_intvbiztask", 5001).getString("taskstatus"));
        assertEquals(3, all("msg_sent").length);
        // without sendMsg nothing is sent and nothing warned
        JSONObject quiet = run(IntvFixture.data(), "tsirm_cancelintvconfirm", "confirm", "1", "cancelIntv_argintvIds=3002");
        assertEquals("[]", errors(quiet));
        assertEquals(0, all("tsirm_intvmsg").length);
        assertEquals("C", stored("tsirm_argintv", 3002).getString("interviewstatus"));
    }

    @Test
    void totalResultComesFromTheOpenEvaluations() {
        // 3007 has two open evaluations (results A and B) and one cancelled evaluation (result C)
        // to test which results are counted.
        String more = ",{'id':3007,'appfile':602,'interviewstatus':'A','taskstatus':'A'}";
        String evls = ",{'id':4011,'argintv':3007,'interviewer':11,'handlestatus':'A','intvevlrslt':'A'},"
            + "{'id':4012,'argintv':3007,'interviewer':12,'handlestatus':'A','intvevlrslt':'B'},"
            + "{'id':4013,'argintv':3007,'interviewer':13,'handlestatus':'C','intvevlrslt':'C'}";
        run(IntvFixture.data(more, evls, ""), "tsirm_argintv", "updatetotalresult", "3002,3004,3007");
        // None of 3002's evaluations has intvevlrslt, so its total result is an empty string.
        // 3004's open evaluations 4004 (A) and 4005 (C) give C.
        assertEquals("", stored("tsirm_argintv", 3002).getString("totalresult"));
        assertEquals("C", stored("tsirm_argintv", 3004).getString("totalresult"));
        // the cancelled evaluation's "C" does not count
        assertEquals("B", stored("tsirm_argintv", 3007).getString("totalresult"));
    }
}
