package com.rsdk.msdk;

/** The SDK's shared switches. */
public class BaseZHwanCore {
    /** True while the pay dialog shows. */
    public static boolean isShowPayView;
    public static boolean isSwitch;
    /** Whether the float view is enabled. */
    public static boolean isShowFloatView;
}
