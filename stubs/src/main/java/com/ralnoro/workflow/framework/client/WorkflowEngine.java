/*
 * Stand-in for the workflow engine: a plain in-memory engine that holds the workflows it is given,
 * each attached to a business object (e.g. "CASE:12"). Starting a workflow starts it and its first
 * activity; completing an activity with a transition starts the activity the transition names, or
 * completes the workflow when it names none. A business object asked for that holds no workflow yet
 * gets the one its type's settings describe, started, as the platform's engine would have one running.
 */
package com.ralnoro.workflow.framework.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WorkflowEngine {

    private final Map<String, List<Task>> workflows = new LinkedHashMap<String, List<Task>>();

    private final Properties settings;

    /**
     * @param settings the workflow of the business objects of each type (the part of "TYPE:key"
     *        before the colon): TYPE=its label; TYPE.tasks=its activities, the first one started with
     *        it; TYPE.task=an activity's label; TYPE.task.owner=the one user who may work it (none:
     *        anyone); TYPE.task.transition.name=label,task it starts (empty: the workflow ends), then
     *        the names of attributes set to true; TYPE.task.data.label=type of a data object,its value
     */
    public WorkflowEngine(Properties settings) {
        this.settings = settings;
    }

    /** Holds the workflow for the business object and starts it and its first activity. */
    public synchronized void startWorkflow(String businessObject, Task workflow) {
        List<Task> list = workflows.get(businessObject);
        if (list == null) {
            list = new ArrayList<Task>();
            workflows.put(businessObject, list);
        }
        list.add(workflow);
        workflow.start();
        if (!workflow.getChildren().isEmpty()) {
            workflow.getChildren().get(0).start();
        }
    }

    /** The workflows (root tasks) of the business object, oldest first. */
    public synchronized List<Task> getWorkflows(String businessObject) {
        String type = businessObject.split(":")[0];
        if (!workflows.containsKey(businessObject) && settings.getProperty(type) != null) {
            startWorkflow(businessObject, createWorkflow(type, businessObject));
        }
        List<Task> list = workflows.get(businessObject);
        return list == null ? new ArrayList<Task>() : new ArrayList<Task>(list);
    }

    /** The activities of the workflow that are started and not yet completed. */
    public synchronized List<Task> getStartedTasks(Task workflow) {
        List<Task> started = new ArrayList<Task>();
        for (Task task : workflow.getChildren()) {
            if (task.isStarted()) {
                started.add(task);
            }
        }
        return started;
    }

    /** Completes a started activity with one of its transitions, by the given user. */
    public synchronized void completeTask(Task task, String transitionName, String userId) {
        if (!task.isStarted()) {
            throw new IllegalStateException("Task " + task + " is not started");
        }
        Transition transition = task.getTransitions().get(transitionName);
        if (transition == null) {
            throw new IllegalArgumentException("Task " + task + " has no transition " + transitionName);
        }
        Task workflow = task.getParent();
        Task next = null;
        if (workflow != null && transition.getTarget() != null) {
            for (Task child : workflow.getChildren()) {
                if (child.getId().equals(transition.getTarget())) {
                    next = child;
                }
            }
            if (next == null) {
                throw new IllegalStateException("Transition " + transitionName + " names no task of " + workflow);
            }
        }
        task.complete(transition, userId);
        if (next != null) {
            next.start();
        } else if (workflow != null) {
            workflow.complete(transition, userId);
        }
    }

    private Task createWorkflow(String type, String businessObject) {
        Task workflow = new Task(businessObject, settings.getProperty(type));
        for (String id : settings.getProperty(type + ".tasks").split(",")) {
            String prefix = type + "." + id.trim();
            Task task = new Task(id.trim(), settings.getProperty(prefix));
            task.setOwner(settings.getProperty(prefix + ".owner"));
            for (String key : settings.stringPropertyNames()) {
                String[] value = settings.getProperty(key).split(",");
                if (key.startsWith(prefix + ".transition.")) {
                    Transition transition = new Transition(key.substring(prefix.length() + 12), value[0],
                            value.length < 2 || value[1].trim().isEmpty() ? null : value[1].trim());
                    for (int i = 2; i < value.length; i++) {
                        transition.setAttribute(value[i].trim(), "true");
                    }
                    task.addTransition(transition);
                } else if (key.startsWith(prefix + ".data.")) {
                    task.addDataObject(new DataObject(key.substring(prefix.length() + 6),
                            DataObject.Type.valueOf(value[0].trim()), settings.getProperty(key).substring(value[0].length() + 1)));
                }
            }
            workflow.addChild(task);
        }
        return workflow;
    }

    /** Drops the workflow from the business object it is attached to. */
    public synchronized void deleteWorkflow(Task workflow) {
        for (List<Task> list : workflows.values()) {
            list.remove(workflow);
        }
    }
}
