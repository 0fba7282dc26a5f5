/*
 * Runs UpdateTellerSiteClient against a JDK HttpServer on a free localhost port. Its /accredit
 * handler records the raw query it receives and answers with whatever reply the test has set. The
 * tests check that the teller's credentials go out signed with the site's key and that the number
 * after result= comes back as the return value. They also check the codes returned for a missing
 * key, an empty reply and a server that is stopped or never answers.
 */
package com.icbc.ssic.base;

import static com.icbc.ssic.base.Fixtures.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Against an HTTP server on localhost that answers as the SSIC server does. */
public class UpdateTellerSiteClientTest {
	private HttpServer ssic;
	private String url;
	/**
	 * These fields are shared by the test thread and the server's handler thread; volatile makes
	 * each thread's writes visible to the other.
	 */
	private volatile String reply;
	private volatile String asked;

	@Before
	public void startSSIC() throws Exception {
		ssic = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ssic.createContext("/accredit", exchange -> {
			asked = exchange.getRequestURI().getRawQuery();
			byte[] body = reply.getBytes("US-ASCII");
			// A length of -1 tells HttpServer there is no body, which is how the empty reply is
			// served.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		ssic.start();
		url = "http://127.0.0.1:" + ssic.getAddress().getPort() + "/accredit";
	}

	/** The client of excuteAccredit() without arguments, set up for the site's teller 0100001. */
	private static UpdateTellerSiteClient client(String ssicUrl, String opMode) {
		UpdateTellerSiteClient client = new UpdateTellerSiteClient();
		client.setTellerNo("0100001");
		client.setSSICUrl(ssicUrl);
		client.setSiteNo("SITE");
		client.setOpMode(opMode);
		client.setKey(SSIC_PUB, SITE_PRI);
		return client;
	}

	@After
	public void stopSSIC() {
		ssic.stop(0);
	}

	@Test
	public void sendsTheSignedTellerAndReturnsTheResult() throws Exception {
		reply = "result=0\r\n";
		// The trailing CRLF in the reply must not stop the client from reading 0.
		assertEquals(0, new UpdateTellerSiteClient().excuteAccredit("0100001", url, "SITE", "1", 3000, SSIC_PUB, SITE_PRI));
		Map<String, String> params = query(asked);
		assertEquals("SITE", params.get("siteno"));
		assertEquals("1", params.get("opmode"));
		Credentials credentials = new Credentials(params.get("SSIAuth"), params.get("SSISign"));
		assertTrue(credentials.isvalidate(SITE_PUB, null));
		assertEquals("0100001", credentials.getSSICUser().getUserName());

		reply = "result=5";
		assertEquals(5, client(url, "2").excuteAccredit());
		assertEquals("2", query(asked).get("opmode"));
	}

	@Test
	public void answers8WithoutKeys9OnAnEmptyReplyAnd10WhenNothingAnswers() throws Exception {
		UpdateTellerSiteClient client = new UpdateTellerSiteClient();
		// With no private key and nothing else set, the client must return 8.
		client.setKey(SSIC_PUB, null);
		assertEquals(8, client.excuteAccredit());
		reply = "";
		assertEquals(9, new UpdateTellerSiteClient().excuteAccredit("0100001", url, "SITE", "1", 3000, SSIC_PUB, SITE_PRI));
		// Once the server is stopped, nothing listens on the port, so the call must end with 10.
		ssic.stop(0);
		assertEquals(10, new UpdateTellerSiteClient().excuteAccredit("0100001", url, "SITE", "1", 3000, SSIC_PUB, SITE_PRI));
	}

	@Test(timeout = 20000)
	public void givesUpAfterItsTimeoutWhenTheServerNeverAnswers() throws Exception {
		// This socket accepts connections into its backlog but never reads or answers, so only the
		// 500 ms timeout can end each call. The 20 s test limit catches a client that would wait
		// forever.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
			String silentUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/accredit";
			assertEquals(10, new UpdateTellerSiteClient().excuteAccredit("0100001", silentUrl, "SITE", "1", 500, SSIC_PUB, SITE_PRI));
			UpdateTellerSiteClient client = client(silentUrl, "1");
			client.setTimeOut(500);
			assertEquals(10, client.excuteAccredit());
		}
	}
}
