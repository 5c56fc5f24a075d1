/*
 * Reads and changes logger levels by calling methods of a logging configuration object, received
 * as a plain Object, through reflection instead of a compiled dependency. Setting a level invokes
 * that object's setLevelForLogger. Reading a level fetches its whole logger config list and maps
 * each entry's class name to its level. Reflection failures are logged and swallowed, so a set can
 * silently do nothing and a get then returns null.
 */
package de.landevex.apps.confluence.ium.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectionLoggingConfigService {
    private static final Logger LOG = LoggerFactory.getLogger(ReflectionLoggingConfigService.class);
    private final Object log4j2ConfigService;

    public ReflectionLoggingConfigService(Object log4j2ConfigService) {
        this.log4j2ConfigService = log4j2ConfigService;
    }

    public void setLevelForLogger(String className, String levelName) {
        Class<?> cls = this.log4j2ConfigService.getClass();
        try {
            // getDeclaredMethod only finds a method declared on the object's exact runtime class,
            // not one inherited from a superclass.
            Method method = cls.getDeclaredMethod("setLevelForLogger", String.class, String.class);

            // Allows the call even when the method is not public.
            method.setAccessible(true);
            method.invoke(this.log4j2ConfigService, className, levelName);
        }
        catch (Exception e) {
            LOG.error("Error setting logger level: " + e.getMessage(), e);
        }
    }

    public String getLevelForLogger(String className) {
        try {
            Class<?> cls = this.log4j2ConfigService.getClass();
            Method method = cls.getDeclaredMethod("getLoggerConfig");

            method.setAccessible(true);
            List<Object> loggingConfigEntryList = (List<Object>) method.invoke(this.log4j2ConfigService);
            // The entry class is loaded through the service's own class loader, because that
            // loader can see it; the class name must match exactly.
            Class<?> clsConfigEntry = this.log4j2ConfigService.getClass().getClassLoader().loadClass("com.atlassian.confluence.impl.logging.admin.LoggingConfigEntry");
            Method getClazzMethod = clsConfigEntry.getDeclaredMethod("getClazz");
            Method getLevelMethod = clsConfigEntry.getDeclaredMethod("getLevel");
            getClazzMethod.setAccessible(true);
            getLevelMethod.setAccessible(true);


            // Two entries with the same class name, or an entry with a null level, make toMap
            // throw, and the outer catch turns that into a null result.
            Map<String, String> levelByLogger = loggingConfigEntryList.stream().collect(Collectors.toMap(obj -> {
                try {
                    return (String)getClazzMethod.invoke(obj);
                } catch (IllegalAccessException e) {
                    // The lambdas cannot throw checked reflection exceptions, so these are wrapped
                    // and reach the outer catch.
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }, obj -> {
                try {
                    return (String)getLevelMethod.invoke(obj);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }));

            // A logger with no entry in the config list gives null, the same result as a failure.
            return levelByLogger.get(className);
        }
        catch (Exception e) {
            LOG.error("Error getting logger level: " + e.getMessage(), e);
        }
        return null;
    }
}
