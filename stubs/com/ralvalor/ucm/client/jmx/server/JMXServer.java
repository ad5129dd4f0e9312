package com.ralvalor.ucm.client.jmx.server;

import com.ralvalor.ucm.client.jmx.operator.IJMXOperator;

import java.lang.management.ManagementFactory;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.LoggerFactory;

/**
 * UCM（统一配置）客户端的替身：JMX服务端<br/>
 * 使用本JVM的平台MBeanServer，IJMXOperator注册在固定的ObjectName下
 */
public class JMXServer {

    private static MBeanServer server = null;

    /**
     * 启动JMX服务端，serviceUrl为null时只使用平台MBeanServer，否则同时在该地址上开启连接服务
     */
    public static synchronized void start(String serviceUrl) throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        if (null != serviceUrl) {
            JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceUrl), null, mbs).start();
        }
        server = mbs;
        LoggerFactory.getLogger(JMXServer.class).info("UCM客户端（替身）已启动：{}", null == serviceUrl ? "平台MBeanServer" : serviceUrl);
    }

    /**
     * 注册IJMXOperator的实现，替换之前注册的
     */
    public static synchronized void regJMXOperator(IJMXOperator operator) {
        if (null == server) {
            throw new IllegalStateException("JMXServer未启动");
        }
        try {
            ObjectName name = new ObjectName("com.ralvalor.ucm:type=JMXOperator");
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(new StandardMBean(operator, IJMXOperator.class), name);
        } catch (JMException e) {
            throw new IllegalStateException("注册IJMXOperator失败", e);
        }
    }
}
