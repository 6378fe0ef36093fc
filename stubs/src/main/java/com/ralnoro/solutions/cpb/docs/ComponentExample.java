/* Stand-in for the screen framework's documentation annotations: one example of a screen component. */
package com.ralnoro.solutions.cpb.docs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentExample {
	String description();
	String xml();
}
