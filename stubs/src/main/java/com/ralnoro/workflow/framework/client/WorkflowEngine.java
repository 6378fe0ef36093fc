/*
 * Stand-in for the workflow engine: a plain in-memory engine that holds the workflows it is given,
 * each attached to a business object (e.g. "CASE:12"). Starting a workflow starts it and its first
 * activity; completing an activity with a transition starts the activity the transition names, or
 * completes the workflow when it names none.
 */
package com.ralnoro.workflow.framework.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkflowEngine {

    private final Map<String, List<Task>> workflows = new LinkedHashMap<String, List<Task>>();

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

    /** Drops the workflow from the business object it is attached to. */
    public synchronized void deleteWorkflow(Task workflow) {
        for (List<Task> list : workflows.values()) {
            list.remove(workflow);
        }
    }
}
