package kd.tsc.tsirm.common.constants;

/**
 * @Description 职位常量
 */
public interface PositionConstants {
}
