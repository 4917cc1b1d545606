package com.dravovex.KEF_Remote.Http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

/**
 * The app's HTTP server: serves the phone's music files and album art to the speakers through
 * HTTPRequestHandler, on background threads.
 */
public class HTTPServer {
	private static HttpServer server;

	/**
	 * Binds HTTPServerData.PORT on all interfaces (0: any free port), with address reuse so that a
	 * start right after a stop binds it again; sets PORT to the bound port and serves.
	 */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = ServerBootstrap.bootstrap().setListenerPort(HTTPServerData.PORT)
				.setSocketConfig(SocketConfig.custom().setSoReuseAddress(true).build())
				.registerHandler("*", new HTTPRequestHandler()).create();
		server.start();
		HTTPServerData.PORT = server.getLocalPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.shutdown(1, TimeUnit.SECONDS);
			server = null;
		}
	}
}
