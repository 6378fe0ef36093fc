/* Stand-in for the screen framework: a screen component, named by the fields and grids that use it. */
package com.ralnoro.solutions.cpb.runtime.component;

public abstract class ScreenComponent {
	private final String name;

	protected ScreenComponent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
