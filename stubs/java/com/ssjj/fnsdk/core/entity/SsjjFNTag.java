/*
 * STAND-IN for the FN platform SDK's function names.
 */
package com.ssjj.fnsdk.core.entity;

public class SsjjFNTag {
    public static final String FUNC_showPlatformExitDialog = "showPlatformExitDialog";
}
