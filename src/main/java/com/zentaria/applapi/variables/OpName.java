/*
 * Runtime-retained tag naming the expression operation a method implements.
 */
package com.zentaria.applapi.variables;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OpName {
	String operatorName();
}
