/*
 * Runs a JDK HttpServer for the span of a try-with-resources block. The constructor binds and
 * starts it; every path goes to one handler, which records the request and then calls the test's
 * Answer on a pooled thread; close stops it at once. Tests read requests in the order they
 * arrived.
 */
package com.bk.guit;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A test's own HTTP server on the loopback port that R.string.HinduFellDue names. It keeps each
 * request as "URI" or "URI BODY" and hands it to the test's answer.
 */
class TestServer implements AutoCloseable {
	
	interface Answer {
		void answer(HttpExchange exchange, String request) throws Exception;
	}
	
	/**
	 * Copy-on-write because handler threads add while the test thread reads.
	 */
	final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;
	
	TestServer(Context context, Answer answer) throws IOException {
		// Binding to the port of the app's base address sends the app's requests here; a second
		// instance open at the same time would fail to bind.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(context.getString(R.string.HinduFellDue)).getPort()), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// For example "/media/v1.mp3" with no body, or "/check a=1&b=2" with a form body.
			String request = exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
			requests.add(request);
			try {
				// Exceptions from the answer are printed, not thrown on, so the exchange is still
				// closed and the client gets whatever was sent.
				answer.answer(exchange, request);
			} catch (Exception e) {
				e.printStackTrace();
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
	
	static void send(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, not the character count, so multibyte text is sent
		// whole.
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
	
	@Override
	public void close() {
		// A delay of 0 stops without waiting for exchanges in progress.
		server.stop(0);
	}
}
