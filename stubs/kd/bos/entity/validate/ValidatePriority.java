/*
 * Stand-in for the platform: where a validator ranks among the operation's validators (the pipeline runs them by seq).
 */
package kd.bos.entity.validate;

public enum ValidatePriority {
    Last(1000);

    private final int value;

    ValidatePriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
