/*
 * Looks up a named data source in DataSourceContainer's shared static maps, which hold a Method
 * and the bean it runs on, then calls it reflectively with one JSONObject argument and checks or
 * converts what it returns. Every public query goes through queryDataSourceValue, and each Map
 * overload only wraps the map in a JSONObject and hands it to the JSONObject overload. queryDs
 * turns any supported result into a successful ResultT. The typed variants cast the result and
 * throw RuntimeException when it is not the expected kind. The container must be filled before any
 * query runs; otherwise every name is reported as undefined.
 */
package cn.net.ixrenex.platform.factory;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.platform.providers.container.DataSourceContainer;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 拟态引擎查询类
 **/
public class AutoCodeQueryFactory {

    /**
     * 根据数据源名称查询返回值
     *
     * @param dataSource 数据源名称
     * @param data       要传递的参数
     * @return ResultT
     */
    public static ResultT queryDs(String dataSource, JSONObject data) {
        // JSONObject and JSONArray are tested before Map and List because fastjson2's JSONObject
        // is a Map and JSONArray is a List, so these results go back as they are instead of being
        // wrapped again.
        Object object = queryDataSourceValue(dataSource, data);
        if (object instanceof JSONObject rs) {
            return ResultT.success(rs);
        } else if (object instanceof JSONArray rs) {
            return ResultT.success(rs);
        } else if (object instanceof List<?> rs) {
            // The unchecked cast is erased at runtime, so a List of any element type is accepted
            // and put into a JSONArray.
            JSONArray jsonArray = new JSONArray((List<Object>) rs);
            return ResultT.success(jsonArray);
        } else if (object instanceof Map<?, ?> rs) {
            JSONObject jsonObject = new JSONObject((Map<String, Object>) rs);
            return ResultT.success(jsonObject);
        } else if (object instanceof String || object instanceof Integer || object instanceof Long ||
                object instanceof Double || object instanceof Float || object instanceof Byte ||
                object instanceof Short || object instanceof Boolean) {
            // A scalar result is wrapped under the key "value", so a data source returning 5 gives
            // {"value":5}. A null result fails every instanceof test and falls to the exception,
            // as do types not listed such as Character.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("value", object);
            return ResultT.success(jsonObject);
        } else {
            throw new RuntimeException("数据源返回值类型只支持：JSONObject、JSONArray、List、Map及JAVA基本类型！");
        }
    }

    /**
     * 根据数据源名称查询对应的值
     *
     * @param dataSource 数据源名称
     * @param param      参数Map
     * @param clazz      期望的返回类型
     */
    public static <T> T queryValue(String dataSource, Map<String, Object> param, Class<T> clazz) {
        JSONObject jsonObject = new JSONObject(param);
        return queryValue(dataSource, jsonObject, clazz);
    }

