package com.rsdk.msdk.api;

/** The logged-in user. */
public class LoginInfomayi {
    /** The user's uid, null until a login sets it. */
    public static String zhognshangUid;
}
