/*
 * Stand-in for the platform: the base of operation plug-ins on HR bills; the same hooks as HRDataBaseOp.
 */
package kd.hr.hbp.opplugin.web;

public class HRCoreBaseBillOp extends HRDataBaseOp {
}
