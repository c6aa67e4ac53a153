/*
 * Stand-in for the platform: how grave a validation message is. Warnings let the record pass.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
