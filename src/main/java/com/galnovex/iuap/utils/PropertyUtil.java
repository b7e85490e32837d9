/*
 * Loads application.properties from the classpath once, when the class is first initialised, and
 * answers key lookups from that one Properties instance.
 */
package com.galnovex.iuap.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下application.properties中的配置项
 *
 */
public class PropertyUtil {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream("application.properties")) {
            // Without the file the properties stay empty and every lookup returns null.
            if (null != in) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            // Throwing here fails class initialisation, so the first caller gets an
            // ExceptionInInitializerError and later callers a NoClassDefFoundError.
            throw new IllegalStateException("Fail to load application.properties", e);
        }
    }

    /**
     * 返回配置项的值，未配置则返回null
     * @param key
     * @return
     */
    public static String getPropertyByKey(String key) {
        return PROPERTIES.getProperty(key);
    }
}
