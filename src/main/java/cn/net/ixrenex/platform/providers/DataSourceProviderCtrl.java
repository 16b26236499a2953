/*
 * Once the application is ready, builds a registry of query methods in DataSourceContainer, and
 * exposes one endpoint that runs a query by key through AutoCodeQueryFactory. Each key joins a
 * class-level AutoCodeQuery value and a method-level one with a dot.
 */
package cn.net.ixrenex.platform.providers;

import cn.net.ixrenex.core.bean.ResultT;
import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.platform.datasource.AutoCodeQuery;
import cn.net.ixrenex.platform.factory.AutoCodeQueryFactory;
import cn.net.ixrenex.platform.providers.container.DataSourceContainer;

import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("autocode")
public class DataSourceProviderCtrl implements ApplicationListener<ApplicationReadyEvent> {

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        // Only beans carrying AutoCodeQuery are scanned. getMethods returns public methods,
        // inherited ones included, so annotated methods that are not public are never registered.
        Map<String, Object> beans = SpringBeanFactory.getBeansByAnnotation(AutoCodeQuery.class);
        for (Object object : beans.values()) {
            AutoCodeQuery beanAnnotation = object.getClass().getAnnotation(AutoCodeQuery.class);
            String beanDataSource = beanAnnotation.value();
            Method[] methods = object.getClass().getMethods();
            for(Method method : methods){
                AutoCodeQuery methodAnnotation = method.getAnnotation(AutoCodeQuery.class);
                if(methodAnnotation != null){
                    String methodDataSource = methodAnnotation.value();
                    // Example: a class annotated "order" with a method annotated "list" registers
                    // under "order.list".
                    String key = beanDataSource+"."+methodDataSource;
                    // A repeated key throws instead of silently replacing the first method. The
                    // method and its owning bean are stored under the same key, so a lookup finds
                    // both.
                    if(DataSourceContainer.methodMap.containsKey(key)){
                        throw new RuntimeException("系统中存在重复定义的数据源【"+key+"】");
                    }
                    DataSourceContainer.methodMap.put(key,method);
                    DataSourceContainer.beanMap.put(key,object);
                }
            }
        }
    }

    /**
     * 查询页面数据源使用
     * @param dataSource 类注解值.方法注解值
     * @param data 查询条件参数
     * @return 数据
     */
    @RequestMapping("queryDs/{dataSource}")
    public ResultT queryDs(@PathVariable String dataSource, @RequestBody JSONObject data){
        return AutoCodeQueryFactory.queryDs(dataSource,data);
    }
}
