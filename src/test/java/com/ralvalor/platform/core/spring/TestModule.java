/*
 * A module that keeps the context passed to init and throws ServiceException when its fail flag is
 * set. It is also an IJMXOperator with no methods.
 */
package com.ralvalor.platform.core.spring;

import com.ralvalor.platform.core.ServiceException;
import com.ralvalor.platform.core.module.BaseModule;
import com.ralvalor.ucm.client.jmx.operator.IJMXOperator;

import org.springframework.context.ApplicationContext;

/**
 * 测试用的模块，同时作为IJMXOperator的实现
 */
public class TestModule implements BaseModule, IJMXOperator {

    ApplicationContext context;

    boolean fail;

    public void setFail(boolean fail) {
        this.fail = fail;
    }

    @Override
    public void init(ApplicationContext context) throws ServiceException {
        // The context is stored before the fail check, so a failing module still records it.
        this.context = context;
        if (fail) {
            throw new ServiceException("模块初始化失败");
        }
    }
}
