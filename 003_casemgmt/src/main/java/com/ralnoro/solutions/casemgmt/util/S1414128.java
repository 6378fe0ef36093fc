/*
 * Deprecated class with only a private constructor, so it has no instances and no members.
 */
package com.ralnoro.solutions.casemgmt.util;

@Deprecated
public class S1414128 {
	private S1414128() {
	}
}
