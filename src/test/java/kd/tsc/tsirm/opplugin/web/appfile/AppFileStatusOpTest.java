/*
 * Exercises save, eliminate, recover, recover-check and archive on application files by running
 * each operation on AppFileData. Each test then reads the stored file status and the trace rows
 * the operation wrote. The error messages show the status codes: A is "in process", B is
 * "eliminated" and C is "to be employed". Archive moves C to D. Batches mix allowed and refused
 * files, so the tests check which pks succeed and that refused files keep their stored status.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static kd.tsc.tsirm.opplugin.web.appfile.AppFileData.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

class AppFileStatusOpTest {

    /**
     * Returns every trace row of one application file.
     */
    private static DynamicObject[] traces(long appFileId) {
        return Store.query("tsirm_appfiletrace", new QFilter("appfile", "=", appFileId).toArray());
    }

    @Test
    void saveCompletesTheFileAndWritesOneFileTrace() {
        JSONObject data = data();
        // 表单交来的新档案还没有 id
        data.put("formRecords", input("{'tsirm_appfile':[{'stdrsm':404,'position':1002}]}"));
        // The form record is passed with pk "0"; the id it gets on save is read back from
        // successPkIds.
        JSONObject out = run(data, "tsirm_appfile", "save", "0");
        long id = out.getJSONArray("successPkIds").getLongValue(0);
        DynamicObject file = stored("tsirm_appfile", id);
        // Only resume 404 and position 1002 were given, so the save fills in the rest: status A,
        // process 502, stage 611 and employee 304.
        assertEquals("A", file.getString("filestatus"));
        assertEquals(502L, file.getLong("recruproc.id"));
        assertEquals(611L, file.getLong("recrustg.id"));
        // the first status of the stage is the one with the lowest seq
        assertEquals(712L, file.getLong("recrustat.id"));
        assertEquals(304L, file.getLong("employee.id"));
        DynamicObject[] traces = traces(id);
        // The run output is the failure message, so a failing count shows the errors.
        assertEquals(1, traces.length, out.toJSONString());
        assertEquals("F", traces[0].getString("type"));
        assertEquals(712L, traces[0].getLong("inrecrustat.id"));
        assertEquals("A", traces[0].getString("newfilestatus"));
        // The trace records the new status 712, the new file status A and an entry time.
        assertNotNull(traces[0].getDate("inctlinktime"));
    }

    @Test
    void eliminateOnlyFilesWhoseStatusAllowsIt() {
        // Both files are in process, so both are eliminated and the message joins them with "、".
        JSONObject out = run(data(), "tsirm_appfile", "eliminate", "3001,3002");
        assertEquals("张三（AF3001）、李四（AF3002）淘汰成功。", out.getString("message"));
        DynamicObject file = stored("tsirm_appfile", 3001);
        // Elimination sets status B, stamps eliminatetime and records user 7 as modifier.
        assertEquals("B", file.getString("filestatus"));
        assertNotNull(file.getDate("eliminatetime"));
        assertEquals(7L, file.getLong("modifier.id"));
        assertEquals("B", traces(3001)[0].getString("newfilestatus"));

        // From 3003 (B), 3006 (C) and 3004, only 3004 succeeds; each refusal names the status that
        // blocked it.
        out = run(data(), "tsirm_appfile", "eliminate", "3003,3006,3004");
        assertEquals("[3004]", out.getString("successPkIds"));
        assertTrue(errors(out).contains("候选人王五的档案状态为“已淘汰”，不能进行“淘汰”操作。"), errors(out));
        assertTrue(errors(out).contains("候选人李四的档案状态为“待入职”，不能进行“淘汰”操作。"), errors(out));
        // The refused file 3006 keeps status C.
        assertEquals("C", stored("tsirm_appfile", 3006).getString("filestatus"));
        // a lone file is judged on its stored status
        out = run(data(), "tsirm_appfile", "eliminate", "3003");
        assertEquals("[]", out.getString("successPkIds"));
    }

    @Test
    void recoverBringsEliminatedFilesBackAndDropsTheirEliminationTrace() {
        // Recovering 3003 sets status A again and clears eliminatetime.
        JSONObject out = run(data(), "tsirm_appfile", "recover", "3003");
        assertEquals("王五（AF3003）恢复成功。", out.getString("message"));
        DynamicObject file = stored("tsirm_appfile", 3003);
        assertEquals("A", file.getString("filestatus"));
        assertNull(file.getDate("eliminatetime"));
        // Trace 3202 is deleted and the older trace 3201 stays, so only the elimination trace is
        // removed.
        assertNull(stored("tsirm_appfiletrace", 3202));
        assertNotNull(stored("tsirm_appfiletrace", 3201));

        // 3001 is already in process and is refused; 3003 still succeeds, and 3001 keeps status A.
        out = run(data(), "tsirm_appfile", "recover", "3001,3003");
        assertEquals("[3003]", out.getString("successPkIds"));
        assertTrue(errors(out).contains("只能对已淘汰的候选人进行恢复。"));
        assertEquals("A", stored("tsirm_appfile", 3001).getString("filestatus"));
    }

    @Test
    void recoverCheckAloneChangesNothing() {
        // The check passes 3003 but the output holds no records, so nothing was written.
        JSONObject out = run(data(), "tsirm_appfile", "recoverright", "3003");
        assertEquals("[3003]", out.getString("successPkIds"));
        assertTrue(out.getJSONObject("records").isEmpty());
        // 3002 is not eliminated, so the check refuses it.
        out = run(data(), "tsirm_appfile", "recoverright", "3002");
        assertTrue(errors(out).contains("只能对已淘汰的候选人进行恢复。"));
    }

    @Test
    void archiveMakesFilesToBeEmployedEmployed() {
        // Archiving 3006 moves it from C to D.
        JSONObject out = run(data(), "tsirm_appfile", "archive", "3006");
        assertEquals("[3006]", out.getString("successPkIds"));
        assertEquals("D", stored("tsirm_appfile", 3006).getString("filestatus"));
        // The trace records the new status D and the stage the file leaves, 611.
        DynamicObject trace = traces(3006)[0];
        assertEquals("D", trace.getString("newfilestatus"));
        assertEquals(611L, trace.getLong("outrecrustg.id"));
        // archive is bound with the pre-check: an in-process file may not be archived
        out = run(data(), "tsirm_appfile", "archive", "3002");
        JSONArray errors = out.getJSONArray("errors");
        // The first error carries the whole message, so it is compared exactly, not by contains.
        assertEquals("候选人李四的档案状态为“流程中”，不能进行“归档”操作。", errors.getJSONObject(0).getString("message"));
    }
}
