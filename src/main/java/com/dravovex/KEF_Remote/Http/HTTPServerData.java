package com.dravovex.KEF_Remote.Http;

/**
 * Where the app's HTTP server is reached: HOST is the phone's Wi-Fi address (null when Wi-Fi is
 * off) and PORT the port HTTPServer.start() bound (the port asked for before it: one fixed port,
 * so that links stored in the list tables stay valid from one start to the next; 0 means any
 * free port).
 */
public class HTTPServerData {
	public static String HOST = null;
	public static int PORT = 8895;
}
