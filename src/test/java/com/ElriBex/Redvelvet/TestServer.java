package com.ElriBex.Redvelvet;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server for the tests on 127.0.0.1 and a free port. When gate is set, every answer waits
 * for it; requested counts down at the first request.
 */
final class TestServer implements AutoCloseable {
	final HttpServer server;
	final CountDownLatch requested = new CountDownLatch(1);
	volatile CountDownLatch gate;

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	TestServer serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			requested.countDown();
			try {
				if (gate != null) gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
