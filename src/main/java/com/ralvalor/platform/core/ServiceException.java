/*
 * A checked exception that passes its message, and its cause when given, straight to Exception.
 */
package com.ralvalor.platform.core;

/**
 * 平台服务异常
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
