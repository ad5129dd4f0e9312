/*
 * Web application context that, before reading XML bean definitions, optionally starts a JMX
 * configuration client, optionally swaps the thread context class loader for one that prefers
 * files from a configured directory, and runs a static initializer. loadBeanDefinitions sets the
 * useUcm and contextCL fields that finishRefresh later reads. finishRefresh registers the single
 * IJMXOperator bean, runs every BaseModule, and restores the saved class loader after Spring's own
 * finishRefresh.
 */
package com.ralvalor.platform.core.spring;

import com.ralvalor.platform.core.ApplicationInit;
import com.ralvalor.platform.core.ServiceException;
import com.ralvalor.platform.core.module.BaseModule;
import com.ralvalor.ucm.client.jmx.operator.IJMXOperator;
import com.ralvalor.ucm.client.jmx.server.JMXServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.Util;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StringUtils;
import org.springframework.web.context.support.AbstractRefreshableWebApplicationContext;

/**
 * 通用平台，自定义App<br/>
 *
 * @see org.springframework.web.context.support.AbstractRefreshableWebApplicationContext
 *
 */
public class PlatformWebApplicationContext extends AbstractRefreshableWebApplicationContext {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * classpath下applicationContext配置文件的查找前缀
     */

    private static String[] sourcePaths = new String[] {

            "applicationContext-",

            "/META-INF/spring/applicationContext-"
    };


