/*
 * Shared test setup: an RSA key pair each for SSIC and for a site, written to files and read back
 * when the class is first used. It also holds helpers that parse query strings and fake servlet
 * requests and responses with Mockito. request() keeps attributes and session attributes in maps,
 * so the code under test reads back what it set. forwardedTo, redirectOf and output then recover
 * the single forward, redirect or response body that the code produced.
 */
package com.icbc.ssic.base;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.mockito.ArgumentCaptor;

/** Keys of SSIC and of a site, made once by SecurityTool.generateKeyPair, and servlet fakes. */
final class Fixtures {
	/**
	 * Resolved against the working directory. SecurityToolTest and TS_ClientTest also read and
	 * write key files in this folder.
	 */
	static final String KEYS = new File("target/test-keys").getAbsolutePath();
	static final PublicKey SSIC_PUB, SITE_PUB;
	static final PrivateKey SSIC_PRI, SITE_PRI;

	static {
		// generateKeyPair runs even when the key files already exist. Because the fields are
		// final, any PKIException is rethrown as ExceptionInInitializerError, and every test that
		// touches Fixtures then fails.
		try {
			new File(KEYS).mkdirs();
			SecurityTool.generateKeyPair("SSIC", "ssicpwd", KEYS);
			SecurityTool.generateKeyPair("SITE", "sitepwd", KEYS);
			SSIC_PUB = SecurityTool.readPublicKey("SSIC", KEYS);
			SSIC_PRI = SecurityTool.readPrivateKey("SSIC", "ssicpwd", KEYS);
			SITE_PUB = SecurityTool.readPublicKey("SITE", KEYS);
			SITE_PRI = SecurityTool.readPrivateKey("SITE", "sitepwd", KEYS);
		} catch (PKIException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static SSICUser teller() {
		return new SSICUser("0100001", "0200", "0200001", "100001", "1.0", "M0001");
	}

	static SSICUserInfo tellerInfo() {
		return new SSICUserInfo("0100002", "李四", "女", "1985-06-30", "E0100002", "信息科技部", "310101198506300022",
				"1", "lisi", "0200", "0200002", "100002", "李四", "icbc\\lisi");
	}

	/** The parameters of a query string, URL-decoded as a servlet container reads them. */
	static Map<String, String> query(String query) throws Exception {
		// Every pair must contain an equals sign, or kv[1] is out of bounds. Only values are
		// decoded, and a repeated name keeps its last value.
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		return params;
	}

	/** Credentials as a site receives them from a query string. */
	static Credentials received(String authStringURL) throws Exception {
		Map<String, String> params = query(authStringURL);
		return new Credentials(params.get("SSIAuth"), params.get("SSISign"));
	}

	/** A request with these parameters, whose attributes and session attributes are kept. */
	static HttpServletRequest request(String... params) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		final Map<String, Object> attributes = new HashMap<String, Object>();
		final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
		// Parameters alternate between name and value, so an odd count runs past the array. Any
		// name not given returns null from the mock.
		for (int i = 0; i < params.length; i += 2)
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
		when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
		HttpSession session = mock(HttpSession.class);
		doAnswer(i -> sessionAttributes.put(i.getArgument(0), i.getArgument(1))).when(session).setAttribute(anyString(), any());
		when(session.getAttribute(anyString())).thenAnswer(i -> sessionAttributes.get(i.getArgument(0)));
		when(request.getSession()).thenReturn(session);
		// A single dispatcher mock serves every path, which is what lets forwardedTo verify
		// forward on the dispatcher of the captured path.
		when(request.getRequestDispatcher(anyString())).thenReturn(mock(RequestDispatcher.class));
		when(request.getProtocol()).thenReturn("HTTP/1.1");
		when(request.getContextPath()).thenReturn("");
		return request;
	}

	/** The page the request was forwarded to. */
	static String forwardedTo(HttpServletRequest request) throws Exception {
		ArgumentCaptor<String> page = ArgumentCaptor.forClass(String.class);
		// A verify without a count demands exactly one getRequestDispatcher call. The lookup on
		// the next line is itself another call on the mock, so call this helper at most once per
		// request.
		verify(request).getRequestDispatcher(page.capture());
		verify(request.getRequestDispatcher(page.getValue())).forward(eq(request), any());
		return page.getValue();
	}

	/** Where the response was redirected to. */
	static String redirectOf(HttpServletResponse response) throws Exception {
		ArgumentCaptor<String> url = ArgumentCaptor.forClass(String.class);
		verify(response).sendRedirect(url.capture());
		return url.getValue();
	}

	/** What the response writes to its output stream. */
	static ByteArrayOutputStream output(HttpServletResponse response) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Set this up before the code under test runs; only bytes written through getOutputStream
		// are captured.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		return bytes;
	}
}
