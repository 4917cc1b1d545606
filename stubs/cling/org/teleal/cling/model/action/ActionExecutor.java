/*
 * Part of the in-process Cling stand-in, written for this project: the object behind a service.
 * It reads the invocation's inputs, sets its outputs, and throws to fail the action.
 */
package org.teleal.cling.model.action;

public interface ActionExecutor {

	void execute(ActionInvocation invocation) throws Exception;
}
