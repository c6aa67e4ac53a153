/*
 * Exercises operations on CVs (tsirm_employeersm) and standard resumes (tsirm_stdrsm). Delivering
 * a CV to an advert is run in full and refused at the licence check, so those tests check which
 * other errors are reported with the refusal. deliveryHook resets the Store and calls the delivery
 * plugin's begin-transaction hook directly, so the records it writes can be read back. The
 * remaining tests run syncpersoninfo, syncrsm and updatersm in full on cvs data and compare stored
 * fields.
 */
package kd.tsc.tsirm.opplugin.web.cv;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

class CvOpTest {

    /**
     * A prefix of the refusal, matched with contains, so any text after it does not matter.
     */
    private static final String LICENCE = "没有可用的许可";

    /** Employee 501 with CV 3001; employee 502 with CV 3002, already applied to advert 11 (app file 6001, status given). */
    private static JSONObject cvs(String fileStatus) {
        // Field map CV2RSM copies name, employee and id (to empcv) into the resume, while entries
        // marked issub go to the contact row linked by tsirmemployee. Advert 11 points to position
        // 1 (status A) and advert 12 to position 2 (status D). Files 6001 and 6003 share resume
        // 5001 and delivery 4001, with 6001 created later.
        return input("{'user':7,'records':{"
            + "'bos_org':[{'id':100}],"
            + "'hrpi_employee':[{'id':501,'name':'张三','gender':'1','birthday':'1990-03-08','phone':'138','peremail':'zs@x.cn'},"
            + "{'id':502,'name':'李四'}],"
            + "'hrpi_assignment':[{'id':601,'employee':501,'adminorg':100},{'id':602,'employee':502}],"
            + "'tsirm_position':[{'id':1,'positionstatus':'A'},{'id':2,'positionstatus':'D'}],"
            + "'tsirm_advertdetail':[{'id':11,'position':1},{'id':12,'position':2}],"
            + "'tsirm_employeersm':[{'id':3001,'name':'旧名','employee':501,'phone':'137','email':'old@x.cn'},"
            + "{'id':3002,'name':'李四','employee':502,'phone':'139','email':'ls@x.cn'}],"
            + "'tsirm_deliveryrecord':[{'id':4001,'empcv':3002,'employee':502,'position':1,'advert':11}],"
            + "'tsirm_stdrsm':[{'id':5001,'name':'李四','employee':502},{'id':5002,'name':'王五'}],"
            + "'tsirm_percontact':[{'id':5101,'tsirmemployee':5001,'phone':'100','peremail':'a@x.cn'}],"
            + "'tsirm_appfile':[{'id':6001,'filestatus':'" + fileStatus + "','stdrsm':5001,'employee':502,'delivery':4001,"
            + "'createtime':'2024-06-01'},"
            + "{'id':6003,'filestatus':'A','stdrsm':5001,'employee':502,'delivery':4001,'createtime':'2024-05-01'}],"
            + "'tsrbd_fieldmap':[{'id':7001,'number':'CV2RSM','srcentity':'tsirm_employeersm','tarentity':'tsirm_stdrsm',"
            + "'subentity':'tsirm_percontact','subparentfield':'tsirmemployee','entryentity':["
            + "{'srcfield':'name','tarfield':'name'},{'srcfield':'employee','tarfield':'employee'},{'srcfield':'id','tarfield':'empcv'},"
            + "{'srcfield':'phone','tarfield':'phone','issub':true},{'srcfield':'email','tarfield':'peremail','issub':true}]}]}}");
    }

    /**
     * The CV id is passed both as the pk and as the cvid option.
     */
    private static JSONObject deliver(JSONObject input, String cvId, String positionId, String advertId) {
        return run(input, "tsirm_employeersm", "delivery", cvId, "cvid=" + cvId, "positionId=" + positionId,
            "advertId=" + advertId);
    }

    /**
     * Queries one entity with a single equality filter.
     */
    private static DynamicObject[] query(String entity, String field, Object value) {
        return Store.query(entity, new QFilter[] {new QFilter(field, "=", value)});
    }