    /**
     * Runs inside refresh before any bean exists, so the class loader and static setup done here
     * are in place when definitions are read and beans created.
     */
    @Override
    protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory) throws BeansException, IOException {
        /**
         * 判断是否启动UCM客户端
         */
        String useUcmConfig = getServletContext().getInitParameter("useUcm");
        // An absent or empty useUcm parameter leaves the field unchanged, false unless set before;
        // any value other than case-insensitive true turns it off.
        if(!StringUtils.isEmpty(useUcmConfig)){
            useUcm = Boolean.parseBoolean(useUcmConfig);
        }
        if(useUcm) {
            try {
                // A start failure is only logged; useUcm stays true, so finishRefresh still looks
                // for an operator bean to register.
                JMXServer.start(null);
            } catch (Exception e) {
                logger.error("无法启动UCM（统一配置）客户端", e);
            }
        }
        /**
         * 判断是否设定配置文件加载目录
         */
        String confPath = getServletContext().getInitParameter("confPath");
        if(!StringUtils.isEmpty(confPath)) {
            //需要使用不同的ClassLoader
            contextCL = Thread.currentThread().getContextClassLoader();
            //使用配置文件加载器
            try {
                ConfClassLoader confCL = new ConfClassLoader(confPath);
                logger.info("设定为从{}加载配置文件：{}",confPath, confCL.getResources());
                // URLClassLoader asks its parent first, so getResource reaches ConfClassLoader's
                // name map before its own URLs; the new loader becomes the thread context loader.
                Thread.currentThread().setContextClassLoader(new URLClassLoader(confCL.getResources(), confCL));
                // The context's own resource loading uses it too, so classpath: locations resolve
                // against the configured directory first.
                setClassLoader(Thread.currentThread().getContextClassLoader());
            } catch (Exception e) {
                try {
                    // Any failure waits eight seconds, then aborts refresh with a RuntimeException
                    // naming the directory.
                    TimeUnit.SECONDS.sleep(8);
                } catch (InterruptedException ignored) {}
                throw new RuntimeException(String.format("设定为从%s加载配置文件失败", confPath), e);
            }
        }
        //初始化静态实例
        initialize();
        XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader(beanFactory);
        beanDefinitionReader.setEnvironment(this.getEnvironment());
        beanDefinitionReader.setResourceLoader(this);
        beanDefinitionReader.setEntityResolver(new ResourceEntityResolver(this));
        // Created after the swap; with no loader argument it uses the thread context loader, so
        // the patterns below search the loader installed above.
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

        //模块初始化调度模块文件加载
        for (Resource resource : resolver.getResources("classpath*:/META-INF/spring/applicationContext-platform_*.*")) {
            // Files named applicationContext-platform_ under META-INF/spring are read before all
            // others, so their definitions are registered first.
            beanDefinitionReader.loadBeanDefinitions(resource);
        }

        //classpath下固定位置的applicationContext-加载
        for (String sourcePath : sourcePaths) {
            // Searches both the classpath root and META-INF/spring for any applicationContext-
            // file.
            for (Resource resource : resolver.getResources("classpath*:" + sourcePath + "*.*")) {
                // Skips platform_ files read above; e.g. applicationContext-platform_core.xml is
                // skipped here while applicationContext-dao.xml is loaded.
                if (!resource.getFilename().startsWith("applicationContext-platform_")) {
                    beanDefinitionReader.loadBeanDefinitions(resource);
                }
            }
        }
    }

    /**
     * Set from the useUcm servlet parameter and read again in finishRefresh.
     */
    private boolean useUcm = false;

    /**
     * Stays null unless confPath was set; non-null means the thread context loader was replaced
     * and must be restored.
     */
    private ClassLoader contextCL = null;

    @Override
    protected void finishRefresh() {
        /**
         * 判断是否启动UCM客户端，如果使用，向JMXServer注册IJMXOperator的实现
         */
        if(useUcm) {
            String[] operatorNames = getBeanNamesForType(IJMXOperator.class);
            int jmxOperatorCount = operatorNames.length;
            // More than one operator bean fails the refresh; zero only logs a warning.
            if(jmxOperatorCount > 1) {
                throw new NoUniqueBeanDefinitionException(IJMXOperator.class, operatorNames);
            } else if(jmxOperatorCount == 1) {
                JMXServer.regJMXOperator(getBean(IJMXOperator.class));
            } else {
                logger.warn("未找到IJMXOperator的实现类");
            }
        }
        // Singletons already exist at this point, so each module's init sees a fully wired
        // context; a ServiceException from one module is logged and the remaining modules still
        // run, while other exceptions propagate.
        Collection<BaseModule> modules = getBeansOfType(BaseModule.class).values();
        for (BaseModule module : modules) {
            try {
                module.init(this);
            } catch (ServiceException se) {
                logger.error("模块初始化失败", se);
            }
        }
        //继续进行spring的初始化
        super.finishRefresh();
        /**
         * 复原父类CL
         */
        if(null != contextCL) {
            // Restored only after super.finishRefresh, so the swapped loader stays in place for
            // everything that runs during it.
            Thread.currentThread().setContextClassLoader(contextCL);
        }
    }


    /**
     * Resource path of the class, used to count copies of it on the classpath.
     */
    private final String STATIC_APPLICATION_INIT_PATH = "com/ralvalor/platform/core/ApplicationInit.class";

    /**
     * Fails startup when more than one classpath location provides ApplicationInit, then calls its
     * static initialize; an absent class is tolerated, a missing method or other error is not.
     */
    private void initialize() {
        Set<URL> staticApplicationInitPathSet = new LinkedHashSet<URL>();
        try {
            ClassLoader applicationClassLoader = this.getClass().getClassLoader();
            Enumeration<URL> paths;
            // A null loader means the bootstrap loader, so the system loader is queried instead.
            if (applicationClassLoader == null)
                // 使用系统类加载器获取资源
                paths = ClassLoader.getSystemResources(STATIC_APPLICATION_INIT_PATH);
            else
                paths = applicationClassLoader.getResources(STATIC_APPLICATION_INIT_PATH);

            // The LinkedHashSet drops repeated URLs, so only distinct locations count; two jars
            // each holding the class give a size of 2 and the check below throws.
            while (paths.hasMoreElements()) {
                staticApplicationInitPathSet.add(paths.nextElement());
            }
        } catch (IOException ioe) {
            // An IOException is only reported; the check then works with whatever URLs were
            // collected.
            Util.report("Error getting resources from path", ioe);
        }

        // 在classpath中找到多个ApplicationInit时，抛出异常
        if(staticApplicationInitPathSet.size() > 1){
            throw new RuntimeException("找到多个com.xdja.platform.core.ApplicationInit，请检查项目的classpath");
        }
        try {
            // Static call; if the class is absent at runtime the JVM raises NoClassDefFoundError
            // here.
            ApplicationInit.initialize();
        } catch (NoClassDefFoundError ncde) {
            // Only a missing ApplicationInit itself is tolerated with a warning; a missing class
            // it depends on aborts startup.
            if(ncde.getMessage().contains("com/ralvalor/platform/core/ApplicationInit")) {
                logger.warn("未找到com.xdja.platform.core.ApplicationInit，不进行项目启动前的初始化工作");
            } else {
                throw new IllegalStateException("进行项目启动前的初始化工作失败", ncde);
            }
        }catch (NoSuchMethodError nsme) {
            // A NoSuchMethodError naming ApplicationInit means the class exists but offers no
            // matching static initialize().
            if(nsme.getMessage().contains("com.ralvalor.platform.core.ApplicationInit")) {
                throw new IllegalStateException("com.ralvalor.platform.core.ApplicationInit未定义public的方法initialize()");
            } else {
                throw new IllegalStateException("进行项目启动前的初始化工作失败", nsme);
            }
        } catch (Exception e) {
            throw new IllegalStateException("进行项目启动前的初始化工作失败", e);
        }
    }
}
