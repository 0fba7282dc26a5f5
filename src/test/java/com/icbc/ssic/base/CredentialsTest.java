/*
 * Checks that Credentials carries a teller through signing, through the query string a site
 * receives, and through verification. It also checks that verification refuses credentials that
 * are too old, altered or empty. Credentials come either from generate and its variants or,
 * through signed(), from a hand-written source string whose timestamp and interval the test sets
 * directly. Fixtures supplies the keys and received(), which parses the URL form as a servlet
 * would.
 */
package com.icbc.ssic.base;

import static com.icbc.ssic.base.Fixtures.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CredentialsTest {

	/**
	 * Lists the fourteen getters in constructor order, so that assertEquals on two such lists
	 * compares every field, whatever SSICUserInfo's own equals does.
	 */
	private static List<String> fields(SSICUserInfo u) {
		return Arrays.asList(u.getUsername(), u.getName(), u.getGender(), u.getBirthday(), u.getEmpcardno(),
				u.getDepartment(), u.getID(), u.getIDType(), u.getAlias(), u.getArea(), u.getBranchId(),
				u.getEmployeeNo(), u.getFullName(), u.getAd());
	}

	/** Credentials signed by SSIC over a source made by hand. */
	private static Credentials signed(String source) throws Exception {
		// Bypassing generate lets a test choose AuthTS and TSInterval itself. In the source, each
		// value follows its key directly and fields are separated by colons.
		return new Credentials(Base64.getEncoder().encodeToString(source.getBytes()), SecurityTool.sign(SSIC_PRI, source));
	}

	@Test
	public void tellerCredentialsAreValidatedAsASiteReceivesThem() throws Exception {
		Credentials sent = new Credentials(teller(), "60000");
		sent.generate(SSIC_PUB, SSIC_PRI);
		assertEquals("SSIAuth=" + sent.getSSIAuth() + "&SSISign=" + sent.getSSISign(), sent.getAuthString());

		Credentials got = received(sent.getAuthStringURL());
		assertTrue(got.isvalidate(SSIC_PUB, SITE_PRI));
		SSICUser user = got.getSSICUser();
		assertEquals(Arrays.asList("0100001", "0200", "0200001", "100001", "1.0"),
				Arrays.asList(user.getUserName(), user.getUserArea(), user.getBranchId(), user.getEmployeeNo(), user.getVersion()));
		assertTrue(received(sent.getAuthStringURL()).isvalidate(SSIC_PUB, SITE_PRI, "0"));
		assertTrue(received(sent.getAuthStringURL()).isvalidateUtf8(SSIC_PUB, SITE_PRI));

		sent.generateForIDesk(SSIC_PUB, SSIC_PRI);
		assertEquals("SSOAuth=" + sent.getSSOAuth() + "&SSOSign=" + sent.getSSOSign(), sent.getNewAuthString());
		Map<String, String> sso = query(sent.getNewAuthStringURL());
		// The MIME decoder ignores line separators, so it reads the Base64 whether or not the
		// encoder wrapped it.
		String source = new String(Base64.getMimeDecoder().decode(sso.get("SSOAuth")));
		// The timestamp changes on every run, so only its length and characters are checked. Every
		// other field must appear in exactly this order and key=value form.
		assertTrue(source, source.matches("From=0100:To=0001:AuthTS=[-0-9]{19}:UserArea=0200:Tellerno=M0001:UserName=0100001:BranchId=0200001"));
		assertTrue(SecurityTool.verify(SSIC_PUB, source, sso.get("SSOSign")));
	}

	@Test
	public void tellerInfoCredentialsCarryEveryField() throws Exception {
		Credentials sent = new Credentials(tellerInfo(), "60000");
		sent.generateUtf8(SSIC_PRI);
		Credentials got = received(sent.getAuthStringURL());
		assertTrue(got.isvalidateUtf8(SSIC_PUB));
		assertEquals(fields(tellerInfo()), fields(got.getSSICUserInfo()));
		assertEquals("0100002", got.getSSICUser().getUserName());
		assertEquals("0200002", got.getSSICUser().getBranchId());

		SSICUserInfo ascii = new SSICUserInfo("0100003", "Wang Wu", "M", "1990-12-01", "E0100003", "Operations",
				"440101199012010033", "1", "wangwu", "0300", "0300001", "100003", "Wang Wu", "wangwu");
		sent = new Credentials(ascii, "60000");
		sent.generate(SSIC_PRI);
		got = received(sent.getAuthStringURL());
		assertTrue(got.isvalidate(SSIC_PUB));
		assertEquals(fields(ascii), fields(got.getSSICUserInfo()));
	}

	@Test
	public void expiredCredentialsAreRefusedButTypeOneIsNotTimed() throws Exception {
		// Worked case: AuthTS is 120000 ms old against a 60000 ms interval, so every timed check
		// refuses it. Type "1" skips the age check and accepts it. Raising the interval to 600000
		// ms, ten minutes, lets the same age pass.
		String twoMinutesAgo = ":AuthTS" + (System.currentTimeMillis() - 120000) + ":TSInterval60000";
		String teller = "UserName0100001" + twoMinutesAgo + ":UserArea0200:BranchId0200001:EmployeeNo100001:Version1.0";
		assertFalse(signed(teller).isvalidate(SSIC_PUB, SITE_PRI));
		assertFalse(signed(teller).isvalidate(SSIC_PUB, SITE_PRI, "0"));
		assertFalse(signed(teller).isvalidateUtf8(SSIC_PUB, SITE_PRI));
		Credentials cookie = signed(teller);
		assertTrue(cookie.isvalidate(SSIC_PUB, SITE_PRI, "1"));
		assertEquals("0100001", cookie.getSSICUser().getUserName());

		String info = "UserName0100003" + twoMinutesAgo + ":Version1.0:nameWang Wu:genderM:birthday1990-12-01"
				+ ":empcardnoE0100003:departmentOps:id4401:idtype1:aliaswangwu:area0300:branchId0300001"
				+ ":employeeNo100003:fullNameWang Wu:adwangwu";
		assertFalse(signed(info).isvalidate(SSIC_PUB));
		assertFalse(signed(info).isvalidateUtf8(SSIC_PUB));
		assertTrue(signed(info.replace(":TSInterval60000", ":TSInterval600000")).isvalidate(SSIC_PUB));
	}

	@Test
	public void tamperedOrMissingCredentialsAreRefused() throws Exception {
		Credentials sent = new Credentials(teller(), "60000");
		sent.generate(SSIC_PUB, SSIC_PRI);
		String source = new String(Base64.getMimeDecoder().decode(sent.getSSIAuth()));
		// The user name gets one different digit while the old signature is kept, so verification
		// must fail.
		String forged = Base64.getEncoder().encodeToString(source.replace("UserName0100001", "UserName0100009").getBytes());
		assertFalse(new Credentials(forged, sent.getSSISign()).isvalidate(SSIC_PUB, SITE_PRI));
		assertFalse(received(sent.getAuthStringURL()).isvalidate(SITE_PUB, SITE_PRI));

		// The literal string "null" in both fields, and an empty SSIAuth, must both give false
		// rather than throw.
		assertFalse(new Credentials("null", "null").isvalidate(SSIC_PUB, SITE_PRI));
		assertFalse(new Credentials("", sent.getSSISign()).isvalidateUtf8(SSIC_PUB));
	}
}
