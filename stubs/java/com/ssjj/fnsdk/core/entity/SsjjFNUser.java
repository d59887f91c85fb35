/*
 * STAND-IN for the FN platform SDK's signed-in account.
 */
package com.ssjj.fnsdk.core.entity;

public class SsjjFNUser {
    public String uid;
    public String name;

    public SsjjFNUser(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }
}