    /**
     * 根据数据源名称查询对应的值
     *
     * @param dataSource 数据源名称
     * @param param      参数
     * @param clazz      期望的返回类型
     */
    public static <T> T queryValue(String dataSource, JSONObject param, Class<T> clazz) {
        // Defaults apply only to a null result. If clazz is Integer.class or int.class, null
        // becomes 0. For any other class, such as String, the value stays null.
        Object value = queryDataSourceValue(dataSource, param);
        if (value == null) {
            if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
                value = 0;
            } else if (clazz.equals(short.class) || clazz.equals(Short.class)) {
                value = (short) 0;
            } else if (clazz.equals(long.class) || clazz.equals(Long.class)) {
                value = 0L;
            } else if (clazz.equals(float.class) || clazz.equals(Float.class)) {
                value = 0F;
            } else if (clazz.equals(double.class) || clazz.equals(Double.class)) {
                value = 0D;
            } else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)) {
                value = false;
            } else if (clazz.equals(byte.class) || clazz.equals(Byte.class)) {
                value = (byte) 0;
            }
        }
        if (value == null) {
            return null;
        }
        // No conversion is done and the cast is unchecked. A Long result requested as
        // Integer.class is returned as is, and the mismatch only shows up where the caller uses
        // the value.
        return (T) value;
    }

    /**
     * 根据数据源获取Map格式的返回值
     */
    public static Map<String, Object> queryMap(String dataSource, Map<String, Object> param) {
        JSONObject paramJson = new JSONObject(param);
        return queryMap(dataSource, paramJson);
    }

    /**
     * 根据数据源获取Map格式的返回值
     */
    public static Map<String, Object> queryMap(String dataSource, JSONObject param) {
        Object object = queryDataSourceValue(dataSource, param);
        // Any Map passes, including a JSONObject result. The error message names the actual
        // runtime class returned.
        if (object instanceof Map<?, ?>) {
            return (Map<String, Object>) object;
        } else {
            throw new RuntimeException(dataSource + "的返回值类型为" + object.getClass().getName());
        }
    }

    public static JSONArray queryJSONArray(String dataSource, Map<String, Object> param) {
        JSONObject paramJson = new JSONObject(param);
        return queryJSONArray(dataSource, paramJson);
    }

    /**
     * 根据数据源名称查询返回JSONArray格式
     */
    public static JSONArray queryJSONArray(String dataSource, JSONObject param) {
        Object object = queryDataSourceValue(dataSource, param);
        // Only an actual JSONArray passes here. A plain List result is rejected, although queryDs
        // would have converted it.
        if (object instanceof JSONArray) {
            return (JSONArray) object;
        } else {
            throw new RuntimeException(dataSource + "的返回值类型为" + object.getClass().getName());
        }
    }

    public static JSONObject queryJSON(String dataSource, Map<String, Object> param) {
        JSONObject paramJson = new JSONObject(param);
        return queryJSON(dataSource, paramJson);
    }

    /**
     * 根据数据源名称查询返回JSONObject格式
     */
    public static JSONObject queryJSON(String dataSource, JSONObject param) {
        Object object = queryDataSourceValue(dataSource, param);
        // Only a JSONObject passes. A plain Map is rejected here, although queryMap or queryDs
        // would accept it.
        if (object instanceof JSONObject) {
            return (JSONObject) object;
        } else {
            throw new RuntimeException(dataSource + "的返回值类型为" + object.getClass().getName());
        }
    }

    /**
     * 根据数据源名称查询返回List集合
     */
    public static <T> List<T> queryListValue(String dataSource, Map<String, Object> param) {
        JSONObject paramJson = new JSONObject(param);
        return queryListValue(dataSource, paramJson);
    }

    /**
     * 根据数据源名称查询返回List集合
     */
    public static <T> List<T> queryListValue(String dataSource, JSONObject param) {
        Object object = queryDataSourceValue(dataSource, param);
        // Any List passes, including a JSONArray. The element type T is not checked.
        if (object instanceof List<?>) {
            return (List<T>) object;
        } else {
            throw new RuntimeException(dataSource + "的返回值类型为" + object.getClass().getName());
        }
    }

    /**
     * 查询数据源的返回值
     */
    private static Object queryDataSourceValue(String dataSource, JSONObject param) {
        if (DataSourceContainer.methodMap.containsKey(dataSource)) {
            Method method = DataSourceContainer.methodMap.get(dataSource);
            Class<?>[] clazz = method.getParameterTypes();
            // The method must take exactly one parameter that can receive a JSONObject. A
            // parameter declared as JSONObject, Map or Object passes; two parameters, or a String
            // parameter, fail.
            if (clazz.length != 1 || !clazz[0].isAssignableFrom(JSONObject.class)) {
                throw new RuntimeException(dataSource + "数据源定义有误！");
            }
            try {
                // The bean is taken from beanMap under the same name as the method, so both maps
                // must be filled for each data source.
                return method.invoke(DataSourceContainer.beanMap.get(dataSource), param);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // For an InvocationTargetException, getCause is the exception the data source
                // itself threw, so callers see that exception rather than the reflection wrapper.
                throw new RuntimeException(e.getCause());
            }
        } else {
            throw new RuntimeException(dataSource + "数据源没有定义！");
        }
    }

}
