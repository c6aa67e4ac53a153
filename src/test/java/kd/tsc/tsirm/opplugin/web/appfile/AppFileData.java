/*
 * Supplies the application-file fixture for the appfile tests, plus a helper that loads it into
 * the store and initialises a plug-in so its hooks can be called directly instead of through the
 * runner. The fixture holds six files over two recruitment processes, each with seq-ordered stages
 * and statuses, trace rows for file 3003, and one flow lock held by user 7.
 */
package kd.tsc.tsirm.opplugin.web.appfile;

import static kd.tsc.tsirm.opplugin.OpTestSupport.input;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/** Application files for the tests: 张三 has 3001 (in process) and 3005 (which holds his flow lock). */
final class AppFileData {

    private AppFileData() {
    }

    /**
     * Writes one appfile row whose number is AF plus the id; employee is derived as rsm minus 100,
     * so resume 401 maps to employee 301, in line with the tsirm_stdrsm rows.
     */
    private static String file(int id, int rsm, int pos, int proc, int stg, int stat, String status) {
        return "{'id':" + id + ",'number':'AF" + id + "','stdrsm':" + rsm + ",'employee':" + (rsm - 100) + ",'position':" + pos
            + ",'recruproc':" + proc + ",'recrustg':" + stg + ",'recrustat':" + stat + ",'filestatus':'" + status + "'}";
    }

    /**
     * Files 3001 and 3005 share resume 401, and 3002 and 3006 share 402; in stage 611, status 712
     * has seq 1, ahead of 711.
     */
    static JSONObject data() {
        return input("{'user':7,'records':{"
            + "'bos_org':[{'id':100,'name':'总部'}],'bos_user':[{'id':7,'name':'王经理','email':'w@x.cn','phone':'1'},{'id':8,'name':'李主管','email':'l@x.cn'},"
            + "{'id':9,'name':'赵工','phone':'9'}],"
            + "'hrpi_employee':[{'id':301,'name':'张三'},{'id':302,'name':'李四'},{'id':303,'name':'王五'},{'id':304,'name':'赵六'}],"
            + "'tsirm_stdrsm':[{'id':401,'name':'张三','employee':301},{'id':402,'name':'李四','employee':302},"
            + "{'id':403,'name':'王五','employee':303},{'id':404,'name':'赵六','employee':304}],"
            + "'tsrbd_rqmtproc':[{'id':501,'name':'社招'},{'id':502,'name':'校招'}],"
            + "'tsrbd_recrustg':[{'id':601,'name':'初筛','recruproc':501,'seq':1},{'id':602,'name':'面试','recruproc':501,'seq':2},"
            + "{'id':611,'name':'筛选','recruproc':502,'seq':1}],"
            + "'tsrbd_recrustat':[{'id':701,'name':'待筛选','recrustg':601,'seq':1},{'id':703,'name':'待面试','recrustg':602,'seq':1},"
            + "{'id':711,'name':'待定','recrustg':611,'seq':2},{'id':712,'name':'新投递','recrustg':611,'seq':1}],"
            + "'tsirm_position':[{'id':1001,'positionstatus':'A','createorg':100,'recruproc':501},"
            + "{'id':1002,'positionstatus':'C','createorg':100,'recruproc':502},{'id':1003,'positionstatus':'D','recruproc':501}],"
            + "'tsirm_appfile':[" + file(3001, 401, 1001, 501, 601, 701, "A") + "," + file(3002, 402, 1001, 501, 601, 701, "A") + ","
            + file(3003, 403, 1001, 501, 601, 701, "B") + "," + file(3004, 404, 1002, 502, 611, 711, "A") + ","
            + file(3005, 401, 1002, 502, 611, 711, "A") + "," + file(3006, 402, 1002, 502, 611, 711, "C") + "],"
            + "'tsirm_appfiletrace':[{'id':3201,'appfile':3003,'type':'F','newfilestatus':'A'},"
            + "{'id':3202,'appfile':3003,'newfilestatus':'B'}],"
            + "'tsirm_appfileflowlock':[{'id':3101,'appfile':3005,'locker':7,'islock':true}]}}");
    }

    /** Loads the data into the store and readies a plug-in as the pipeline would, for calling its hooks directly. */
    static <T extends HRDataBaseOp> T plugin(T op, String key, OperationResult result, String... options) {
        // Each call resets the store to a fresh copy of the data, so every test starts from the
        // same records.
        Store.reset(data());
        // Sets user 7, the fixture's user and the lock holder, because no runner sets it on this
        // path.
        RequestContext.get().setCurrUserId(7L);
        OperateOption option = OperateOption.create();
        for (String o : options) {
            // Each option is split at its first '=', so a value may itself contain '='.
            option.setVariableValue(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
        }
        // The plug-in receives the tsirm_appfile entity type, the metadata of the operation named
        // by key, the options and the caller's OperationResult.
        op.initialize(Metadata.type("tsirm_appfile"), key, Metadata.operation("tsirm_appfile", key), option, result);
        return op;
    }
}
