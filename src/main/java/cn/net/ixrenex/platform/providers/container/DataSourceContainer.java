/*
 * Holds two static, process-wide maps keyed by string: one of reflective Method objects and one of
 * plain objects.
 */
package cn.net.ixrenex.platform.providers.container;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DataSourceContainer  {
    public static Map<String, Method> methodMap = new HashMap<>();
    public static Map<String, Object> beanMap= new HashMap<>();
}
