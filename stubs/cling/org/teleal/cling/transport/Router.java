/*
 * Stand-in for Cling 1.x's Router, written for this project's callers: send does a real HTTP
 * request and answers null when the server cannot be reached.
 */
package org.teleal.cling.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpResponse;

public class Router {

	public StreamResponseMessage send(StreamRequestMessage request) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) request.getUri().toURL().openConnection();
			c.setRequestMethod(request.getMethod().name());
			c.setConnectTimeout(5000);
			c.setReadTimeout(15000);
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			byte[] body = in == null ? new byte[0] : in.readAllBytes();
			if (in != null)
				in.close();
			return new StreamResponseMessage(new UpnpResponse(code, c.getResponseMessage()), body);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		} finally {
			if (c != null)
				c.disconnect();
		}
	}
}
