/*
 * Records in a static flag that initialize has been called.
 */
package com.ralvalor.platform.core;

/**
 * 测试用的应用ApplicationInit，记录是否执行
 */
public class ApplicationInit {

    public static boolean initialized = false;

    public static void initialize() {
        initialized = true;
    }
}
