/*
 * Provides an empty static initialize hook, so calling it here has no effect.
 */
package com.ralvalor.platform.core;

/**
 * 项目启动前的初始化（占位）<br/>
 * <p>
 *     平台核心只针对此类编译，构建时在process-classes阶段删除其class文件，jar中不含此类。<br/>
 *     使用平台的应用提供自己的com.ralvalor.platform.core.ApplicationInit。<br/>
 * </p>
 */
public class ApplicationInit {

    public static void initialize() {
    }
}
