/*
 * Stand-in for the workflow engine client's task: a workflow (the root task) or one of its
 * activities (the root's children). A task carries its transitions and data objects, an owner
 * (null: anyone may work it) and, once the engine runs it, its start and end, the user who
 * completed it and the transition taken.
 */
package com.ralnoro.workflow.framework.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Task implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String label;
    private Task parent;
    private final List<Task> children = new ArrayList<Task>();
    private final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();
    private final Map<String, DataObject> dataObjects = new LinkedHashMap<String, DataObject>();
    private String owner;
    private Date startDate;
    private Date endDate;
    private String completedBy;
    private Transition selectedTransition;

    public Task(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /** The workflow this activity belongs to, or null for a workflow. */
    public Task getParent() {
        return parent;
    }

    public List<Task> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(Task child) {
        child.parent = this;
        children.add(child);
    }

    /** Transition name to transition, in the order added. */
    public Map<String, Transition> getTransitions() {
        return transitions;
    }

    public void addTransition(Transition transition) {
        transitions.put(transition.getName(), transition);
    }

    /** Data object label to data object, in the order added. */
    public Map<String, DataObject> getDataObjects() {
        return dataObjects;
    }

    public void addDataObject(DataObject dataObject) {
        dataObjects.put(dataObject.getLabel(), dataObject);
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** True from start until completion. */
    public boolean isStarted() {
        return startDate != null && endDate == null;
    }

    public boolean isCompleted() {
        return endDate != null;
    }

    public String getCompletedBy() {
        return completedBy;
    }

    /** The transition the task was completed with, or null. */
    public Transition getSelectedTransition() {
        return selectedTransition;
    }

    void start() {
        startDate = new Date();
        endDate = null;
    }

    void complete(Transition transition, String userId) {
        selectedTransition = transition;
        completedBy = userId;
        endDate = new Date();
    }

    @Override
    public String toString() {
        return id + " (" + label + ")";
    }
}
