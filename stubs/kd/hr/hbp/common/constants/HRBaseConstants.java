/*
 * Stand-in for the platform: the HR base constants.
 */
package kd.hr.hbp.common.constants;

public interface HRBaseConstants {
}
