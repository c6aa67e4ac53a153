/*
 * Stand-in for the platform: the workflow service. A process definition exists for each entity that the
 * metadata marks "workflow"; a submit of such a bill starts a process instance (a wf_process
 * record) under the bill id as business key, an unsubmit withdraws it. The host's input may list entities whose processes
 * are disabled ("disabledProcesses").
 */
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

public class WorkflowServiceHelper {

    private static DynamicObject[] running(String businessKey) {
        return Store.query("wf_process", new QFilter[] {new QFilter("businesskey", "=", businessKey),
            new QFilter("state", "=", "running")});
    }

    public static boolean existProcDefByEntityNumber(String entityNumber) {
        return Metadata.hasWorkflow(entityNumber);
    }

    /** The process definitions that would take the bill; the host may list entities whose are disabled. */
    public static List<String> getEnabledProcesses(DynamicObject bill, String operationKey) {
        String entity = bill.getDataEntityType().getName();
        JSONArray disabled = Store.env().getJSONArray("disabledProcesses");
        return Metadata.hasWorkflow(entity) && (disabled == null || !disabled.contains(entity))
            ? Collections.singletonList(entity + "_" + operationKey) : Collections.emptyList();
    }

    /** Starts a process for the bill; the pipeline calls it on submit. */
    public static void start(String entityNumber, String businessKey) {
        if (Metadata.hasWorkflow(entityNumber) && running(businessKey).length == 0) {
            DynamicObject process = new DynamicObject(EntityMetadataCache.getDataEntityType("wf_process"));
            process.set("businesskey", businessKey);
            process.set("entitynumber", entityNumber);
            process.set("state", "running");
            Store.save(process);
        }
    }

    public static boolean inProcess(String businessKey) {
        return running(businessKey).length > 0;
    }

    public static void abandonByBusienssKey(String businessKey) {
        end(businessKey, "abandoned");
    }

    /** Withdraws the bill's running process; the pipeline calls it on unsubmit. */
    public static void withdraw(String businessKey) {
        end(businessKey, "withdrawn");
    }

    private static void end(String businessKey, String state) {
        for (DynamicObject process : running(businessKey)) {
            process.set("state", state);
            Store.save(process);
        }
    }
}
