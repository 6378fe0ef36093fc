/* Stand-in for the screen framework: passes each field and grid of a screen, in order, to a visitor. */
package com.ralnoro.solutions.cpb.web.util;

import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.ScreenTransientStateResetter;

public final class ScreenActionUtil {
	private ScreenActionUtil() {
	}

	public static void visit(Screen screen, ScreenTransientStateResetter visitor) {
		for (int i = 0; i < screen.getNextFieldIndex(); i++) {
			visitor.visit(screen.getFieldByIndex(i));
		}
	}
}
