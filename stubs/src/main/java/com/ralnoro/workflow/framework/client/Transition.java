/* Stand-in for the workflow engine client's transition: a named way out of a task, with its label, the id of the task it starts (none ends the workflow) and free attributes. */
package com.ralnoro.workflow.framework.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Transition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String label;
    private final String target;
    private final Map<String, String> attributes = new HashMap<String, String>();

    /**
     * @param name the key of the transition in its task
     * @param label the text shown for it
     * @param target id of the task of the same workflow that it starts, or null to end the workflow
     */
    public Transition(String name, String label, String target) {
        this.name = name;
        this.label = label;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getTarget() {
        return target;
    }

    /** The attribute's value, or null. */
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public void setAttribute(String attributeName, String value) {
        attributes.put(attributeName, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
