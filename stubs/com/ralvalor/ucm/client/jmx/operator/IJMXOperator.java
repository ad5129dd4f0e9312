package com.ralvalor.ucm.client.jmx.operator;

/**
 * UCM（统一配置）客户端的替身：配置操作接口，由应用实现并定义为spring bean
 */
public interface IJMXOperator {
}
