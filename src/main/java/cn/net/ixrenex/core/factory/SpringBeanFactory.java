package cn.net.ixrenex.core.factory;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring beans for code that is not a bean itself. As a bean factory post-processor it is created,
 * and handed the context, before any ordinary bean, so the interceptor registration can already use it.
 */
@Component
public class SpringBeanFactory implements BeanFactoryPostProcessor, ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    public static <T> T getBeanByType(Class<T> type) {
        return context.getBean(type);
    }

    public static <T> List<T> getBeansByType(Class<T> type) {
        return new ArrayList<>(context.getBeansOfType(type).values());
    }

    public static Map<String, Object> getBeansByAnnotation(Class<? extends Annotation> annotation) {
        return context.getBeansWithAnnotation(annotation);
    }
}
