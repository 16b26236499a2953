/*
 * Class-level marker kept at runtime; its value is the template code a handler bean is registered
 * under.
 */
package cn.net.ixrenex.platform.excel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExcelTemplateAnnotation{

    String value();

    String description();
}
