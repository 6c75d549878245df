/*
 * Tests that MDAComposer looks up an alias at a registry endpoint and then calls the service it
 * names. A single in-process HTTP server on a free port plays both the registry and that service.
 * Every request path is added to received, so a test can check which call came last. Tests share
 * this static state and the mda.registry system property, so each one sets or clears the property
 * before relying on it.
 */
package com.fendenor.mda;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/*
 * Plays the MDA Registry and its services on localhost: each path in routes answers 200 with its body, any other 404.
 */
public class MDAComposerTest {

	private static HttpServer server;
	private static int port;
	private static final HashMap<String, String> routes=new HashMap<String, String>();
	private static final List<String> received=new ArrayList<String>();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port. It is read back before any register call,
		// because every registry entry embeds it.
		server=HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		port=server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String path=exchange.getRequestURI().getPath();
			received.add(path);
			String body=routes.get(path);
			// The length comes from the UTF-8 bytes, which can exceed the character count.
			byte[] bytes=(body==null?"{}":body).getBytes("UTF-8");
			exchange.sendResponseHeaders(body==null?404:200, bytes.length);
			try(OutputStream out=exchange.getResponseBody()){ out.write(bytes); }
		});
		server.start();
		register("Party.contacts", "\"uri\": \"/party/{partyId}/contacts/{type}\", \"returnType\": \"PartyContacts\", \"responseRoot\": \"/body\"");
		register("NoUri.alias", "\"returnType\": \"PartyContacts\", \"responseRoot\": \"/body\"");
		// This alias resolves, but its uri has no route, so any request made through it gets a
		// 404.
		register("Gone.alias", "\"uri\": \"/gone/{id}\", \"responseRoot\": \"/body\"");
		routes.put("/party/12345/contacts/private", "{\"body\": {\"email\": \"ann@example.org\"}}");
	}

	private static void register(String alias, String fields) {
		// Gone.alias, for example, is stored at /mda-registry/Gone.alias/endpoint with its fields
		// plus hostPort localhost:<port> inside a body object.
		routes.put("/mda-registry/"+alias+"/endpoint", "{\"body\": {"+fields+", \"hostPort\": \"localhost:"+port+"\", \"transactImpl\": \"\"}}");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		System.clearProperty("mda.registry");
	}

	@Test
	void mainComposesPartyContactsThroughTheRegistryProperty() throws Exception {
		System.setProperty("mda.registry", "localhost:"+port);
		received.clear();
		MDAComposer.main(new String[0]);
		// The last path shows that main ended by calling the contacts service with 12345 and
		// private filled in.
		assertEquals("/party/12345/contacts/private", received.get(received.size()-1));
	}

	@Test
	void requestReturnsTheResponseRootAndItsReturnType() throws Exception {
		MDAComposer composer=new MDAComposer("Party.contacts", "localhost", port);
		// The arguments fill {partyId} and then {type}, and responseRoot /body selects the inner
		// object.
		JSONObject contacts=composer.request("12345", "private");
		assertEquals("ann@example.org", contacts.getString("email"));
		assertEquals("PartyContacts", composer.getLastReturnType());
	}

	@Test
	void errorsNameWhatFailed() throws Exception {
		System.clearProperty("mda.registry");
		assertTrue(assertThrows(Exception.class, () -> new MDAComposer("Party.contacts")).getMessage().startsWith("Unknown address"));
		// A host with no port is expected to fail as Malformed.
		System.setProperty("mda.registry", "localhost");
		assertTrue(assertThrows(Exception.class, () -> new MDAComposer("Party.contacts")).getMessage().startsWith("Malformed"));
		assertTrue(assertThrows(Exception.class, () -> new MDAComposer("Unknown.alias", "localhost", port)).getMessage().startsWith("404\t"));
		assertEquals("Failed to resolve alias 'NoUri.alias' with mda registry.",
				assertThrows(Exception.class, () -> new MDAComposer("NoUri.alias", "localhost", port)).getMessage());
		MDAComposer gone=new MDAComposer("Gone.alias", "localhost", port);
		assertEquals("Failed to access service with responseCode : 404", assertThrows(Exception.class, () -> gone.request("1")).getMessage());
		// A failed request leaves no return type recorded.
		assertNull(gone.getLastReturnType());
	}
}
