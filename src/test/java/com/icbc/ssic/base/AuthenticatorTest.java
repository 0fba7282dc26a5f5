/*
 * Exercises a site's two sign-on filters with real keys from Fixtures and Mockito servlet fakes.
 * ServerSideAuthenticator, built by server(), must accept credentials that SSIC signed and must
 * redirect a visitor who brings none to the uniform logon. ClientSideAuthenticator, built by
 * client(), checks a password digest itself and keeps the sign-in in an ICBCSSI cookie. On a later
 * request it turns that cookie into freshly signed query-string credentials. Each test reads the
 * outcome from the boolean that execute or validate returns, from request attributes, and from the
 * one forward or redirect that Fixtures captures.
 */
package com.icbc.ssic.base;

import static com.icbc.ssic.base.Fixtures.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.*;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class AuthenticatorTest {
	/**
	 * Expected start of the server-side redirect when no credentials arrive. It joins the server
	 * name, the service name and the percent-encoded service URL that server() sets. It stops at
	 * OP= so that each test can append the operation and then the OPMode, STYLE, tellerno and lang
	 * parameters in the order it expects them.
	 */
	private static final String UNIFORMLOGON = "http://ssic:8081/servlet/com.icbc.ssic.base.Uniformlogon"
			+ "?SERVICENAME=SITE&SERVICEURL=http%3A%2F%2Fsite%2Findex.jsp&VERSION=1.0&OP=";

	private static ServerSideAuthenticator server(String op) {
		ServerSideAuthenticator authenticator = new ServerSideAuthenticator();
		authenticator.setSSIPublicKey(SSIC_PUB);
		authenticator.setPrivateKey(SITE_PRI);
		authenticator.setServerName("ssic:8081");
		authenticator.setServiceName("SITE");
		authenticator.setServiceURL("http://site/index.jsp");
		authenticator.setOperation(op);
		return authenticator;
	}

	/**
	 * Both keys here are the site's own. The tests check what this side issues with SITE_PUB, and
	 * they expect a cookie signed with SSIC's key to be refused.
	 */
	private static ClientSideAuthenticator client(String op) {
		ClientSideAuthenticator authenticator = new ClientSideAuthenticator();
		authenticator.setSitePublicKey(SITE_PUB);
		authenticator.setPrivateKey(SITE_PRI);
		authenticator.setServiceName("SITE");
		authenticator.setServiceURL("http://site/index.jsp");
		authenticator.setSsicLoginURL("/login.jsp");
		authenticator.setOperation(op);
		return authenticator;
	}

	/** An ICBCSSI cookie holding credentials signed with this key. */
	private static Cookie cookie(java.security.PrivateKey key) throws Exception {
		// The interval of 600000000000 ms, about 19 years, keeps the cookie from expiring during
		// the test, so only the key passed in decides whether it verifies.
		Credentials credentials = new Credentials(new SSICUser("0100001"), "600000000000");
		credentials.generate(SITE_PUB, key);
		return new Cookie("ICBCSSI", credentials.getAuthStringURL());
	}

	@Test
	public void serverSideAcceptsValidCredentialsAndSendsTheRestToSignIn() throws Exception {
		Credentials sent = new Credentials(teller(), "60000");
		sent.generate(SSIC_PUB, SSIC_PRI);
		Map<String, String> params = query(sent.getAuthStringURL());
		HttpServletRequest request = request();
		assertTrue(server("signIn").execute(request, mock(HttpServletResponse.class), params.get("SSIAuth"), params.get("SSISign")));
		assertEquals("0100001", ((Credentials) request.getAttribute("ssiCredentials")).getSSICUser().getUserName());

		HttpServletResponse response = mock(HttpServletResponse.class);
		assertFalse(server("signIn").execute(request(), response, null, null));
		verify(response).sendRedirect(UNIFORMLOGON + "signIn&OPMode=0&STYLE=0&lang=");
	}

	@Test
	public void serverSideForwardsBadCredentialsToTheErrorPageAndSignsOutAtSSIC() throws Exception {
		HttpServletRequest request = request();
		// The test expects the first value to decode to the text bad, which carries no valid
		// signature. The authenticator must forward to the logon error page and expose that
		// decoded text as the SSIAuth attribute.
		assertFalse(server("signIn").execute(request, mock(HttpServletResponse.class), "YmFk", "c2lnbg=="));
		assertEquals("/uniform_attestation/logonerror.jsp", forwardedTo(request));
		assertEquals("bad", request.getAttribute("SSIAuth"));

		HttpServletResponse response = mock(HttpServletResponse.class);
		ServerSideAuthenticator signOut = server("signOutSSI");
		signOut.setTellerNo("0100001");
		assertFalse(signOut.execute(request(), response, null, null));
		verify(response).sendRedirect(UNIFORMLOGON + "signOutSSI&OPMode=0&STYLE=0&tellerno=0100001&lang=");
	}

	@Test
	public void clientSideSignsInKeepsTheCookieAndSignsOut() throws Exception {
		HttpServletRequest request = request();
		HttpServletResponse response = mock(HttpServletResponse.class);
		String digest = ClientSideAuthenticator.getMessageDigestBySHA1("pwd");
		// The user name arrives padded with spaces and the digest is SHA-1 of the same password.
		// So validate must trim the name, which later comes back as 0100001, and must accept the
		// matching digest. On success it forwards to ok.jsp and adds the ICBCSSI cookie.
		assertTrue(client("signIn").validate(request, response, " 0100001 ", "pwd", digest, null, "http://site/index.jsp", "signIn", null));
		assertEquals("/uniform_attestation/ok.jsp", forwardedTo(request));
		// substring(22) drops the 22 characters of the service URL and its question mark, which
		// leaves the SSIAuth and SSISign pair that received() parses.
		assertTrue(received(((String) request.getAttribute("SERVICEURL")).substring(22)).isvalidate(SITE_PUB, SITE_PRI));
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		verify(response).addCookie(cookie.capture());
		assertEquals("ICBCSSI", cookie.getValue().getName());

		HttpServletRequest later = request();
		// The session cookie comes first, so the authenticator has to find ICBCSSI by name rather
		// than take the first entry.
		when(later.getCookies()).thenReturn(new Cookie[] { new Cookie("JSESSIONID", "1"), cookie.getValue() });
		HttpServletResponse redirected = mock(HttpServletResponse.class);
		assertFalse(client("signIn").execute(later, redirected, null, null));
		String url = redirectOf(redirected);
		assertTrue(url, url.startsWith("http://site/index.jsp?SSIAuth="));
		Credentials fresh = received(url.substring(22));
		assertTrue(fresh.isvalidate(SITE_PUB, SITE_PRI));
		assertEquals("0100001", fresh.getSSICUser().getUserName());
		ClientSideAuthenticator withQuery = client("signIn");
		withQuery.setServiceURL("http://site/index.jsp?a=1");
		HttpServletResponse kept = mock(HttpServletResponse.class);
		assertFalse(withQuery.execute(later, kept, null, null));
		String keptURL = redirectOf(kept);
		assertTrue(keptURL, keptURL.startsWith("http://site/index.jsp?a=1&SSIAuth="));

		HttpServletRequest exit = request();
		when(exit.getCookies()).thenReturn(new Cookie[] { cookie.getValue() });
		HttpServletResponse cleared = mock(HttpServletResponse.class);
		assertFalse(client("signOut").execute(exit, cleared, null, null));
		// Sign-out must overwrite the cookie with an empty value and a maximum age of zero, which
		// makes the browser delete it, and must then forward to exitok.jsp.
		verify(cleared).addCookie(argThat(c -> "ICBCSSI".equals(c.getName()) && c.getMaxAge() == 0 && c.getValue().isEmpty()));
		assertEquals("/uniform_attestation/exitok.jsp", forwardedTo(exit));
	}

	@Test
	public void clientSideValidateRefusesAWrongDigestAndSetsNoCookieWhenForced() throws Exception {
		HttpServletRequest request = request();
		HttpServletResponse response = mock(HttpServletResponse.class);
		String wrong = ClientSideAuthenticator.getMessageDigestBySHA1("other");
		assertFalse(client("signIn").validate(request, response, "0100001", "pwd", wrong, null, "http://site/index.jsp", "signIn", null));
		verify(response, never()).addCookie(any());
		verify(request, never()).getRequestDispatcher(anyString());

		HttpServletRequest forced = request();
		HttpServletResponse forcedResponse = mock(HttpServletResponse.class);
		String digest = ClientSideAuthenticator.getMessageDigestBySHA1("pwd");
		// signInForce still forwards to ok.jsp, with the credentials joined to the existing query
		// by an ampersand. It sets no cookie, so a forced sign-in is not remembered.
		assertTrue(client("signInForce").validate(forced, forcedResponse, "0100001", "pwd", digest, null, "http://site/?a=1", "signInForce", null));
		verify(forcedResponse, never()).addCookie(any());
		assertEquals("/uniform_attestation/ok.jsp", forwardedTo(forced));
		assertTrue(((String) forced.getAttribute("SERVICEURL")).startsWith("http://site/?a=1&SSIAuth="));
	}

	@Test
	public void clientSideSendsThoseWithoutAValidCookieToTheLoginPages() throws Exception {
		HttpServletRequest none = request();
		assertFalse(client("signIn").execute(none, mock(HttpServletResponse.class), null, null));
		assertEquals("/login.jsp", forwardedTo(none));
		assertEquals("SITE", none.getAttribute("SERVICENAME"));
		assertEquals("signIn", none.getAttribute("OP"));

		HttpServletRequest forged = request();
		// This cookie is signed with SSIC's private key rather than the site's, so checking it
		// with the site's public key fails and the visitor goes to the login page.
		when(forged.getCookies()).thenReturn(new Cookie[] { cookie(SSIC_PRI) });
		assertFalse(client("signIn").execute(forged, mock(HttpServletResponse.class), null, null));
		assertEquals("/login.jsp", forwardedTo(forged));

		HttpServletRequest force = request();
		when(force.getCookies()).thenReturn(new Cookie[] { cookie(SITE_PRI) });
		ClientSideAuthenticator forceStyle = client("signInForce");
		forceStyle.setStyle("1");
		// Under signInForce, a cookie that verifies is not enough: with style 1 the visitor is
		// sent to the forced sign-in login page.
		assertFalse(forceStyle.execute(force, mock(HttpServletResponse.class), null, null));
		assertEquals("/uniform_attestation/signinforcelogin.jsp", forwardedTo(force));

		HttpServletRequest invalid = request();
		assertFalse(client("signIn").execute(invalid, mock(HttpServletResponse.class), "YmFk", "c2lnbg=="));
		assertEquals("/uniform_attestation/logonerror.jsp", forwardedTo(invalid));
	}
}
