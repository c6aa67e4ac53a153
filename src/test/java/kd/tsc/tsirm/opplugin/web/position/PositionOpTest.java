/*
 * Tests the position operations (stop, restart, close, finish, delete, submit and import) against
 * a fixture of four positions in different positionstatus and billstatus values, with bills
 * pointing at positions 1 and 2. Most tests run one operation on a list of ids, then compare
 * successPkIds, look for expected texts among the error messages, and read the stored
 * positionstatus. One test calls OperationServiceImpl directly so that it can pass a record that
 * is not in the store.
 */
package kd.tsc.tsirm.opplugin.web.position;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.stub.Store;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PositionOpTest {

    private static JSONObject positions(String extra) {
        // The current user is 7. A non-empty extra must end in a comma, because it sits between
        // user and records. Position 1 (A, orgs 100, category 1030, scene 300, enabled process
        // 501) and position 2 (C, recruitnum 0, orgs 200, category 1020, scene 301, process 502
        // with enable '0') differ on every field the import and submit tests check.
        return input("{'user':7," + extra + "'records':{"
            + "'bos_org':[{'id':100},{'id':200}],"
            + "'tsrbd_reccategory':[{'id':1030,'number':'1030_S'},{'id':1020,'number':'1020_S'}],"
            + "'tsrbd_recruscene':[{'id':300,'recruitmentcategory':[1030]},{'id':301,'recruitmentcategory':[1020]}],"
            + "'tsrbd_rqmtproc':[{'id':501,'enable':'1','group':1030},{'id':502,'enable':'0','group':1030}],"
            + "'tsirm_position':["
            + "{'id':1,'positionstatus':'A','billstatus':'C','recruitnum':3,'createorg':100,'adminorg':100,"
            + "'reccategory':1030,'recruscene':300,'recruproc':501},"
            + "{'id':2,'positionstatus':'C','billstatus':'C','recruitnum':0,'createorg':200,'adminorg':200,"
            + "'reccategory':1020,'recruscene':301,'recruproc':502},"
            + "{'id':3,'positionstatus':'A','billstatus':'G','isrecnumlimit':true},"
            + "{'id':4,'positionstatus':'B','billstatus':'A','recruitnum':10000}],"
            + "'tsirm_positionbill':[{'id':11,'positionbaseid':1},{'id':12,'positionbaseid':1},{'id':21,'positionbaseid':2}]}}");
    }

    @Test
    void stopWritesCodeOnlyForRecruitingPositions() {
        // Of positions 1 (A) and 2 (C), only 1 is stopped, and its positionstatus becomes C.
        // Position 2 gets the status message.
        JSONObject out = run(positions(""), "tsirm_position", "stop_donothing", "1,2");
        assertEquals("[1]", out.getString("successPkIds"));
        assertEquals("C", stored("tsirm_position", 1).getString("positionstatus"));
        assertTrue(errors(out).contains("请选择状态为“招聘中”的招聘职位进行操作。"));
    }

    @Test
    void restartCloseAndFinishCheckTheirStartingStatus() {
        // Restart accepts only position 2 (C), which becomes A. Position 1 (A) is refused.
        JSONObject start = run(positions(""), "tsirm_position", "posstart_donothing", "1,2");
        assertEquals("[2]", start.getString("successPkIds"));
        assertEquals("A", stored("tsirm_position", 2).getString("positionstatus"));
        assertTrue(errors(start).contains("请选择状态为“已暂停”的招聘职位进行操作。"));

        // Close accepts only position 2, which becomes D. Positions 3 (billstatus G) and 4
        // (positionstatus B) are refused, and the test checks only that both messages appear, not
        // which record each belongs to.
        JSONObject close = run(positions(""), "tsirm_position", "posclose_donothing", "2,3,4");
        assertEquals("[2]", close.getString("successPkIds"));
        assertEquals("D", stored("tsirm_position", 2).getString("positionstatus"));
        assertTrue(errors(close).contains("当前存在流程中的申请单，请处理完成后再进行操作。"));
        assertTrue(errors(close).contains("请选择状态为“招聘中/已暂停”的招聘职位进行操作。"));

        // Each call to finish reloads the fixture, so both operations start from position 1 in A.
        assertEquals("D", finish("posclose_notips"));
        assertEquals("G", finish("finish_donothing"));
    }

    /**
     * Runs the operation on position 1 in a fresh fixture and returns the positionstatus that was
     * stored afterwards.
     */
    private static String finish(String operationKey) {
        run(positions(""), "tsirm_position", operationKey, "1");
        return stored("tsirm_position", 1).getString("positionstatus");
    }

    @Test
    void positionGoneFromStoreIsRefused() {
        // Loads the fixture without running an operation. The empty record with id 99 is never
        // stored, and it goes through the same call as stored position 4.
        Store.reset(positions(""));
        DynamicObject gone = new HRBaseServiceHelper("tsirm_position").generateEmptyDynamicObject();
        gone.set("id", 99L);
        OperationResult result = new OperationServiceImpl().invoke("tsirm_position", "stop_donothing",
            new DynamicObject[] {gone, stored("tsirm_position", 4)}, OperateOption.create());
        // The first message is the not-exists text for id 99. There are exactly two messages in
        // all, and position 4 keeps B, so nothing in the batch is written.
        assertFalse(result.isSuccess());
        assertEquals("招聘职位不存在，请刷新数据。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertEquals("B", stored("tsirm_position", 4).getString("positionstatus"));
    }

    @Test
    void deleteRemovesPositionsAndTheirBillsThoughBillsReferToThem() {
        // Bills 11 and 12 point at position 1 and are deleted with it. Bill 21 points at position
        // 2 and keeps positionbaseid 2.
        JSONObject out = run(positions(""), "tsirm_position", "delete", "1");
        assertTrue(out.getBooleanValue("success"));
        assertNull(stored("tsirm_position", 1));
        assertNull(stored("tsirm_positionbill", 11));
        assertNull(stored("tsirm_positionbill", 12));
        assertEquals(2L, stored("tsirm_positionbill", 21).getLong("positionbaseid_id"));
    }

    @Test
    void commitChecksStatusWithOperationValueAndRecruitNumber() {
        // Without the operationValue variable, positions 1, 3 and 4 pass. Position 2, whose
        // recruitnum is 0, gets the recruit-number message.
        JSONObject plain = run(positions(""), "tsirm_position", "submit", "1,2,3,4");
        assertEquals("[1,3,4]", plain.getString("successPkIds"));
        assertTrue(errors(plain).contains("请按要求填写“招聘人数”。"));
        // With operationValue=false, position 1, which passed above, is refused with a message
        // containing the quoted text, and only 4 passes.
        JSONObject flagged = run(positions(""), "tsirm_position", "submit", "1,4", "operationValue=false");
        assertEquals("[4]", flagged.getString("successPkIds"));
        assertTrue(errors(flagged).contains("可以提交并生效"));
    }

    @Test
    void importChecksPermittedOrgsCategorySceneAndProcess() {
        // Grants user 7 only org 100, for both createorg and adminorg.
        String perms = "'permOrgs':{'tsirm_position.createorg':[100],'tsirm_position.adminorg':[100]},";
        // Position 1 matches the granted orgs, and position 2 (orgs 200, category 1020, scene 301,
        // disabled process 502) is refused. The loop below expects one no-permission message for
        // each of the five field labels.
        JSONObject out = run(positions(perms), "tsirm_position", "import", "1,2", "operationValue=true");
        assertEquals("[1]", out.getString("successPkIds"));
        String messages = errors(out);
        for (String field : new String[] {"创建组织", "行政组织", "招聘类型", "招聘场景", "招聘流程"}) {
            assertTrue(messages.contains("你没有“" + field + "”权限"), field);
        }
        // Without operationValue=true, the same import of position 1 succeeds; the test name calls
        // this the case without the process check.
        JSONObject noProcessCheck = run(positions(perms), "tsirm_position", "import", "1");
        assertTrue(noProcessCheck.getBooleanValue("success"));

        // User 7 is now listed as a super user, and the process base data for org 100 is an empty
        // list. The import of position 1 then fails with exactly one error.
        String controlled = "'superUsers':[7],'baseData':{'tsrbd_rqmtproc':{'100':[]}},";
        JSONObject superUser = run(positions(controlled), "tsirm_position", "import", "1", "operationValue=true");
        assertFalse(superUser.getBooleanValue("success"));
        assertEquals(1, superUser.getJSONArray("errors").size());
    }
}
