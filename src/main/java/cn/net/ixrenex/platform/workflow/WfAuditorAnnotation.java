/*
 * Marks a method, readable at runtime, as the auditor source for one workflow step.
 */
package cn.net.ixrenex.platform.workflow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WfAuditorAnnotation {
	String stepCode();
}
