/*
 * Builds and checks signed login tokens. A generate method joins a user's fields into a
 * colon-separated string of labelled values. It stores the Base64 form of that string as the auth
 * value and a SecurityTool signature over it as the sign value, then builds query strings from the
 * pair. The isvalidate methods reverse this for a pair passed to the string constructor: they
 * reject missing values, Base64-decode the auth value, verify the signature over the decoded text,
 * check the embedded timestamp against its interval, and rebuild the user objects from the
 * labelled tokens. The SSICUser constructor feeds generate(PublicKey, PrivateKey) and
 * generateForIDesk, the SSICUserInfo constructor feeds generate(PrivateKey) and generateUtf8, and
 * the Utf8 methods pair with each other on UTF-8 bytes.
 */
package com.icbc.ssic.base;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds one token pair in mutable fields; each generate or isvalidate call overwrites them, so one
 * instance carries one token at a time.
 */
public class Credentials {

	/**
	 * Same as the three-argument form with fromCookie false, so both values are stored without URL
	 * decoding.
	 */
	public Credentials(String ssiAuth, String ssiSign) {
		this(ssiAuth, ssiSign, false);
	}

	public Credentials(String ssiAuth, String ssiSign, boolean fromCookie) {
		this.fromCookie = fromCookie;
		// Null, empty or the literal text "null" in either value leaves both fields null, which
		// makes every isvalidate method return false at its first check.
		if (ssiAuth == null || ssiSign == null || ssiAuth.equals("")
				|| ssiSign.equals("") || ssiAuth.equals("null")
				|| ssiSign.equals("null")) {
			setSSIAuth(null);
			setSSISign(null);
		} else {
			// Raw values are stored first so that, if URL decoding below throws, the fields still
			// hold the undecoded input rather than null.
			setSSIAuth(ssiAuth);
			setSSISign(ssiSign);
			if (fromCookie) {
				try {
					// URL decoding turns sequences such as %2B back into '+', undoing the encoding
					// that getAuthStringURL applies to Base64 text.
					setSSIAuth(URLDecoder.decode(ssiAuth));
					setSSISign(URLDecoder.decode(ssiSign));
				} catch (Exception ex) {
					System.out
							.println("->Credentials:Credentials()-->解析ssiAuth、ssiSign信息异常！"
									+ ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Used before generate(PrivateKey) or generateUtf8, which read every field from userinfo; user
	 * stays null here.
	 */
	public Credentials(SSICUserInfo userinfo, String TSInterval) {
		this.userinfo = userinfo;
		this.TSInterval = TSInterval;
	}

	public String getSSIAuth() {
		return ssiAuth;
	}

	public String getSSISign() {
		return ssiSign;
	}

	private void setSSIAuth(String ssiAuth) {
		this.ssiAuth = ssiAuth;
	}

	private void setSSISign(String ssiSign) {
		this.ssiSign = ssiSign;
	}

	public String getSSOAuth() {
		return ssoAuth;
	}

	public String getSSOSign() {
		return ssoSign;
	}

	private void setSSOAuth(String ssoAuth) {
		this.ssoAuth = ssoAuth;
	}

	private void setSSOSign(String ssoSign) {
		this.ssoSign = ssoSign;
	}

	/**
	 * Used before generate(PublicKey, PrivateKey) or generateForIDesk, which read from user;
	 * userinfo stays null, so calling the userinfo-based generate methods on this instance would
	 * throw a NullPointerException.
	 */
	public Credentials(SSICUser user, String TSInterval) {
		this.user = user;
		this.TSInterval = TSInterval;
	}

	public void generate(PublicKey pubKey, PrivateKey privKey)
			throws PKIException {
		// Labels are glued to values with no separator, e.g. UserName plus "u01" gives
		// "UserNameu01"; validators strip each label by its length (8 for UserName, 6 for AuthTS,
		// 10 for TSInterval). AuthTS is the current time in milliseconds, compared later with
		// TSInterval in the same unit. These seven ':'-separated parts are what the tokennum == 7
		// branch expects, so no value may contain ':'.
		String source = (new StringBuilder())
				.append("UserName").append(user.getUserName())
				.append(":AuthTS").append(System.currentTimeMillis())
				.append(":TSInterval").append(TSInterval).append(":UserArea")
				.append(user.getUserArea()).append(":BranchId")
				.append(user.getBranchId()).append(":EmployeeNo")
				.append(user.getEmployeeNo()).append(":Version")
				.append(user.getVersion()).toString();
		try {
			byte bs[] = source.getBytes();
			BASE64Encoder encoder = new BASE64Encoder();
			// The signature below covers the plain source string, not this Base64 text; trim
			// strips whitespace the encoder leaves around its output.
			setSSIAuth(encoder.encodeBuffer(bs).trim());
		} catch (Exception ex) {
			System.out
					.println("->Credentials:generate(pubKey,privKey)-->产生当前用户的认证信息异常！"
							+ ex.getMessage());
			ex.printStackTrace();
			throw new PKIException(ex.toString());
		}
		// Signing runs outside the try block, so anything it throws reaches the caller without the
		// logging above.
		setSSISign(SecurityTool.sign(privKey, source));
		// authString is the raw pair; authStringURL URL-encodes both values, so Base64 characters
		// '+', '/' and '=' become %2B, %2F and %3D and survive a query string or cookie.
		setAuthString("SSIAuth=" + getSSIAuth() + "&SSISign=" + getSSISign());
		setAuthStringURL("SSIAuth=" + URLEncoder.encode(getSSIAuth())
				+ "&SSISign=" + URLEncoder.encode(getSSISign()));
	}

	public void generateForIDesk(PublicKey pubKey, PrivateKey privKey)
			throws PKIException {
		// The pattern yyyy-MM-dd-HH-mm-ss uses hyphens, so the timestamp adds no ':' to the
		// colon-separated source.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		Date nowDate = calendar.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss");
		String now = formatter.format(nowDate);
		// Unlike generate, labels carry '=' and the From and To values are fixed; the result goes
		// to the sso fields and the newauthString pair, leaving ssiAuth and authString untouched.
		String source = (new StringBuilder()).append("From=0100").append(":To=")
				.append("0001").append(":AuthTS=").append(now)
				.append(":UserArea=").append(user.getUserArea())
				.append(":Tellerno=").append(user.getMainframeTellerno())
				.append(":UserName=").append(user.getUserName())
				.append(":BranchId=").append(user.getBranchId()).toString();
		try {
			byte bs[] = source.getBytes();
			BASE64Encoder encoder = new BASE64Encoder();
			setSSOAuth(encoder.encodeBuffer(bs).trim());
		} catch (Exception ex) {
			System.out
					.println("->Credentials:generateForIDesk(pubKey,privKey)-->产生当前用户的认证信息异常！"
							+ ex.getMessage());
			ex.printStackTrace();
			throw new PKIException(ex.toString());
		}
		setSSOSign(SecurityTool.sign(privKey, source));
		setNewAuthString("SSOAuth=" + getSSOAuth() + "&SSOSign=" + getSSOSign());
		setNewAuthStringURL("SSOAuth=" + URLEncoder.encode(getSSOAuth())
				+ "&SSOSign=" + URLEncoder.encode(getSSOSign()));
	}

	public String getAuthString() {
		return authString;
	}

	/**
	 * Empty until one of the three generate methods runs; this is the form to place in a URL or
	 * cookie.
	 */
	public String getAuthStringURL() {
		return authStringURL;
	}

	public String getNewAuthString() {
		return newauthString;
	}

	public String getNewAuthStringURL() {
		return newauthStringURL;
	}

	private void setNewAuthString(String authString) {
		newauthString = authString;
	}

	private void setNewAuthStringURL(String authStringURL) {
		newauthStringURL = authStringURL;
	}

	public SSICUser getSSICUser() {
		return user;
	}

	/**
	 * Returns false rather than throwing for missing, undecodable, badly signed, expired or
	 * malformed tokens; on true, user holds the identity parsed from the token.
	 */
	public boolean isvalidate(PublicKey pubKey, PrivateKey privKey)
			throws PKIException {
		if (getSSIAuth() == null || getSSISign() == null) {
			System.out
					.println("->Credentials:isvalidate(pubKey,privKey)-->签名信息为空！");
			return false;
		}
		String tmp = "";
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte bs[] = decoder.decodeBuffer(getSSIAuth());
			// new String(bs) uses the platform default charset, matching the default-charset
			// getBytes() in generate.
			tmp = new String(bs);
		} catch (Exception ex) {
			System.out
					.println("->Credentials:isvalidate(pubKey,privKey)-->Base64解码签名信息异常，异常信息为："
							+ ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		// From here on getSSIAuth returns the decoded plain text, which is both the verified
		// message and the tokenizer's input.
		setSSIAuth(tmp);
		if (!SecurityTool.verify(pubKey, tmp, getSSISign())) {
			System.out.println("->Credentials:isvalidate(pubKey,privKey)-->密钥验签失败！");
			return false;
		}
		System.out
				.println("->Credentials:isvalidate(pubKey,privKey)-->getSSIAuth()："
						+ getSSIAuth());
		// countTokens is read before any nextToken call, so it reflects the whole token count that
		// selects a branch below.
		StringTokenizer st = new StringTokenizer(getSSIAuth(), ":");
		int tokennum = st.countTokens();
		try {
			// The username token keeps its UserName prefix until the branches strip 8 chars; too
			// few tokens or a value shorter than its label throws, and the final catch turns that
			// into false.
			String username = st.nextToken();
			String authTS = st.nextToken().substring(6);
			String tsInterval = st.nextToken().substring(10);
			long authTime;
			try {
				authTime = Long.parseLong(authTS);
			} catch (Exception e) {
				System.out
						.println("->Credentials:isvalidate(pubKey,privKey)-->类型转换1异常，异常信息为："
								+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			long interval;
			try {
				interval = Long.parseLong(tsInterval);
			} catch (Exception e) {
				System.out
						.println("->Credentials:isvalidate(pubKey,privKey)-->类型转换2异常，异常信息为："
								+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			// Example with TSInterval 30000: signed at 1,000,000 ms, a check at 1,020,000 gives
			// 990,000, not past authTime, so it passes; at 1,031,000 it gives 1,001,000 and fails.
			long now = System.currentTimeMillis();
			// expired once the signed timestamp plus its interval lies in the past
			if (now - interval > authTime) {
				System.out
						.println("->Credentials:isvalidate(pubKey,privKey)-->客户端和服务器验签超时！");
				return false;
			}
			// Seven tokens match generate's layout, area through Version; six yields area and
			// branch only; any other count keeps just the user name.
			if (tokennum == 6) {
				String userarea = st.nextToken().substring(8);
				String branchid = st.nextToken().substring(8);
				user = new SSICUser(username.substring(8), userarea, branchid);
			} else if (tokennum == 7) {
				String userarea = st.nextToken().substring(8);
				String branchid = st.nextToken().substring(8);
				String employeeno = st.nextToken().substring(10);
				String version = st.nextToken().substring(7);
				user = new SSICUser(username.substring(8), userarea, branchid, employeeno, version);
			} else {
				user = new SSICUser(username.substring(8));
			}
			return true;
		} catch (Exception ex) {
			System.out.println("->Credentials:isvalidate(pubKey,privKey)-->客户端和服务器验签是否超时异常，异常信息为："
					+ ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Same steps as the two-key form, but expiry is checked only when type is "0"; a null type
	 * throws inside the try and ends as false.
	 */
	public boolean isvalidate(PublicKey pubKey, PrivateKey privKey, String type)
			throws PKIException {
		if (getSSIAuth() == null || getSSISign() == null) {
			System.out
					.println("->Credentials:isvalidate(pubKey,privKey,style)-->签名信息为空，验签失败！");
			return false;
		}
		String tmp = "";
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte bs[] = decoder.decodeBuffer(getSSIAuth());
			tmp = new String(bs);
		} catch (Exception ex) {
			System.out
					.println("->Credentials:isvalidate(pubKey,privKey,style)-->Base64解码签名信息异常，异常信息为："
							+ ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		// Replaces the Base64 auth with its decoded text, as the other validators do.
		setSSIAuth(tmp);
		if (!SecurityTool.verify(pubKey, tmp, getSSISign())) {
			System.out
					.println("->Credentials:isvalidate(pubKey,privKey,style)-->密钥验签失败！");
			return false;
		}
		StringTokenizer st = new StringTokenizer(getSSIAuth(), ":");
		int tokennum = st.countTokens();
		try {
			String username = st.nextToken();
			String authTS = st.nextToken().substring(6);
			String tsInterval = st.nextToken().substring(10);
			// the timeout is only checked for type "0"
			if (type.equals("0")) {
				long authTime;
				try {
					authTime = Long.parseLong(authTS);
				} catch (NumberFormatException e) {
					System.out
							.println("->Credentials:isvalidate(pubKey,privKey,style)-->类型转换1异常，异常信息为："
									+ e.getMessage());
					e.printStackTrace();
					return false;
				}
				long interval;
				try {
					interval = Long.parseLong(tsInterval);
				} catch (NumberFormatException e) {
					System.out
							.println("->Credentials:isvalidate(pubKey,privKey,style)-->类型转换2异常，异常信息为："
									+ e.getMessage());
					e.printStackTrace();
					return false;
				}
				long now = System.currentTimeMillis();
				if (now - interval > authTime) {
					System.out
							.println("->Credentials:isvalidate(pubKey,privKey,style)-->客户端和服务器验签超时！");
					return false;
				}
			}
			// Token-count branches and label offsets are the same as in isvalidate(PublicKey,
			// PrivateKey).
			if (tokennum == 6) {
				String userarea = st.nextToken().substring(8);
				String branchid = st.nextToken().substring(8);
				user = new SSICUser(username.substring(8), userarea, branchid);
			} else if (tokennum == 7) {
				String userarea = st.nextToken().substring(8);
				String branchid = st.nextToken().substring(8);
				String employeeno = st.nextToken().substring(10);
				String version = st.nextToken().substring(7);
				user = new SSICUser(username.substring(8), userarea, branchid, employeeno, version);
			} else {
				user = new SSICUser(username.substring(8));
			}
			return true;
		} catch (Exception ex) {
			System.out
					.println("->Credentials:isvalidate(pubKey,privKey,style)-->客户端和服务器验签是否超时异常，异常信息为："
							+ ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	private void setAuthString(String authString) {
		this.authString = authString;
	}

	private void setAuthStringURL(String authString) {
		authStringURL = authString;
	}

	/**
	 * Signs the seventeen-field layout that splitUserInfo parses, with Version fixed at 1.0; each
	 * label must stay in step with the substring offset used there, e.g. ":empcardno" with 9.
	 */
	public void generate(PrivateKey privKey) throws PKIException {
		String source = (new StringBuilder())
				.append("UserName").append(userinfo.getUsername())
				.append(":AuthTS").append(System.currentTimeMillis())
				.append(":TSInterval").append(TSInterval).append(":Version")
				.append("1.0").append(":name")
				.append(userinfo.getName()).append(":gender")
				.append(userinfo.getGender()).append(":birthday")
				.append(userinfo.getBirthday()).append(":empcardno")
				.append(userinfo.getEmpcardno()).append(":department")
				.append(userinfo.getDepartment()).append(":id")
				.append(userinfo.getID()).append(":idtype")
				.append(userinfo.getIDType()).append(":alias")
				.append(userinfo.getAlias()).append(":area")
				.append(userinfo.getArea()).append(":branchId")
				.append(userinfo.getBranchId()).append(":employeeNo")
				.append(userinfo.getEmployeeNo()).append(":fullName")
				.append(userinfo.getFullName()).append(":ad")
				.append(userinfo.getAd()).toString();
		try {
			// getBytes uses the platform default charset while generateUtf8 forces UTF-8; the
			// matching validator must decode with the same charset, or non-ASCII values may decode
			// to different text and fail verification.
			byte bs[] = source.getBytes();
			BASE64Encoder encoder = new BASE64Encoder();
			setSSIAuth(encoder.encodeBuffer(bs).trim());
		} catch (Exception ex) {
			System.out.println("->Credentials:generate(privKey)-->产生当前柜员的认证信息异常！"
					+ ex.getMessage());
			throw new PKIException(ex.toString());
		}
		setSSISign(SecurityTool.sign(privKey, source));
		setAuthString("SSIAuth=" + getSSIAuth() + "&SSISign=" + getSSISign());
		setAuthStringURL("SSIAuth=" + URLEncoder.encode(getSSIAuth())
				+ "&SSISign=" + URLEncoder.encode(getSSISign()));
	}

	public SSICUserInfo getSSICUserInfo() {
		return userinfo;
	}

	/**
	 * Splits a token in the seventeen-field layout and strips each label by its length, e.g.
	 * "area" via substring(4); values go into the vector in layout order, index 0 being the bare
	 * user name. A missing token or a value shorter than its label is caught and yields null, and
	 * tokens past the seventeenth are ignored.
	 */
	private Vector<String> splitUserInfo(String userInfo, String delimiter) {
		try {
			Vector<String> v = new Vector<String>();
			StringTokenizer st = new StringTokenizer(userInfo, delimiter);
			String username = st.nextToken().substring(8);
			String authTS = st.nextToken().substring(6);
			String tsInterval = st.nextToken().substring(10);
			String version = st.nextToken().substring(7);
			String name = st.nextToken().substring(4);
			String gender = st.nextToken().substring(6);
			String birthday = st.nextToken().substring(8);
			String empcardno = st.nextToken().substring(9);
			String department = st.nextToken().substring(10);
			String id = st.nextToken().substring(2);
			String idtype = st.nextToken().substring(6);
			String alias = st.nextToken().substring(5);
			String area = st.nextToken().substring(4);
			String branchId = st.nextToken().substring(8);
			String employeeNo = st.nextToken().substring(10);
			String fullName = st.nextToken().substring(8);
			String ad = st.nextToken().substring(2);
			v.add(0, username);
			v.add(1, authTS);
			v.add(2, tsInterval);
			v.add(3, version);
			v.add(4, name);
			v.add(5, gender);
			v.add(6, birthday);
			v.add(7, empcardno);
			v.add(8, department);
			v.add(9, id);
			v.add(10, idtype);
			v.add(11, alias);
			v.add(12, area);
			v.add(13, branchId);
			v.add(14, employeeNo);
			v.add(15, fullName);
			v.add(16, ad);
			return v;
		} catch (Exception ex) {
			System.out.println("->Credentials:splitUserInfo(userInfo,delimiter)-->字符串解析异常，异常信息为："
					+ ex.getMessage());
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Validates the seventeen-field token from generate(PrivateKey); on success both user and
	 * userinfo are rebuilt from it.
	 */
	public boolean isvalidate(PublicKey pubKey) throws PKIException {
		String tmp = null;
		if (getSSIAuth() == null || getSSISign() == null) {
			System.out.println("->Credentials:isvalidate(pubKey)-->签名信息为空！");
			return false;
		}
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte bs[] = decoder.decodeBuffer(getSSIAuth());
			tmp = new String(bs);
		} catch (Exception ex) {
			System.out.println("->Credentials:isvalidate(pubKey)-->Base64解码签名信息异常，异常信息为："
					+ ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		setSSIAuth(tmp);
		if (!SecurityTool.verify(pubKey, tmp, getSSISign())) {
			System.out.println("->Credentials:isvalidate(pubKey)-->密钥验签失败！");
			return false;
		}
		try {
			// A null from splitUserInfo makes v.get(0) throw a NullPointerException, which the
			// outer catch turns into false.
			Vector<String> v = splitUserInfo(tmp, ":");
			String username = v.get(0);
			String authTS = v.get(1);
			String tsInterval = v.get(2);
			String version = v.get(3);
			String name = v.get(4);
			String gender = v.get(5);
			String birthday = v.get(6);
			String empcardno = v.get(7);
			String department = v.get(8);
			String id = v.get(9);
			String idtype = v.get(10);
			String alias = v.get(11);
			String area = v.get(12);
			String branchId = v.get(13);
			String employeeNo = v.get(14);
			String fullName = v.get(15);
			String ad = v.get(16);
			long authTime;
			try {
				authTime = Long.parseLong(authTS);
			} catch (NumberFormatException e) {
				System.out
						.println("->Credentials:isvalidate(pubKey)-->类型转换1异常，异常信息为："
								+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			long interval;
			try {
				interval = Long.parseLong(tsInterval);
			} catch (NumberFormatException e) {
				System.out
						.println("->Credentials:isvalidate(pubKey)-->类型转换2异常，异常信息为："
								+ e.getMessage());
				return false;
			}
			long now = System.currentTimeMillis();
			if (now - interval > authTime) {
				System.out
						.println("->Credentials:isvalidate(pubKey)-->客户端和服务器验签超时！");
				return false;
			}
			// username is already stripped of its label here, unlike the two-key validators that
			// call substring(8) themselves.
			user = new SSICUser(username, area, branchId, employeeNo, version);
			userinfo = new SSICUserInfo(username, name, gender, birthday,
					empcardno, department, id, idtype, alias, area, branchId,
					employeeNo, fullName, ad);
			return true;
		} catch (Exception ex) {
			System.out.println("->Credentials:isvalidate(pubKey)-->客户端和服务器验签是否超时异常，异常信息为："
					+ ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * UTF-8 counterpart of isvalidate(PublicKey, PrivateKey): decoded bytes become text as UTF-8
	 * and verifyUtf8 checks the signature, then token counting, expiry and user rebuilding use the
	 * same offsets.
	 */
	public boolean isvalidateUtf8(PublicKey pubKey, PrivateKey privKey)
			throws PKIException {
		if (getSSIAuth() == null || getSSISign() == null) {
			System.out
					.println("->Credentials:isvalidateUtf8(pubKey,privKey)-->签名信息为空！");
			return false;
		}
		String tmp = "";
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte bs[] = decoder.decodeBuffer(getSSIAuth());
			tmp = new String(bs, "UTF-8");
		} catch (Exception ex) {
			System.out
					.println("->Credentials:isvalidateUtf8(pubKey,privKey)-->Base64解码签名信息异常，异常信息为："
							+ ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		setSSIAuth(tmp);
		if (!SecurityTool.verifyUtf8(pubKey, tmp, getSSISign())) {
			System.out
					.println("->Credentials:isvalidateUtf8(pubKey,privKey)-->密钥验签失败！");
			return false;
		}
		StringTokenizer st = new StringTokenizer(getSSIAuth(), ":");
		int tokennum = st.countTokens();
		try {
			String username = st.nextToken();
			String authTS = st.nextToken().substring(6);
			String tsInterval = st.nextToken().substring(10);
			long authTime;
			try {
				authTime = Long.parseLong(authTS);
			} catch (NumberFormatException e) {
				System.out
						.println("->Credentials:isvalidateUtf8(pubKey,privKey)-->类型转换1异常，异常信息为："
								+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			long interval;
			try {
				interval = Long.parseLong(tsInterval);
			} catch (NumberFormatException e) {
				System.out
						.println("->Credentials:isvalidateUtf8(pubKey,privKey)-->类型转换2异常，异常信息为："
								+ e.getMessage());
				e.printStackTrace();
				return false;
			}
			long now = System.currentTimeMillis();
			if (now - interval > authTime) {
				System.out
						.println("->Credentials:isvalidateUtf8(pubKey,privKey)-->客户端和服务器验签超时！");
				return false;
			}
			if (tokennum == 6) {
				String userarea = st.nextToken().substring(8);
				String branchid = st.nextToken().substring(8);
				user = new SSICUser(username.substring(8), userarea, branchid);
			} else if (tokennum == 7) {
				String userarea = st.nextToken().substring(8);
				String branchid = st.nextToken().substring(8);
				String employeeno = st.nextToken().substring(10);
				String version = st.nextToken().substring(7);
				user = new SSICUser(username.substring(8), userarea, branchid, employeeno, version);
			} else {
				user = new SSICUser(username.substring(8));
			}
			return true;
		} catch (Exception ex) {
			System.out
					.println("->Credentials:isvalidateUtf8(pubKey,privKey)-->客户端和服务器验签是否超时异常，异常信息为："
							+ ex.getMessage());
		}
		return false;
	}

	/**
	 * Same seventeen-field layout as generate(PrivateKey), but both the Base64 bytes and signUtf8
	 * work on UTF-8, so isvalidateUtf8(PublicKey) is the matching check.
	 */
	public void generateUtf8(PrivateKey privKey) throws PKIException {
		String source = (new StringBuilder())
				.append("UserName").append(userinfo.getUsername())
				.append(":AuthTS").append(System.currentTimeMillis())
				.append(":TSInterval").append(TSInterval).append(":Version")
				.append("1.0").append(":name")
				.append(userinfo.getName()).append(":gender")
				.append(userinfo.getGender()).append(":birthday")
				.append(userinfo.getBirthday()).append(":empcardno")
				.append(userinfo.getEmpcardno()).append(":department")
				.append(userinfo.getDepartment()).append(":id")
				.append(userinfo.getID()).append(":idtype")
				.append(userinfo.getIDType()).append(":alias")
				.append(userinfo.getAlias()).append(":area")
				.append(userinfo.getArea()).append(":branchId")
				.append(userinfo.getBranchId()).append(":employeeNo")
				.append(userinfo.getEmployeeNo()).append(":fullName")
				.append(userinfo.getFullName()).append(":ad")
				.append(userinfo.getAd()).toString();
		try {
			byte bs[] = source.getBytes("UTF-8");
			BASE64Encoder encoder = new BASE64Encoder();
			setSSIAuth(encoder.encodeBuffer(bs).trim());
		} catch (Exception ex) {
			System.out.println("->Credentials:generateUtf8(privKey)-->产生当前柜员的认证信息异常！"
					+ ex.getMessage());
			throw new PKIException(ex.toString());
		}
		setSSISign(SecurityTool.signUtf8(privKey, source));
		setAuthString("SSIAuth=" + getSSIAuth() + "&SSISign=" + getSSISign());
		setAuthStringURL("SSIAuth=" + URLEncoder.encode(getSSIAuth())
				+ "&SSISign=" + URLEncoder.encode(getSSISign()));
	}

	/**
	 * UTF-8 counterpart of isvalidate(PublicKey), rebuilding user and userinfo from
	 * splitUserInfo's vector.
	 */
	public boolean isvalidateUtf8(PublicKey pubKey) throws PKIException {
		String tmp = null;
		if (getSSIAuth() == null || getSSISign() == null) {
			System.out
					.println("->Credentials:isvalidateUtf8(pubKey)-->签名信息为空！");
			return false;
		}
		try {
			BASE64Decoder decoder = new BASE64Decoder();
			byte bs[] = decoder.decodeBuffer(getSSIAuth());
			tmp = new String(bs, "UTF-8");
		} catch (Exception ex) {
			System.out
					.println("->Credentials:isvalidateUtf8(pubKey)-->Base64解码签名信息异常，异常信息为："
							+ ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		setSSIAuth(tmp);
		if (!SecurityTool.verifyUtf8(pubKey, tmp, getSSISign())) {
			System.out.println("->Credentials:isvalidateUtf8(pubKey)-->密钥验签失败！");
			return false;
		}
		try {
			Vector<String> v = splitUserInfo(tmp, ":");
			String username = v.get(0);
			String authTS = v.get(1);
			String tsInterval = v.get(2);
			String version = v.get(3);
			String name = v.get(4);
			String gender = v.get(5);
			String birthday = v.get(6);
			String empcardno = v.get(7);
			String department = v.get(8);
			String id = v.get(9);
			String idtype = v.get(10);
			String alias = v.get(11);
			String area = v.get(12);
			String branchId = v.get(13);
			String employeeNo = v.get(14);
			String fullName = v.get(15);
			String ad = v.get(16);
			long authTime;
			try {
				authTime = Long.parseLong(authTS);
			} catch (NumberFormatException e) {
				System.out
						.println("->Credentials:isvalidateUtf8(pubKey)-->类型转换1异常，异常信息为："
								+ e.getMessage());
				return false;
			}
			long interval;
			try {
				interval = Long.parseLong(tsInterval);
			} catch (NumberFormatException e) {
				System.out
						.println("->Credentials:isvalidateUtf8(pubKey)-->类型转换2异常，异常信息为："
								+ e.getMessage());
				return false;
			}
			long now = System.currentTimeMillis();
			if (now - interval > authTime) {
				System.out
						.println("->Credentials:isvalidateUtf8(pubKey)-->客户端和服务器验签超时！");
				return false;
			}
			user = new SSICUser(username, area, branchId, employeeNo, version);
			userinfo = new SSICUserInfo(username, name, gender, birthday,
					empcardno, department, id, idtype, alias, area, branchId,
					employeeNo, fullName, ad);
			return true;
		} catch (Exception ex) {
			System.out.println("->Credentials:isvalidateUtf8(pubKey)-->客户端和服务器验签是否超时异常，异常信息为："
					+ ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Raw auth query string; empty until generate(PublicKey, PrivateKey), generate(PrivateKey) or
	 * generateUtf8 sets it.
	 */
	private String authString = "";

	private String authStringURL = "";

	/**
	 * Set by the SSICUser constructor or replaced by any successful validator.
	 */
	private SSICUser user = null;

	/**
	 * Holds Base64 text after a constructor or generate call, but decoded plain text once a
	 * validator has passed its decode step.
	 */
	private String ssiAuth = null;

	private String ssiSign = null;

	private String authTS = null;

	/**
	 * Window in milliseconds written into signed tokens; the default 30000 is 30 seconds and is
	 * overwritten by both generating constructors, while validators read the interval from the
	 * token, not from this field.
	 */
	private String TSInterval = "30000";

	private boolean fromCookie = false;

	/**
	 * Query-string pair set only by generateForIDesk from the sso fields.
	 */
	private String newauthString = "";

	private String newauthStringURL = "";

	private SSICUserInfo userinfo = null;

	/**
	 * Base64 auth and signature from generateForIDesk, kept apart from ssiAuth and ssiSign.
	 */
	private String ssoAuth = null;

	private String ssoSign = null;
}
