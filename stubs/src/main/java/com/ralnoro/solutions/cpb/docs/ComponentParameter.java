/* Stand-in for the screen framework's documentation annotations: one parameter of a screen component. */
package com.ralnoro.solutions.cpb.docs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentParameter {
	String name();
	String type();
	String description();
	boolean required() default false;
	String defaultValue() default "";
}
