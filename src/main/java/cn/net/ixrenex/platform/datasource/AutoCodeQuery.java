/*
 * Runtime-visible marker for classes and methods, each use supplying a required key and
 * description, since neither element has a default.
 */
package cn.net.ixrenex.platform.datasource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoCodeQuery {
    String value();
    String description();
}
