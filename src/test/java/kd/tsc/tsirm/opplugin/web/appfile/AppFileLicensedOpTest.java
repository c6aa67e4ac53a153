/*
 * Exercises the stage-change and position-transfer operations on application files in two ways.
 * Full runs must end in the licence refusal with no pk succeeding and nothing written. Other
 * checks must still report their own errors beside it. Calling the plugin hooks directly reaches
 * the work that the licence check otherwise stops. There each test builds the plugin with
 * AppFileData.plugin, raises onAddValidators, then passes stored files from files() to the hook,
 * so the writes can be read back from the Store.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static kd.tsc.tsirm.opplugin.web.appfile.AppFileData.data;
import static kd.tsc.tsirm.opplugin.web.appfile.AppFileData.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** Changing stage and transferring position stop at the licence check, which always refuses. */
class AppFileLicensedOpTest {

    /**
     * Only part of the refusal text is matched, with contains, so any other text in the joined
     * errors does not affect the check.
     */
    private static final String LICENCE = "没有可用的许可（2+TXFE9NU13A）";

    /**
     * Loads the stored files whose id is in the list, giving the hooks data entities read from the
     * Store rather than built by hand.
     */
    private static DynamicObject[] files(long... ids) {
        return Store.query("tsirm_appfile", new QFilter("id", "in", ids).toArray());
    }

    @Test
    void changeStageStatusStopsAtTheLicenceAndChecksTheProcess() {
        // File 3002 alone: no pk succeeds and the licence error is reported.
        JSONObject out = run(data(), "tsirm_appfile", "changestagestatus", "3002", "recruitmentstage=602", "recruitmentstatus=703");
        assertEquals("[]", out.getString("successPkIds"));
        assertTrue(errors(out).contains(LICENCE), errors(out));
        // The stage is still 601, so the refusal comes before any write to the file.
        assertEquals(601L, stored("tsirm_appfile", 3002).getLong("recrustg.id"));
        // One licence request is recorded, and its ids are [302], not the file pk 3002.
        assertEquals("[302]", Store.query("lic_request", null)[0].getString("ids"));
        // Files 3002 and 3004 together also get the process check, whose message says stage status
        // can only be moved for candidates under the same process, so these two files are in
        // different processes.
        out = run(data(), "tsirm_appfile", "changestagestatus", "3002,3004", "recruitmentstage=602", "recruitmentstatus=703");
        assertTrue(errors(out).contains("只能对相同流程下的候选人进行转移环节状态。"), errors(out));
    }

    @Test
    void changeStageStatusBehindTheLicenceWritesTraceAndMovesFiles() {
        // Collects the message the hook writes, read back after the hook returns.
        OperationResult result = new OperationResult();
        // The stage and status options set the target: stage 602, status 703.
        ChangeStageStatusOp op = plugin(new ChangeStageStatusOp(), "changestagestatus", result,
            "recruitmentstage=602", "recruitmentstatus=703", "reason=");
        // Raised before the transaction hook, as in a run, with an empty validator list.
        op.onAddValidators(new AddValidatorsEventArgs(new ArrayList<>()));
        // Stage change does its work in beginOperationTransaction, inside the transaction, for
        // both files 3001 and 3002.
        op.beginOperationTransaction(new BeginOperationTransactionArgs("changestagestatus", files(3001, 3002)));
        // Names and numbers are joined with "、" in the order the files were passed, followed by
        // the target stage and status names.
        assertEquals("张三（AF3001）、李四（AF3002）成功转移到“面试”环节-“待面试”状态。", result.getMessage());
        DynamicObject file = stored("tsirm_appfile", 3002);
        assertEquals(602L, file.getLong("recrustg.id"));
        assertEquals(703L, file.getLong("recrustat.id"));
        // The trace for 3002 keeps the old stage 601 as outgoing and 602 with status 703 as
        // incoming.
        DynamicObject trace = Store.query("tsirm_appfiletrace", new QFilter("appfile", "=", 3002L).toArray())[0];
        assertEquals(601L, trace.getLong("outrecrustg.id"));
        assertEquals(602L, trace.getLong("inrecrustg.id"));
        assertEquals(703L, trace.getLong("inrecrustat.id"));
        // The trace time equals the file's enterlinktime, so both are stamped with the same value.
        assertEquals(file.getDate("enterlinktime"), trace.getDate("inctlinktime"));
    }

    @Test
    void transferPositionStopsAtTheLicenceAndChecksPositionAndStatus() {
        // Refused at the licence: the file count stays at the six files in the data, so no copy
        // was made.
        JSONObject out = run(data(), "tsirm_appfile", "transferpos", "3002", "position=1002");
        assertEquals("[]", out.getString("successPkIds"));
        assertTrue(errors(out).contains(LICENCE), errors(out));
        assertEquals(6, Store.query("tsirm_appfile", null).length);
        // Position 1003 is closed, so the transfer is refused with a message asking for another
        // position.
        out = run(data(), "tsirm_appfile", "transferpos", "3002", "position=1003");
        assertTrue(errors(out).contains("该职位已关闭，请重新选择职位进行转入。"), errors(out));
        // Files 3006 and 3003: the refusal reports a file whose status is "to be employed", which
        // does not allow transferring position.
        out = run(data(), "tsirm_appfile", "transferpos", "3006,3003", "position=1001");
        assertTrue(errors(out).contains("候选人李四的档案状态为“待入职”，不能进行“转职位”操作。"), errors(out));
    }

    @Test
    void transferPositionBehindTheLicenceMakesANewFileOnTheTargetPosition() throws InterruptedException {
        OperationResult result = new OperationResult();
        // The position option sets the target to 1002.
        TransferPositionOp op = plugin(new TransferPositionOp(), "transferpos", result, "position=1002");
        op.onAddValidators(new AddValidatorsEventArgs(new ArrayList<>()));
        // Unlike stage change, transfer does its work in afterExecuteOperationTransaction.
        op.afterExecuteOperationTransaction(new AfterOperationArgs("transferpos", files(3002)));
        assertEquals("李四（AF3002）转职位成功", result.getMessage());
        // The source file 3002 is moved to status F rather than deleted.
        assertEquals("F", stored("tsirm_appfile", 3002).getString("filestatus"));
        // The new file is found by target position 1002, resume 402 and status A, and exactly one
        // must exist.
        DynamicObject[] copies = Store.query("tsirm_appfile", new QFilter("position", "=", 1002L).and("stdrsm", "=", 402L)
            .and("filestatus", "=", "A").toArray());
        assertEquals(1, copies.length);
        DynamicObject copy = copies[0];
        // The copy gets process 502 and status 712, and createorg 100.
        assertEquals(502L, copy.getLong("recruproc.id"));
        assertEquals(712L, copy.getLong("recrustat.id"));
        assertEquals(100L, copy.getLong("createorg.id"));
        // The copy's first trace has type F.
        assertEquals("F", Store.query("tsirm_appfiletrace", new QFilter("appfile", "=", copy.getLong("id")).toArray())[0]
            .getString("type"));
        // the AI analysis of the new file is asked for asynchronously
        DynamicObject[] asked = {};
        // Polls up to 100 times at 20 ms, about two seconds, until an AI request for the copy
        // appears.
        for (int i = 0; i < 100 && asked.length == 0; i++) {
            Thread.sleep(20);
            asked = Store.query("ai_request", new QFilter("appfile", "=", copy.getLong("id")).toArray());
        }
        // Exactly one request is expected, not one per poll.
        assertEquals(1, asked.length);
    }
}