    @Test
    void deliveryStopsAtLicenceAfterPositionAndDuplicateRules() {
        // Open position and a CV not yet delivered: the only error is the licence.
        JSONObject open = deliver(cvs("A"), "3001", "1", "11");
        assertFalse(open.getBooleanValue("success"));
        assertEquals(1, open.getJSONArray("errors").size());
        assertTrue(errors(open).contains(LICENCE));
        // No delivery record is written for CV 3001.
        assertEquals(0, query("tsirm_deliveryrecord", "empcv", 3001L).length);
        // The licence request for tsirm_employeersm carries 501, the employee of CV 3001, not the
        // CV id.
        assertEquals("[501]", query("lic_request", "biztype", "tsirm_employeersm")[0].getString("ids"));

        // 职位不在招聘中/暂停：只报职位，不再校验重复应聘和许可
        JSONObject closed = deliver(cvs("A"), "3001", "2", "12");
        // Closed position 2 gives exactly one error.
        assertEquals(1, closed.getJSONArray("errors").size());
        assertEquals("当前职位暂时无法应聘，看看其他机会吧！", closed.getJSONArray("errors").getJSONObject(0).getString("message"));
        // No licence request is recorded, so the check stops before the licence.
        assertEquals(0, query("lic_request", "biztype", "tsirm_employeersm").length);

        // CV 3002 already has delivery 4001 to advert 11, and its newest file 6001 is in status A,
        // so the duplicate error and the licence error are both reported.
        JSONObject again = deliver(cvs("A"), "3002", "1", "11");
        assertEquals(2, again.getJSONArray("errors").size());
        assertTrue(errors(again).contains("该职位已应聘，请勿重复应聘。"));
        assertTrue(errors(again).contains(LICENCE));

        // 最新的档案已淘汰时可再次应聘，只剩许可拒绝
        JSONObject reapply = deliver(cvs("B"), "3002", "1", "11");
        assertEquals(1, reapply.getJSONArray("errors").size());
        assertTrue(errors(reapply).contains(LICENCE));
    }

    /** The work behind the licence check: the transaction hook of the operation, called directly. */
    private static BeginOperationTransactionArgs deliveryHook(String advertId, String isSaveCandidate) {
        // The hook is called without run, so the Store is reset here with file 6001 in status A.
        Store.reset(cvs("A"));
        // The options repeat what deliver passes to a full run.
        OperateOption option = OperateOption.create();
        option.setVariableValue("cvid", "3001");
        option.setVariableValue("positionId", "1");
        option.setVariableValue("advertId", advertId);
        // When isSaveCandidate is null the option is left unset rather than set to null.
        if (isSaveCandidate != null) {
            option.setVariableValue("isSaveCandidate", isSaveCandidate);
        }
        DeliveryResumeOp op = new DeliveryResumeOp();
        // The plugin is initialised with the CV metadata, the delivery key, an empty map, the
        // options and a fresh result.
        op.initialize(Metadata.type("tsirm_employeersm"), "delivery", new HashMap<>(), option, new OperationResult());
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs("delivery",
            new DynamicObject[] {stored("tsirm_employeersm", 3001)});
        // The args are returned so the caller can check isCancelOperation.
        op.beginOperationTransaction(args);
        return args;
    }

    @Test
    void deliveryHookSavesDeliveryRecordCandidateAndAppFile() throws InterruptedException {
        // With advert 11 and no isSaveCandidate, the hook is not cancelled and writes a delivery
        // record for CV 3001, advert 11 and employee 501.
        assertFalse(deliveryHook("11", null).isCancelOperation());
        DynamicObject record = query("tsirm_deliveryrecord", "empcv", 3001L)[0];
        assertEquals(11L, record.getLong("advert_id"));
        assertEquals(501L, record.getLong("employee_id"));
        // The new file is found through the delivery id and has status A and position 1.
        DynamicObject appFile = query("tsirm_appfile", "delivery", record.getLong("id"))[0];
        assertEquals("A", appFile.getString("filestatus"));
        assertEquals(1L, appFile.getLong("position_id"));
        // The resume's name is the CV's own name, not the person's, and its employee is 501.
        assertEquals("旧名", appFile.getString("stdrsm.name"));
        assertEquals(501L, appFile.getLong("stdrsm.employee_id"));
        // The contact row of the new resume takes the CV's phone and email.
        DynamicObject contact = query("tsirm_percontact", "tsirmemployee", appFile.getLong("stdrsm_id"))[0];
        assertEquals("137", contact.getString("phone"));
        assertEquals("old@x.cn", contact.getString("peremail"));
        // AI 分析异步请求
        for (int i = 0; i < 50 && query("ai_request", "appfile", appFile.getLong("id")).length == 0; i++) {
            Thread.sleep(20);
        }
        // Polls up to 50 times at 20 ms for the AI request, and its action must be
        // updateAllAppFileAi.
        assertEquals("updateAllAppFileAi", query("ai_request", "appfile", appFile.getLong("id"))[0].getString("action"));

        // With isSaveCandidate "0" the delivery record is still written, but no file is made for
        // employee 501.
        assertFalse(deliveryHook("11", "0").isCancelOperation());
        assertEquals(1, query("tsirm_deliveryrecord", "empcv", 3001L).length);
        assertEquals(0, query("tsirm_appfile", "employee", 501L).length);

        // 投递失败（广告不存在）：保存候选人时报错
        KDBizException failed = assertThrows(KDBizException.class, () -> deliveryHook("99", null));
        assertEquals("save candidate failed", failed.getMessage());
        assertEquals(0, query("tsirm_appfile", "employee", 501L).length);
        // With isSaveCandidate "0" the same failure cancels the operation instead of throwing.
        assertTrue(deliveryHook("99", "0").isCancelOperation());
    }

