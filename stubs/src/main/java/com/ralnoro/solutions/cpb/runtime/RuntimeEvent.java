/* Stand-in for the screen framework: the events a UI context passes to the components of its screen. */
package com.ralnoro.solutions.cpb.runtime;

public enum RuntimeEvent {
	SAVE,
	SAVE_DRAFT
}
