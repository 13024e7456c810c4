/*
 * Runs a local HttpServer that echoes the request method, body and X-Key header, then checks that
 * NativeLib.makeRequest sends them and that the engine is handed each response. response polls
 * ShadowNativeLib.calls, using got() to run what the GL thread has queued, until a delivery for
 * the given ptr shows up.
 */
package es.no2.shinobit;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest extends LaunchedCase {
	HttpServer server;
	String url;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/slow")) {
				// Delays the reply by 300 ms, so a cancel can land before the response arrives.
				try { Thread.sleep(300); } catch (InterruptedException e) { }
			}
			// The reply is "METHOD body header"; with no X-Key header getFirst gives null, which
			// concatenates as "null".
			byte[] reply = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()) + " "
					+ exchange.getRequestHeaders().getFirst("X-Key")).getBytes();
			exchange.getResponseHeaders().add("X-Reply", "yes");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		// Four threads let the five echo requests, or two slow ones, be served at once.
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Waits up to 5 s for the engine to be handed the response of ptr; null if it never is. */
	ShadowNativeLib.Call response(long ptr) throws InterruptedException {
		// 100 tries of 50 ms each make the 5 s limit.
		for (int i = 0; i < 100; i++) {
			got();
			synchronized (ShadowNativeLib.calls) {
				// Only nativeDeliverResponse has five arguments; ptr is boxed to a Long, so equals
				// matches the recorded long.
				for (ShadowNativeLib.Call c : ShadowNativeLib.calls) if (c.args.length == 5 && c.args[0].equals(ptr)) return c;
			}
			Thread.sleep(50);
		}
		return null;
	}

	static String body(ShadowNativeLib.Call c) {
		return c.args[1] + " " + new String((byte[]) c.args[2]);
	}

	@Test
	public void requestsSendMethodHeadersAndBodyAndTheEngineGetsTheResponse() throws Exception {
		String[] methods = { "GET", "POST", "PUT", "DELETE", "PATCH" };
		for (int i = 0; i < methods.length; i++) {
			NativeLib.makeRequest(i, url + "/echo", methods[i], ByteBuffer.wrap("hi".getBytes()), new String[] { "X-Key" },
					new String[] { "v" + i });
		}
		// GET and DELETE carry no body, so two spaces separate the method from the header.
		assertEquals("200 GET  v0", body(response(0)));
		assertEquals("200 POST hi v1", body(response(1)));
		assertEquals("200 PUT hi v2", body(response(2)));
		assertEquals("200 DELETE  v3", body(response(3)));
		// The PATCH request comes back from the server as a GET.
		assertEquals("200 GET  v4", body(response(4)));
		ShadowNativeLib.Call c = response(1);
		assertTrue(c.thread.getName().startsWith("GLThread"));
		// Response header names reach the engine as X-reply, the form in which they are looked up
		// here.
		assertEquals("yes", ((String[]) c.args[4])[Arrays.asList((String[]) c.args[3]).indexOf("X-reply")]);
	}

	@Test
	public void errorStatusesComeWithTheirHeadersAndNoResponseIsMinusOne() throws Exception {
		NativeLib.makeRequest(7, url + "/missing", "GET", null, null, null);
		ShadowNativeLib.Call c = response(7);
		assertEquals("404 GET  null", body(c));
		assertTrue(Arrays.asList((String[]) c.args[3]).contains("X-reply"));
		int closed;
		// Opening and then closing a ServerSocket leaves a port with nothing listening, so the
		// request below fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		NativeLib.makeRequest(8, "http://127.0.0.1:" + closed + "/", "GET", null, null, null);
		// A failed connection is delivered with status -1 and null buffer, keys and values.
		assertEquals(Arrays.asList(8L, -1, null, null, null), Arrays.asList(response(8).args));
	}

	@Test
	public void aCancelledRequestIsNotDelivered() throws Exception {
		NativeLib.makeRequest(5, url + "/slow", "GET", null, null, null);
		NativeLib.cancelRequest(5);
		NativeLib.makeRequest(6, url + "/slow", "GET", null, null, null);
		// Request 6 is sent after 5 to the same slow path; once 6 has arrived, 5 would have too
		// had it not been cancelled, and the extra 300 ms wait adds margin.
		assertNotNull(response(6));
		Thread.sleep(300);
		assertNull(response(5));
	}
}
