/*
 * Callback for module beans: the platform web context finds every bean of this type near the end
 * of refresh and calls init with itself, logging any ServiceException.
 */
package com.ralvalor.platform.core.module;

import com.ralvalor.platform.core.ServiceException;

import org.springframework.context.ApplicationContext;

/**
 * 模块初始化定义
 * <p>
 *     此定义是为了满足通用平台项目之上，基于spring xml配置文件的拼装机制，需要添加类似模块的调度机制，便于相关的特性，被spring ioc机制解耦由xml文件实现。<br/>
 *     由于基于spring和基于classpath/filepath的xml配置文件机制会产生特别大难度的耦合性，<br/>
 *     因此采用此BaseModule模块调度机制处理解决这类问题。<br/>
 * </p>
 */
public interface BaseModule {

    void init(ApplicationContext context) throws ServiceException;
}
