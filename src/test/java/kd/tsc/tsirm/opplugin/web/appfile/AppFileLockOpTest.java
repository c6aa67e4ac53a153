/*
 * Exercises the lock, unlock and pre-check operations on application files. Most tests run the
 * full operation on AppFileData and read per-file outcomes from successPkIds and the joined error
 * text. Lock state is kept in tsirm_appfileflowlock rows. In the data, lock 3101 is held by file
 * 3005, and 3001 is the same candidate's other file, so 3001 counts as locked by another process.
 * One test calls OperationServiceImpl directly so a batch can hold the same file twice.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static kd.tsc.tsirm.opplugin.web.appfile.AppFileData.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.stub.Store;

class AppFileLockOpTest {

    @Test
    void lockLocksTheCandidateForTheCurrentUser() {
        // Locking 3002 succeeds and writes one lock row, held by user 7 with islock set.
        JSONObject out = run(data(), "tsirm_appfile", "lock", "3002");
        assertEquals("[3002]", out.getString("successPkIds"));
        DynamicObject[] locks = Store.query("tsirm_appfileflowlock", new QFilter("appfile", "=", 3002L).toArray());
        assertEquals(1, locks.length);
        assertEquals(7L, locks[0].getLong("locker.id"));
        assertTrue(locks[0].getBoolean("islock"));
    }

    @Test
    void lockRefusesCandidatesAlreadyLocked() {
        // 3005 holds 张三's lock; 3001 is his other file
        assertTrue(errors(run(data(), "tsirm_appfile", "lock", "3005")).contains("候选人已锁定，无需重复锁定。"));
        // In a mixed batch each file is judged alone: 3002 succeeds, while 3001 is refused because
        // its candidate already holds a lock through 3005.
        JSONObject out = run(data(), "tsirm_appfile", "lock", "3001,3002");
        assertEquals("[3002]", out.getString("successPkIds"));
        assertTrue(errors(out).contains("候选人张三已锁定，无需重复锁定。"), errors(out));
    }

    @Test
    void unlockReleasesTheLock() {
        // Unlocking 3005 releases lock 3101: islock is cleared, unlocktype is "1", and the
        // unlocker is user 7.
        JSONObject out = run(data(), "tsirm_appfile", "unlock", "3005");
        assertEquals("[3005]", out.getString("successPkIds"));
        DynamicObject lock = stored("tsirm_appfileflowlock", 3101);
        assertFalse(lock.getBoolean("islock"));
        assertEquals("1", lock.getString("unlocktype"));
        assertEquals(7L, lock.getLong("unlocker.id"));
    }

    @Test
    void unlockRefusesFilesThatHoldNoLock() {
        // 3001 is refused with a request to pick the process holding the blue lock, since the lock
        // sits on 3005. 3002 is refused because its candidate has no lock at all.
        assertTrue(errors(run(data(), "tsirm_appfile", "unlock", "3001")).contains("请选择候选人锁定的流程（蓝锁）进行操作。"));
        assertTrue(errors(run(data(), "tsirm_appfile", "unlock", "3002")).contains("候选人未锁定，无需解锁。"));
        // In a batch the refusal message also names the candidate.
        JSONObject out = run(data(), "tsirm_appfile", "unlock", "3002,3004");
        assertTrue(errors(out).contains("候选人李四未锁定，无需解锁。"), errors(out));
        // the candidate's other file may go along with the locked one
        assertEquals("[3001,3005]", run(data(), "tsirm_appfile", "unlock", "3001,3005").getString("successPkIds"));
    }

    @Test
    void preCheckRefusesGreyLockedFilesAndStatusesNotAllowingTheKey() {
        // filter on 3001 is refused because another process holds the candidate's lock.
        JSONObject out = run(data(), "tsirm_appfile", "filter", "3001");
        assertTrue(errors(out).contains("候选人已被其他流程锁定，不能进行“筛选”操作。"), errors(out));
        // eliminating stays open to a grey-locked file
        assertEquals("[3001]", run(data(), "tsirm_appfile", "eliminateright", "3001").getString("successPkIds"));
        // File 3003 is eliminated, so eliminating it again is refused.
        out = run(data(), "tsirm_appfile", "eliminateright", "3003");
        assertTrue(errors(out).contains("候选人王五的档案状态为“已淘汰”，不能进行“淘汰”操作。"), errors(out));
        // The same status refuses changestageright, and the message names that operation, so the
        // text is built per operation key.
        out = run(data(), "tsirm_appfile", "changestageright", "3003");
        assertTrue(errors(out).contains("候选人王五的档案状态为“已淘汰”，不能进行“变更环节状态”操作。"), errors(out));
        // printfile is not restricted by status: eliminated 3003 and to-be-employed 3006 both
        // pass.
        out = run(data(), "tsirm_appfile", "printfile", "3003,3006");
        assertEquals("[3003,3006]", out.getString("successPkIds"));
    }

    @Test
    void preCheckRefusesTheSameCandidateTwiceInOneBatch() {
        // The Store is reset by hand because run is not used in this test.
        Store.reset(data());
        DynamicObject[] files = Store.query("tsirm_appfile", new QFilter("id", "in", new long[] {3002L, 3004L}).toArray());
        // The batch holds the two queried files plus a second instance of 3002 loaded by loadRef.
        DynamicObject[] batch = {files[0], files[1], Store.loadRef("tsirm_appfile", 3002L)};
        OperationResult result = new OperationServiceImpl().invoke("tsirm_appfile", "filter", batch, OperateOption.create());
        // Only 3004 succeeds; every instance of 3002 is refused.
        assertEquals("[3004]", result.getSuccessPkIds().toString());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        // The first error belongs to pk 3002, and there are two errors in all.
        assertEquals(3002L, error.getPkValue());
        assertTrue(error.getMessage().contains("为同一候选人的申请档案，不能同时操作。"), error.getMessage());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        // 李四's two files: each names the other
        JSONObject out = run(data(), "tsirm_appfile", "sendmsg", "3002,3006");
        assertEquals("[]", out.getString("successPkIds"));
        // Each message lists the other file first, then the file itself.
        assertTrue(errors(out).contains("李四（AF3006）、李四（AF3002）为同一候选人的申请档案"), errors(out));
        assertTrue(errors(out).contains("李四（AF3002）、李四（AF3006）为同一候选人的申请档案"), errors(out));
    }
}
