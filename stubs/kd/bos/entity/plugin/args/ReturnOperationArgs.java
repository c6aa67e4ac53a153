/*
 * Stand-in for the platform: the arguments of the hook called as the operation returns its result.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class ReturnOperationArgs extends OperationArgs {

    public ReturnOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
