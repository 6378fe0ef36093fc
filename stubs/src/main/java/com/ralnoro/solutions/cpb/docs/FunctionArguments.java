/* Stand-in for the screen framework's documentation annotations: FunctionArguments lists the FunctionArgument entries of a class. */
package com.ralnoro.solutions.cpb.docs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FunctionArguments {
	FunctionArgument[] value();
}
