/*
 * STAND-IN for the FN platform SDK's order entity: the fields the app fills.
 */
package com.ssjj.fnsdk.core.entity;

public class SsjjFNProduct {
    public String productId;
    public String uid;
    public String productName;
    public String productDesc;
    public String price;
    public String productCount;
    public int rate;
    public String coinName;
    public String callbackInfo;
    public String serverId;
    public String roleName;
    public String roleId;
    public String level;
}
