/*
 * Stand-in for the platform: one message of an operation.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();
}
