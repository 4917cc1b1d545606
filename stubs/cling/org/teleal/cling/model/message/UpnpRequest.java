/* Stand-in for Cling 1.x's UpnpRequest, written for this project's callers: its request methods. */
package org.teleal.cling.model.message;

public class UpnpRequest {

	public enum Method {
		GET
	}
}
