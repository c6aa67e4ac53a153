/*
 * Stand-in for the platform: the base of form plug-ins; only a type here.
 */
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
