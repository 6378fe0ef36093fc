/* Stand-in for the screen framework: the definition of a component that shows a URL; it requires the given parameters. */
package com.ralnoro.solutions.cpb.web.runtime.component.url;

import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;

public class URLComponentDefinition extends ComponentDefinition {
	public URLComponentDefinition(String componentName, String[] requiredParameters) {
		super(componentName, requiredParameters);
	}
}
