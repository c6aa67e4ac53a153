/*
 * Tests the open and cancel licence operations on tsirm_operationmanage records, built by licences
 * from employees, labour relations and application files. Most tests go through OpTestSupport.run
 * and inspect what was stored, including lic_request records for each call to the licence service.
 * One test calls OpeningLicenseOp's transaction and return hooks directly to see what they write
 * when the service refuses.
 */
package kd.tsc.tsirm.opplugin.web.operationmanage;

import static kd.tsc.tsirm.opplugin.OpTestSupport.errors;
import static kd.tsc.tsirm.opplugin.OpTestSupport.input;
import static kd.tsc.tsirm.opplugin.OpTestSupport.run;
import static kd.tsc.tsirm.opplugin.OpTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

class LicenseOpTest {

    /**
     * The refusal text the licence service returns for this data; tests compare it exactly.
     */
    private static final String REFUSED = "没有可用的许可（2+TXFE9NU13A），无法执行该操作，请联系系统管理员确认许可信息。";

    /**
     * extra is inserted before "records", so it must end with a comma. Employees 11, 13, 14 and 15
     * have relation type 31 (class 1010), 12 has type 32 (class 1020), and 16 has none. The
     * appfile statuses let cancel tell finished applications from unfinished ones.
     */
    private static JSONObject licences(String extra) {
        return input("{'user':7,'org':100," + extra + "'records':{"
            + "'bos_user':[{'id':7,'name':'管理员'}],"
            + "'hbss_laborreltypecls':[{'id':1010},{'id':1020}],"
            + "'hbss_laborreltype':[{'id':31,'laborreltypecls':1010},{'id':32,'laborreltypecls':1020}],"
            + "'hrpi_employee':[{'id':11,'name':'张三','empnumber':'E001'},{'id':12,'name':'李四','empnumber':'E002'},"
            + "{'id':13,'name':'王五','empnumber':'E003'},{'id':14,'name':'赵六','empnumber':'E004'},"
            + "{'id':15,'name':'孙七','empnumber':'E005'},{'id':16,'name':'周八','empnumber':'E006'}],"
            + "'hrpi_empentrel':[{'id':41,'employee':11,'laborreltype':31},{'id':42,'employee':12,'laborreltype':32},"
            + "{'id':43,'employee':13,'laborreltype':31},{'id':44,'employee':14,'laborreltype':31},"
            + "{'id':45,'employee':15,'laborreltype':31}],"
            + "'tsirm_operationmanage':[{'id':1,'employee':11,'activationstatus':'B'},"
            + "{'id':2,'employee':12,'activationstatus':'A'},"
            + "{'id':3,'employee':13,'activationstatus':'C','failreason':'上次失败'},"
            + "{'id':4,'employee':14,'activationstatus':'B'},{'id':5,'employee':15,'activationstatus':'B'},"
            + "{'id':6,'employee':16,'activationstatus':'A'}],"
            + "'tsirm_appfile':[{'id':61,'employee':11,'filestatus':'E'},{'id':62,'employee':14,'filestatus':'A'},"
            + "{'id':63,'employee':15,'filestatus':'B'},{'id':64,'employee':15,'filestatus':'D'},"
            + "{'id':65,'employee':14,'filestatus':'C'},{'id':66,'employee':13,'filestatus':'A'}]}}");
    }

    private static DynamicObject[] query(String entity, QFilter... filters) {
        return Store.query(entity, filters);
    }

    @Test
    void openRefusesOpenedAndOutOfScopeBeforeTheLicenceService() {
        // Record 1 is already "B"; record 2's employee 12 is in class 1020, outside the default
        // scope; record 6's employee 16 has no relation. All three are refused before any licence
        // request is made.
        JSONObject out = run(licences(""), "tsirm_operationmanage", "openlicense", "1,2,6");
        assertFalse(out.getBooleanValue("success"));
        assertEquals("[]", out.getString("successPkIds"));
        assertTrue(errors(out).contains("张三 E001: 该员工已经是开通成功状态，不能重复开通。"));
        assertTrue(errors(out).contains("李四 E002: 该员工不在员工适用范围内，无法开通许可。"));
        // 没有劳动关系的员工同样不在范围内
        assertTrue(errors(out).contains("周八 E006: 该员工不在员工适用范围内，无法开通许可。"));
        assertEquals(0, query("lic_request").length);
    }

    @Test
    void openEndsWithTheLicenceServiceRefusalForEmployeesInScope() {
        // 应用参数放开实习类后，李四也进入许可校验；许可服务拒绝，整单失败，什么都不保存
        JSONObject out = run(licences("'appParams':{'100':{'laborreltypecls':'1010,1020'}},"),
            "tsirm_operationmanage", "openlicense", "2,3");
        assertFalse(out.getBooleanValue("success"));
        assertEquals(REFUSED, out.getString("message"));
        // The refusal fails the whole operation with a single top-level message instead of
        // per-record errors, and record 3 keeps its old reason.
        assertEquals("[]", out.getString("errors"));
        assertEquals("C", stored("tsirm_operationmanage", 3).getString("activationstatus"));
        assertEquals("上次失败", stored("tsirm_operationmanage", 3).getString("failreason"));
        assertEquals(0, query("tsirm_operationmanagerd").length);
    }

