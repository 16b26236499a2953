/*
 * Marks a method, readable at runtime, as a hook for one step and action; point defaults to
 * "before".
 */
package cn.net.ixrenex.platform.workflow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WfActionAnnotation {

	String stepCode();
	String actionCode();
	String point() default "before";
}
