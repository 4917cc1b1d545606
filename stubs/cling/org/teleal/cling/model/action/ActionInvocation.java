/*
 * Stand-in for Cling 1.x's ActionInvocation, written for this project's callers: one named action
 * on a service, with its input and output arguments.
 */
package org.teleal.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Service;

public class ActionInvocation {

	private final Service service;
	private final String actionName;
	private final Map<String, Object> input = new LinkedHashMap<String, Object>();
	private final Map<String, ActionArgumentValue> output = new LinkedHashMap<String, ActionArgumentValue>();

	public ActionInvocation(Service service, String actionName) {
		this.service = service;
		this.actionName = actionName;
	}

	public Service getService() {
		return service;
	}

	public String getActionName() {
		return actionName;
	}

	/**
	 * Any name is stored as given and its value is left unconverted here, unlike Cling, whose
	 * setInput throws for a name the action does not declare.
	 */
	public void setInput(String name, Object value) {
		input.put(name, value);
	}

	public Object getInput(String name) {
		return input.get(name);
	}

	public synchronized void setOutput(String name, Object value) {
		output.put(name, new ActionArgumentValue(value));
	}

	public synchronized ActionArgumentValue getOutput(String name) {
		return output.get(name);
	}

	@Override
	public String toString() {
		return "(ActionInvocation) " + actionName + " on " + service;
	}
}