    @Test
    void openTransactionHookSavesFailureAndReportsEachRecord() {
        // The hook stamps the current user, so user 7 must be set before it runs.
        Store.reset(licences(""));
        RequestContext.get().setCurrUserId(7L);
        DynamicObject[] records = query("tsirm_operationmanage", new QFilter("id", "in", new Long[] {2L, 3L}));
        OpeningLicenseOp op = new OpeningLicenseOp();
        OperationResult result = new OperationResult();
        // The double cast turns the metadata map into the Map<String, Object> that initialize
        // takes.
        op.initialize(Metadata.type("tsirm_operationmanage"), "openlicense",
            (Map<String, Object>) (Map<?, ?>) Metadata.operation("tsirm_operationmanage", "openlicense"), OperateOption.create(), result);
        op.beginOperationTransaction(new BeginOperationTransactionArgs("openlicense", records));

        for (long id : new long[] {2L, 3L}) {
            DynamicObject rec = stored("tsirm_operationmanage", id);
            assertEquals("C", rec.getString("activationstatus"));
            assertEquals(REFUSED, rec.getString("failreason"));
            assertEquals(7L, rec.getLong("user.id"));
            assertNotNull(rec.getDate("activationtime"));
            DynamicObject[] rds = query("tsirm_operationmanagerd", new QFilter("operationmanage", "=", id));
            assertEquals(1, rds.length);
            assertEquals("C", rds[0].getString("activationstatus"));
            // "B" marks an open attempt in the history record; a cancel writes "C".
            assertEquals("B", rds[0].getString("operateval"));
            assertEquals(REFUSED, rds[0].getString("failreason"));
        }
        assertEquals("数据校验发现错误。", result.getMessage());
        assertEquals(Arrays.asList("李四 E002: " + REFUSED, "王五 E003: " + REFUSED),
            result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        // The request lists the employee ids of records 2 and 3.
        assertEquals("[12,13]", query("lic_request")[0].getString("ids"));

        // 返回前，报错的记录从成功列表中移除
        result.getSuccessPkIds().addAll(Arrays.asList(2L, 3L));
        op.onReturnOperation(new ReturnOperationArgs("openlicense", records));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void cancelDeactivatesOpenedRecordsAndExpiresTheirFiles() {
        JSONObject out = run(licences(""), "tsirm_operationmanage", "cancellicense", "1,5");
        assertEquals("[1,5]", out.getString("successPkIds"));
        for (long id : new long[] {1L, 5L}) {
            DynamicObject rec = stored("tsirm_operationmanage", id);
            // Cancelling moves "B" to "D" and stamps user and time, like an open.
            assertEquals("D", rec.get("activationstatus"));
            assertEquals(7L, rec.getLong("user.id"));
            assertNotNull(rec.getDate("activationtime"));
            DynamicObject rd = query("tsirm_operationmanagerd", new QFilter("operationmanage", "=", id))[0];
            assertEquals("B", rd.getString("beforestatus"));
            assertEquals("D", rd.getString("activationstatus"));
            assertEquals("C", rd.getString("operateval"));
        }
        // These are every application file of employees 11 and 15 (statuses E, B and D); 62, 65
        // and 66 belong to other employees.
        for (long id : new long[] {61L, 63L, 64L}) {
            assertEquals("G", stored("tsirm_appfile", id).getString("filestatus"));
        }
        DynamicObject release = query("lic_request")[0];
        assertEquals("release", release.getString("action"));
        // The release request names the employees of records 1 and 5.
        assertEquals("[11,15]", release.getString("ids"));
    }

    @Test
    void cancelRefusesNotOpenedAndUnfinishedApplications() {
        // Record 3 is at "C" and fails the status rule. Record 4 is at "B", but employee 14 has
        // files 62 (A) and 65 (C).
        JSONObject out = run(licences(""), "tsirm_operationmanage", "cancellicense", "3,4");
        assertEquals("[]", out.getString("successPkIds"));
        assertTrue(errors(out).contains("王五 E003: 只能对开通状态为“开通成功”的员工进行取消开通。"));
        // 赵六有流程中与待入职的档案；王五也有，但只报状态错误
        assertTrue(errors(out).contains("赵六 E004: 该员工应聘流程还未结束，不能取消开通"));
        assertFalse(errors(out).contains("王五 E003: 该员工应聘流程还未结束"));
        // Nothing is written for refused records: status, file and history stay as in the fixture.
        assertEquals("B", stored("tsirm_operationmanage", 4).getString("activationstatus"));
        assertEquals("A", stored("tsirm_appfile", 62).getString("filestatus"));
        assertEquals(0, query("tsirm_operationmanagerd").length);
    }
}
