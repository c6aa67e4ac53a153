/*
 * Stand-in for the platform: the arguments of the hook called before the validators run.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class ValidatePrefixArgs extends OperationArgs {

    public ValidatePrefixArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
