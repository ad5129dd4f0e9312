/*
 * Class loader that answers resource lookups by bare file name from one configuration directory
 * before deferring to a parent. The constructor scans the directory once and maps each entry name
 * to its URL. getResource consults that map, and getResources exposes the URLs so a URLClassLoader
 * can be built over them.
 */
package com.ralvalor.platform.core.spring;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * 配置文件加载器 <br>
 *     优先从指定目录中按文件名查找资源，找不到时交给父加载器 <br>
 *
 * @see java.lang.ClassLoader
 */
public class ConfClassLoader extends ClassLoader {

    /**
     * Keys are bare entry names, so only an exact name such as app.properties hits; a name with a
     * path falls through to the parent.
     */
    private Map<String, URL> confURL = new HashMap<String, URL>();

    public ConfClassLoader(String confPath) throws MalformedURLException {
        super(findParentClassLoader());
        //把配置文件的路径URL存入map中
        File[] files = new File(confPath).listFiles();
        // listFiles gives null for a missing path or a non-directory; the map then stays empty and
        // every lookup goes to the parent.
        if(null != files) {
            for (File file : files) {
                confURL.put(file.getName(), file.toURI().toURL());
            }
        }
    }

    @Override
    public URL getResource(String name) {
        if(!confURL.isEmpty() && confURL.containsKey(name)) {
            return confURL.get(name);
        }
        return super.getResource(name);
    }

    public URL[] getResources() {
        return confURL.values().toArray(new URL[confURL.size()]);
    }

    /**
     * Prefers the thread context loader, then this class's loader, then the system loader.
     */
    private static ClassLoader findParentClassLoader() {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) {
            parent = ConfClassLoader.class.getClassLoader();
            if (parent == null) {
                parent = ClassLoader.getSystemClassLoader();
            }
        }
        return parent;
    }
}
