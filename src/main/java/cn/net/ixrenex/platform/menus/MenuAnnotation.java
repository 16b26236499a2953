/*
 * Runtime-retained annotation for classes, holding one required string that reflection can read.
 */
package cn.net.ixrenex.platform.menus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MenuAnnotation {
    String value();
}
