/*
 * Each test starts a PlatformWebApplicationContext on a MockServletContext, using init parameters
 * and active profiles to choose what loads. It then checks beans, the thread context class loader,
 * module init, the ApplicationInit flag and the JMX operator MBean, and closes the context unless
 * refresh is expected to fail.
 */
package com.ralvalor.platform.core.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvalor.platform.core.ApplicationInit;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.mock.web.MockServletContext;

/**
 * 按ContextLoaderListener的方式启动PlatformWebApplicationContext
 */
public class PlatformWebApplicationContextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes init parameters as alternating names and values, so an odd count makes params[i + 1]
     * throw ArrayIndexOutOfBoundsException. The whole startup runs in refresh, so any startup
     * failure is thrown from here.
     */
    private PlatformWebApplicationContext start(String... params) {
        MockServletContext servletContext = new MockServletContext();
        for (int i = 0; i < params.length; i += 2) {
            servletContext.addInitParameter(params[i], params[i + 1]);
        }
        PlatformWebApplicationContext context = new PlatformWebApplicationContext();
        context.setServletContext(servletContext);
        context.refresh();
        return context;
    }

    @Test
    public void loadsModuleFilesFirstThenBothApplicationContextPlaces() {
        PlatformWebApplicationContext context = start();
        assertEquals("platform", context.getBean("platform"));
        assertTrue(context.containsBean("meta"));
        assertEquals("root", context.getBean("order"));
        context.close();
    }

    @Test
    public void confPathOverridesClasspathResource() throws Exception {
        File conf = folder.newFolder();
        // A fresh temporary folder holds test.properties with value=conf, and the bean value must
        // come from it rather than from the classpath copy.
        Files.write(new File(conf, "test.properties").toPath(), "value=conf".getBytes());
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        PlatformWebApplicationContext context = start("confPath", conf.getPath(), "spring.profiles.active", "conf");
        assertEquals("conf", context.getBean("value"));
        // Startup must leave the thread's context class loader as it found it.
        assertSame(before, Thread.currentThread().getContextClassLoader());
        context.close();
    }

    @Test
    public void initsModulesAndGoesOnWhenOneFails() {
        PlatformWebApplicationContext context = start("spring.profiles.active", "modules");
        // The bean named module must have been handed this very context in init.
        assertSame(context, context.getBean("module", TestModule.class).context);
        assertTrue(context.isActive());
        context.close();
    }

    @Test
    public void runsApplicationInit() {
        start().close();
        // The flag is static and never reset, so it stays true once any start in the same JVM has
        // run the test ApplicationInit.
        assertTrue(ApplicationInit.initialized);
    }

    @Test
    public void registersTheOneJMXOperator() throws Exception {
        PlatformWebApplicationContext context = start("useUcm", "true", "spring.profiles.active", "ucm");
        // This is the ObjectName under which the JMXServer stub registers the operator.
        ObjectName name = new ObjectName("com.ralvalor.ucm:type=JMXOperator");
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
        context.close();
    }

    @Test(expected = NoUniqueBeanDefinitionException.class)
    public void refusesTwoJMXOperators() {
        // Refresh throws inside start, so there is no context to close.
        start("useUcm", "true", "spring.profiles.active", "ucm2");
    }
}
