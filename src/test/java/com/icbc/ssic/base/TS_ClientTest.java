/*
 * Drives the TS_Client servlet through its Login_Mode steps. Step 0 checks the tool password and
 * shows the parameter form. Step 1 checks the form and redirects to SSIC's teller query with
 * credentials signed by the site. Step 2 handles SSIC's callback, which brings a retcode and
 * teller credentials signed by SSIC, and step 3 compares SSIC's keys with the site's. The steps
 * share state through the HTTP session, which after() carries from one faked request to the next,
 * and each page is read back as GBK text and searched for the servlet's fixed messages.
 */
package com.icbc.ssic.base;

import static com.icbc.ssic.base.Fixtures.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class TS_ClientTest {
	private static final String SSIC_QUERY = "http://ssic:8081/servlet/com.icbc.ssic.base.QueryTellerInfoUtf8?";
	private final TS_Client servlet = new TS_Client();

	/**
	 * doGet must declare GBK before it writes, and the bytes are decoded the same way, so the
	 * Chinese messages survive the comparison.
	 */
	private String page(HttpServletRequest request) throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		ByteArrayOutputStream out = output(response);
		servlet.doGet(request, response);
		verify(response).setContentType("text/html; charset=GBK");
		return new String(out.toByteArray(), "GBK");
	}

	/** The parameter form as a site fills it in (Login_Mode=1), with this first line of the private key. */
	private static HttpServletRequest form(String firstLine) {
		return request("Login_Mode", "1", "Teller_No", "0100002", "SSIC_IP", "ssic:8081", "Site_IP", "site:8080",
				"Site_No", "SITE", "Key_Path", KEYS, "Key_Priv", "sitepwd", "Priv_FirstLine", firstLine);
	}

	private static String firstLine() throws Exception {
		// The first line of the saved SITE.pri file, which step 1 compares with the submitted
		// Priv_FirstLine.
		return Files.readAllLines(Paths.get(KEYS, "SITE.pri")).get(0);
	}

	/** A later request of the same session, with these parameters. */
	private HttpServletRequest after(HttpServletRequest earlier, String... params) {
		// The new request gets its own parameters but the earlier request's session mock. So
		// whatever step 1 stored there, such as Key_Path, is visible to the later step.
		HttpServletRequest request = request(params);
		HttpSession session = earlier.getSession();
		when(request.getSession()).thenReturn(session);
		return request;
	}

	/** Login_Mode=1, as the form submits it; returns its request, which holds the session. */
	private HttpServletRequest queried() throws Exception {
		HttpServletRequest request = form(firstLine());
		servlet.doGet(request, mock(HttpServletResponse.class));
		return request;
	}

	/** Login_Mode=2 after Login_Mode=1, with the teller's UTF-8 credentials signed by this key and retcode 0. */
	private String resultPage(PrivateKey signer) throws Exception {
		Credentials sent = new Credentials(tellerInfo(), "60000");
		// With SSIC_PRI the signature matches what step 2 checks; with any other key, step 2 must
		// report a failure.
		sent.generateUtf8(signer);
		Map<String, String> params = query(sent.getAuthStringURL());
		return page(after(queried(), "Login_Mode", "2", "retcode", "0", "SSIAuth", params.get("SSIAuth"), "SSISign", params.get("SSISign")));
	}

	@Test
	public void showsTheParameterFormBehindItsPassword() throws Exception {
		String login = page(request());
		assertTrue(login.contains("统一认证排错工具密码录入"));
		// Before the password is given, the page must not offer the field that asks for the
		// private key's first line.
		assertFalse(login.contains("name=\"Priv_FirstLine\""));
		assertTrue(page(request("Login_Mode", "0", "TS_No", "test", "TS_Pwd", "wrong")).contains("统一认证排错密码错误"));

		String page = page(request("Login_Mode", "0", "TS_No", "test", "TS_Pwd", "<TS_PASSWORD>"));
		assertTrue(page.contains("统一认证排错工具参数录入"));
		assertTrue(page.contains("name=\"Priv_FirstLine\""));
		assertTrue(page.contains("name=\"Login_Mode\" value=\"1\""));
	}

	@Test
	public void sendsSignedCredentialsToSSICsTellerQuery() throws Exception {
		HttpServletRequest request = form(firstLine());
		HttpServletResponse response = mock(HttpServletResponse.class);
		servlet.doGet(request, response);
		String url = redirectOf(response);
		assertTrue(url, url.startsWith(SSIC_QUERY));
		Map<String, String> params = query(url.substring(SSIC_QUERY.length()));
		assertEquals("SITE", params.get("SERVICENAME"));
		assertEquals("0100002", params.get("TELLERNO"));
		// Step 1 builds its callback address from Site_IP and points it at step 2.
		assertEquals("http://site:8080/servlet/com.icbc.ssic.base.TS_Client?Login_Mode=2", params.get("serviceURL"));
		Credentials credentials = new Credentials(params.get("SSIAuth"), params.get("SSISign"));
		// The credentials are signed with the site's private key and must verify with its public
		// key alone.
		assertTrue(credentials.isvalidate(SITE_PUB, null));
		assertEquals("0100002", credentials.getSSICUser().getUserName());
		assertEquals(KEYS, request.getSession().getAttribute("Key_Path"));
	}

	@Test
	public void showsTheTellerThatSSICSigned() throws Exception {
		String page = resultPage(SSIC_PRI);
		assertTrue(page.contains("查询柜员信息成功"));
		assertTrue(page.contains("李四"));
		assertTrue(page.contains("1985-06-30"));
		assertTrue(page.contains("action=\"HTTP://ssic:8081/servlet/com.icbc.ssic.base.TS_Server\""));
		assertTrue(page.contains("name=\"Site_Url\" value=\"HTTP://site:8080/servlet/com.icbc.ssic.base.TS_Client\""));
		assertFalse("the private key's password is in the page", page.contains("sitepwd"));
	}

	@Test
	public void comparesSSICsKeysWithTheSites() throws Exception {
		String page = page(after(queried(), "Login_Mode", "3", "SSIC_Time", "<now>", "SSIC_Pub", SSIC_PUB.toString(), "Site_Pub", "other"));
		// Each verdict follows its label after a CRLF. The SSIC key matches because the same key's
		// toString was sent, while "other" does not.
		assertTrue(page.contains("统一认证公钥：\r\n信息内容一致"));
		assertTrue(page.contains("专业系统公钥：\r\n信息内容不一致"));
		assertTrue(page.contains("&lt;now&gt;"));
		assertFalse("the site's private key is in the page", page.contains(SITE_PRI.getClass().getName()));
	}

	@Test
	public void refusesMissingFieldsAndAPrivateKeyLineThatDiffers() throws Exception {
		assertTrue(page(request("Login_Mode", "1", "Teller_No", "0100002", "Site_IP", "site:8080")).contains("请完整输入排错需要的信息"));
		// A first line that differs from the saved file must stop step 1 with the mismatch
		// message.
		assertTrue(page(form("MIIC-not-the-first-line")).contains("输入的专业系统私钥信息与服务器端保存的专业系统私钥信息不符"));
	}

	@Test
	public void explainsSSICsRetcodeAndRefusesCredentialsItCannotVerify() throws Exception {
		assertTrue(page(after(queried(), "Login_Mode", "2", "retcode", "3")).contains("3:统一认证服务器端没有该客户信息！"));

		// Teller credentials signed with the site's key instead of SSIC's must fail the signature
		// check in step 2.
		assertTrue(resultPage(SITE_PRI).contains("专业系统端执行cred.isvalidate验证签名失败！"));
	}

	@Test
	public void escapesTheAddressesItEchoesFromTheSession() throws Exception {
		HttpServletRequest queried = queried();
		// Quotes and angle brackets placed in the session after step 1 must come back
		// HTML-escaped, both in the text and inside the form action.
		queried.getSession().setAttribute("Site_IP", "site\"><b>");
		queried.getSession().setAttribute("SSIC_IP", "ssic\"><b>");
		String page = page(after(queried, "Login_Mode", "2", "retcode", "1"));
		assertFalse(page.contains("\"><b>"));
		assertTrue(page.contains("action=\"HTTP://ssic&quot;&gt;&lt;b&gt;/servlet/com.icbc.ssic.base.TS_Server\""));
	}

	@Test
	public void sendsACallbackWithoutItsSessionOrRetcodeBackToTheForm() throws Exception {
		// A callback on a fresh session, or one without a retcode, must fall back to the message
		// asking for complete information.
		assertTrue(page(request("Login_Mode", "2", "retcode", "0")).contains("请完整输入排错需要的信息"));
		assertTrue(page(after(queried(), "Login_Mode", "2")).contains("请完整输入排错需要的信息"));
	}
}