    @Test
    void syncFromPersonRefreshesCvAndCancelsQuietlyOnFailure() {
        // Sync from assignment 601 copies employee 501's name, phone, email and gender into CV
        // 3001.
        JSONObject out = run(cvs("A"), "tsirm_employeersm", "syncpersoninfo", "3001", "assignment=601");
        assertTrue(out.getBooleanValue("success"));
        DynamicObject cv = stored("tsirm_employeersm", 3001);
        assertEquals("张三", cv.getString("name"));
        assertEquals("138", cv.getString("phone"));
        assertEquals("zs@x.cn", cv.getString("email"));
        assertEquals("1", cv.getString("gender"));
        // The org comes from assignment 601's adminorg 100, and the assignment id is stored as
        // well.
        assertEquals(100L, cv.getLong("adminorg_id"));
        assertEquals(601L, cv.getLong("assignment_id"));

        // Assignment 602 exists and 699 does not. Both runs fail with no errors and no message,
        // and the CV keeps its old name.
        for (String assignment : new String[] {"602", "699"}) {
            JSONObject failed = run(cvs("A"), "tsirm_employeersm", "syncpersoninfo", "3001", "assignment=" + assignment);
            assertFalse(failed.getBooleanValue("success"));
            assertEquals("[]", errors(failed));
            assertNull(failed.getString("message"));
            assertEquals("旧名", stored("tsirm_employeersm", 3001).getString("name"));
        }
    }

    @Test
    void syncAndUpdateResumeCarryMappedFieldsInBothPhases() {
        // syncrsm copies CV 3002 into resume 5001 and sets empcv through the id mapping.
        JSONObject sync = run(cvs("A"), "tsirm_stdrsm", "syncrsm", "5001", "fieldMapNumber=CV2RSM", "sourceId=3002");
        assertTrue(sync.getBooleanValue("success"));
        assertEquals(3002L, stored("tsirm_stdrsm", 5001).getLong("empcv_id"));
        // Contact 5101 already exists for 5001 and is updated in place.
        DynamicObject contact = stored("tsirm_percontact", 5101);
        assertEquals("139", contact.getString("phone"));
        assertEquals("ls@x.cn", contact.getString("peremail"));

        // Resume 5002 has no contact row, so updatersm creates one with phone 137 and also copies
        // name and employee.
        JSONObject update = run(cvs("A"), "tsirm_stdrsm", "updatersm", "5002", "fieldMapNumber=CV2RSM", "sourceId=3001");
        assertTrue(update.getBooleanValue("success"));
        DynamicObject rsm = stored("tsirm_stdrsm", 5002);
        assertEquals("旧名", rsm.getString("name"));
        assertEquals(501L, rsm.getLong("employee_id"));
        assertEquals("137", query("tsirm_percontact", "tsirmemployee", 5002L)[0].getString("phone"));

        // An unknown scheme number and a missing source each give a message, not an error entry.
        JSONObject unknown = run(cvs("A"), "tsirm_stdrsm", "updatersm", "5002", "fieldMapNumber=NONE", "sourceId=3001");
        assertEquals("字段映射方案“NONE”不存在或不适用于当前数据。", unknown.getString("message"));
        JSONObject noSource = run(cvs("A"), "tsirm_stdrsm", "syncrsm", "5002", "fieldMapNumber=CV2RSM", "sourceId=3999");
        assertEquals("字段映射的源数据不存在。", noSource.getString("message"));
        // Every run starts from fresh cvs data, so 王五 shows that neither failed run wrote to 5002.
        assertEquals("王五", stored("tsirm_stdrsm", 5002).getString("name"));
    }
}
