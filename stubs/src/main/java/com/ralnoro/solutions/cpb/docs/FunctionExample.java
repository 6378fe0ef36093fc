/* Stand-in for the screen framework's documentation annotations: one example of an expression function. */
package com.ralnoro.solutions.cpb.docs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FunctionExample {
	String description();
	String code();
}
