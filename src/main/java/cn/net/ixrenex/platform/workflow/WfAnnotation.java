/*
 * Tags a type, readable at runtime, with the workflow code it belongs to.
 */
package cn.net.ixrenex.platform.workflow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WfAnnotation {

	String wfCode();
}
