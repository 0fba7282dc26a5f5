/*
 * Runs the client side of a single sign-on exchange for a servlet application. A caller sets keys,
 * service name and URL, pages and an operation through setters, then calls execute with the
 * request, response and a signed auth/sign pair, and execute routes to a sign-in or sign-out path.
 * Sign-in accepts the pair when Credentials verify it against the site public key and private key.
 * Otherwise it forwards to the error page, or uses performValidate to turn a verified SSI cookie
 * into a redirect back to the service URL. validate checks a password digest and writes that
 * cookie, and performExit expires it. execute stores the pair in fields that signIn then reads, so
 * calls sharing an instance share that state.
 */
package com.icbc.ssic.base;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>描述: 客户端统一认证，处理登录、退出以及签名验证</p>
 */

public class ClientSideAuthenticator {
	/**
	 * Selects the branch in execute; the empty default matches no named operation and so falls
	 * through to a plain sign-in.
	 */
	private String operation = "";
	private String operationMode = "0";
	private String protocol = "http";
	private String serverName = null;
	private String serviceName = "";
	private String version = "1.0";
	/**
	 * Compared with "1" in performValidate to swap the login page for the force page.
	 */
	private String style = "0";
	/**
	 * Passed as the teller number to performExit on sign-out.
	 */
	private String strtellerno;

	private String getTellerNo() {
		return strtellerno;
	}

	public void setTellerNo(String strtellerno) {
		this.strtellerno = strtellerno;
	}

	/**
	 * 单点登录模块的私钥
	 */
	private PrivateKey privateKey;

	private HttpServletRequest request = null;
	private HttpServletResponse response = null;

	private String ssiAuth = null;
	private PublicKey sitePublicKey;
	private String ssiSign = null;
	/**
	 * Kept URL-encoded by setServiceURL; performValidate decodes it before appending credentials.
	 */
	private String serviceURL = "";
	private String ssicLoginURL = "";
	private String signInErrorPageName = "/uniform_attestation/logonerror.jsp";
	private String signInOKPageName = "/uniform_attestation/ok.jsp";
	private String signInForcePageName = "/uniform_attestation/signinforcelogin.jsp";
	private String signOutOKPageName = "/uniform_attestation/exitok.jsp";

	private String getServiceName() {
		return serviceName;
	}

	private String getServerName() {
		return serverName;
	}

	private String getErrorPageName() {
		return signInErrorPageName;
	}

	public void setErrorPageName(String s) {
		// Null is ignored, keeping the previous error page as resForward's fallback.
		if (s != null)
			this.signInErrorPageName = s;
	}

	private String getVersion() {
		return version;
	}

	private String getOperation() {
		return operation;
	}

	private String getProtocol() {
		return protocol;
	}

	private String getServiceURL() {
		return serviceURL;
	}

	private PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey key) {
		this.privateKey = key;
	}

	public void setServiceName(String s) {
		this.serviceName = s;
	}

	public void setStyle(String s) {
		this.style = s;
	}

	public void setServerName(String s) {
		this.serverName = s;
	}

	public void setVersion(String s) {
		this.version = s;
	}

	public void setOperation(String s) {
		this.operation = s;
	}

	public void setProtocol(String p) {
		this.protocol = p;
	}

	public void setServiceURL(String n) {
		this.serviceURL = URLEncoder.encode(n);
	}

	public PublicKey getSitePublicKey() {
		return sitePublicKey;
	}

	public void setSitePublicKey(PublicKey key) {
		this.sitePublicKey = key;
	}

	public String getSsicLoginURL() {
		return ssicLoginURL;
	}

	public void setSsicLoginURL(String loginUrl) {
		this.ssicLoginURL = loginUrl;
	}

	/**
	 * 按照当前操作处理统一认证的请求及应答
	 */
	public boolean execute(HttpServletRequest request,
			HttpServletResponse response, String ssiAuth, String ssiSign) {
		this.operationMode = "0";
		this.ssiAuth = ssiAuth;
		this.ssiSign = ssiSign;

		boolean flag = false;
		// Both sign-out names share one path, and any other value, including the default empty
		// operation, is treated as a non-forced sign-in.
		if (this.operation.equals("signIn"))
			flag = signIn(request, response, false);
		else if (this.operation.equals("signInForce"))
			flag = signIn(request, response, true);
		else if (this.operation.equals("signOut"))
			flag = signOut(request, response);
		else if (this.operation.equals("signOutSSI"))
			flag = signOut(request, response);
		else
			flag = signIn(request, response, false);

		return flag;
	}

	/**
	 * 用户登陆
	 */
	private boolean signIn(HttpServletRequest request,
			HttpServletResponse response, boolean force) {
		
		boolean result = false;
		Credentials ssiCredentials = null;
		
		try {
			// If the constructor throws, ssiCredentials stays null and result stays false, so the
			// later branches still run.
			ssiCredentials = new Credentials(this.ssiAuth, this.ssiSign);
			// On success the Credentials object is exposed to later request handling under the
			// ssiCredentials attribute.
			if (ssiCredentials.isvalidate(getSitePublicKey(), getPrivateKey())) {
				request.setAttribute("ssiCredentials", ssiCredentials);
				result = true;
			}
		} catch (Throwable ex) {
			System.out
					.println("->ClientSideAuthenticator:signIn(request,response,force)-->\u7b7e\u540d\u4fe1\u606fssiAuth\u4e0d\u4e3a\u7a7a\uff0c\u9a8c\u8bc1\u7b7e\u540d\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a: " + ex.getMessage());
		}

		// No signed pair arrived, so performValidate is asked to answer the browser itself,
		// normally by a forward or redirect; false tells the caller the request is not yet
		// authenticated.
		if (!result && this.ssiAuth == null)
			try {
				performValidate(request, response, this.serviceName,
						this.serviceURL, this.operation, this.style);
				System.out
						.println("->ClientSideAuthenticator:signIn(request,response,force)-->\u521d\u6b21\u767b\u9646\uff0c\u7b7e\u540d\u4fe1\u606fssiAuth\u4e3a\u7a7a\uff0c\u8fdb\u884c\u5ba2\u6237\u7aef\u7edf\u4e00\u8ba4\u8bc1\u767b\u9646\uff01");
				result = false;
			} catch (Exception e) {
				result = false;
				System.out
						.println("->ClientSideAuthenticator:signIn(request,response,force)-->\u901a\u8fc7\u5ba2\u6237\u7aef\u7edf\u4e00\u8ba4\u8bc1\u767b\u9646\u4e13\u4e1a\u7ad9\u70b9\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a"
								+ e.toString());
			}

		// A pair arrived but failed verification, so the request is forwarded to the error page
		// with the received auth value; if ssiCredentials is null here the call throws and the
		// catch only logs.
		if (!result && this.ssiAuth != null) {
			try {
				request.setAttribute("SSIAuth", ssiCredentials.getSSIAuth());
				request.getRequestDispatcher(getErrorPageName()).forward(
						request, response);
				System.out
						.println("->ClientSideAuthenticator:signIn(request,response,force)-->\u7b7e\u540d\u4fe1\u606fssiAuth\u4e0d\u4e3a\u7a7a\uff0c\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25\uff01");
			} catch (Exception e) {
				System.out
						.println("->ClientSideAuthenticator:signIn(request,response,force)-->\u91cd\u5b9a\u5411\u51fa\u9519\u9875\u9762\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a"
								+ e.toString());
				result = false;
			}
		}

		return result;
	}

	/**
	 * 用户退出、注销登录
	 */
	private boolean signOut(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			performExit(request, response, this.serviceName, this.operation,
					strtellerno, this.serviceURL);
		} catch (Exception ex) {
			System.out
					.println("->ClientSideAuthenticator:signOut(request,response)-->\u9000\u51fa\u7cfb\u7edf\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a "
							+ ex.getMessage());
		}
		// Always false, so a sign-out is never reported as an authenticated request.
		return false;
	}

	/**
	 * 应用系统的登陆都通过此方法。若ICBCSSI cookie中的签名验证通过，则带上认证信息重定向到服务地址，
	 * 否则转到统一认证登陆页面
	 * @param request 客户端请求信息
	 * @param response http响应信息
	 * @param service 站点名称
	 * @param url 重定向地址
	 * @param op 当前操作
	 * @param style 为"1"时使用强制登陆页面
	 */
	public void performValidate(HttpServletRequest request,
			HttpServletResponse response, String service, String url, String op,
			String style) {

		try {
			// A missing cookie, or one whose signature fails, gives null credentials and leads to
			// the login page below.
			Cookie usercookie = findSSICookie(request);
			Credentials ssiCredentials = checkSSICookie(request, usercookie);
			if (ssiCredentials != null) {
				// checkSSICookie stored this attribute, already stripped of its first eight
				// characters; here it is URL-decoded and then Base64-decoded.
				String authLogon = URLDecoder
						.decode((String) request.getAttribute("SSIAuthLogon"));
				String decodedAuthLogon = "";
				try {
					byte bytes[] = (new BASE64Decoder()).decodeBuffer(authLogon);
					decodedAuthLogon = new String(bytes);
				}
				catch (Exception e) {
					e.printStackTrace();
					// On a Base64 failure the method returns without forwarding or redirecting.
					return;
				}
				StringTokenizer stringtokenizer = new StringTokenizer(decodedAuthLogon, ":");
				String logonUser = stringtokenizer.nextToken().substring(8);
			}
			
			// A forced sign-in always goes to the login page, even when the cookie verified.
			if (op.equals("signInForce") || ssiCredentials == null) {
				String ssicLoginURL = getSsicLoginURL();
				if (style.equals("1"))
					ssicLoginURL = signInForcePageName;
				
				// These attributes carry the operation and return address to the login page.
				request.setAttribute("OPMode", "1");
				request.setAttribute("SERVICENAME", service);
				request.setAttribute("SERVICEURL", url);
				request.setAttribute("OP", op);
				resForward(ssicLoginURL, request, response);
				
				return;
			}
			
			else {
				// generate is called with the site public key and private key before the auth
				// string is read for the return URL.
				ssiCredentials.generate(getSitePublicKey(), getPrivateKey());
				String authStringURL = ssiCredentials.getAuthStringURL();
				String redirectURL = URLDecoder.decode(url);
				// Join with & when the decoded URL already has a query, else start one with ?.
				if (redirectURL.indexOf("?") != -1)
					redirectURL = redirectURL + "&" + authStringURL;
				else
					redirectURL = redirectURL + "?" + authStringURL;
				String encodedAuth = ssiCredentials.getSSIAuth();
				String ssiauth = "";
				try {
					// A decoding failure here aborts without a redirect.
					byte bytes[] = (new BASE64Decoder()).decodeBuffer(encodedAuth);
					ssiauth = new String(bytes);
				} catch (Exception e) {
					System.out.println("Base64\u89e3\u7801\u51fa\u73b0\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a" + e.toString());
					e.printStackTrace();
					return;
				}
				// 地址部分取解码后的形式，参数部分保持原样
				String decodedURL = URLDecoder.decode(redirectURL);
				int i1 = decodedURL.indexOf("?");
				int i2 = redirectURL.indexOf("?");
				redirectURL = decodedURL.substring(0, i1) + redirectURL.substring(i2);
				response.sendRedirect(redirectURL);
			}
		} catch (Exception e) {
			// Any failure, including sendRedirect, falls back to the error page.
			resForward(null, request, response);
			e.printStackTrace();
		}
	}

	/**
	 * 校验密码的SHA1摘要，验证通过后生成认证信息，写入ICBCSSI cookie（强制登陆时除外）并转到登陆成功页面。
	 * 
	 * @param request
	 * @param response
	 * @param userName 用户名
	 * @param password 密码
	 * @param passwordDigest 密码的SHA1摘要（Base64编码）
	 * @param reserved1 未使用
	 * @param serviceURL 服务地址
	 * @param operation 当前操作
	 * @param reserved2 未使用
	 * @return 验证通过返回true
	 */
	public boolean validate(HttpServletRequest request,
			HttpServletResponse response, String userName, String password,
			String passwordDigest, String reserved1, String serviceURL, String operation, String reserved2) {
		boolean isValidate = false;
		try {
			// A null userName throws here and the method returns false.
			userName = userName.trim();

			// The comparison is on the trimmed Base64 text of the SHA-1 digest, so passwordDigest
			// must be in that same form; a null password throws inside the digest call and yields
			// false.
			String digest = getMessageDigestBySHA1(password);
			request.setAttribute("userName", userName);
			if (digest != null && passwordDigest != null) {
				if (digest.equals(passwordDigest))
					isValidate = true;
				else
					isValidate = false;
			} else {
				isValidate = false;
			}
			if (isValidate) {
				SSICUser user = new SSICUser(userName);
				Credentials ssiCredentials = new Credentials(user,
						"600000000000");
				// A forced sign-in skips the cookie, so a later visit is not recognized through
				// performValidate.
				if (!operation.equals("signInForce")) {
					ssiCredentials.generate(getSitePublicKey(),
							getPrivateKey());
					Cookie ssicookie = new Cookie("ICBCSSI", "");
					ssicookie.setPath("/");
					// A negative max age makes this a browser-session cookie, and path "/" scopes
					// it to the whole host.
					ssicookie.setMaxAge(-1);
					ssicookie.setValue(ssiCredentials.getAuthStringURL());
					response.addCookie(ssicookie);
				}
				// generate runs again for the redirect and request attributes, so the cookie and
				// the URL each get their own generate call.
				ssiCredentials.generate(getSitePublicKey(), getPrivateKey());
				String redirectURL = "";
				// serviceURL is used as passed here, not decoded as in performValidate.
				if (serviceURL.indexOf("?") != -1) {
					redirectURL = serviceURL + "&" + ssiCredentials.getAuthStringURL();
				} else {
					redirectURL = serviceURL + "?" + ssiCredentials.getAuthStringURL();
				}
				request.setAttribute("SSIAuth", ssiCredentials.getSSIAuth());
				request.setAttribute("SSISign", ssiCredentials.getSSISign());
				request.setAttribute("SERVICEURL", redirectURL);
				// The OK page reads SSIAuth, SSISign and the full return URL from these
				// attributes.
				resForward(signInOKPageName, request, response);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			isValidate = false;
		}

		return isValidate;
	}

	/**
	 * 退出应用系统：清除ICBCSSI cookie并转到退出成功页面。
	 */
	public void performExit(HttpServletRequest request,
			HttpServletResponse response, String service, String op, String tellerNo,
			String url) {
		try {
			request.setAttribute("OP", op);
			Cookie usercookie = findSSICookie(request);
			// Only an existing cookie is expired; max age 0 tells the browser to delete it, and
			// path "/" matches the path validate used when setting it.
			if (usercookie != null) {
				usercookie.setValue("");
				usercookie.setMaxAge(0);
				usercookie.setPath("/");
				response.addCookie(usercookie);
			}
			// The forward happens whether or not a cookie was found.
			resForward(signOutOKPageName, request, response);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hashes the text's bytes in the platform default charset with SHA1 from the IBMJCE provider;
	 * a missing provider or null text becomes a PKIException carrying the cause's text.
	 */
	public static String getMessageDigestBySHA1(String text)
			throws PKIException {
		String hashText = "";
		try {
			MessageDigest shaHasher = MessageDigest.getInstance("SHA1",
					"IBMJCE");
			byte[] bytData = text.getBytes();
			// 重置摘要以供再次使用
			shaHasher.reset();
			// 更新摘要
			shaHasher.update(bytData);
			// 计算并将摘要存储到字节数组中
			byte[] digest = shaHasher.digest();
			// 将摘要进行Base64编码
			hashText = (new BASE64Encoder()).encodeBuffer(digest);
			// encodeBuffer can end its output with a line break; trimming leaves the 28-character
			// Base64 form of the 20-byte SHA-1 digest that validate compares.
			hashText = hashText.trim();
		} catch (Exception e) {
			System.out
					.println("->ClientSideAuthenticator:getMessageDigestBySHA1(msg)-->\u8ba1\u7b97\u6563\u5217\u503c\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a"
							+ e.toString());
			throw new PKIException(e.toString());
		}
		return hashText;
	}

	/**
	 * 查看Request请求中是否包含名字为ICBCSSI的cookie
	 */
	public Cookie findSSICookie(HttpServletRequest request) {
		boolean flag = false;
		int i = 0;
		Cookie[] cookies = request.getCookies();
		Cookie cookie1 = null;
		// getCookies returns null when the request carries no cookies, giving null here.
		if (cookies == null)
			return cookie1;
		for (int j = 0; j < cookies.length; j++) {
			// The first cookie with the matching name wins, and later duplicates are ignored.
			if (cookies[j].getName().equals("ICBCSSI")) {
				i = j;
				flag = true;
				break;
			}
		}
		if (flag)
			cookie1 = cookies[i];
		return cookie1;
	}
	

	/**
	 * 校验ICBCSSI cookie中的签名，验证通过时返回对应的认证信息，否则返回null
	 */
	public Credentials checkSSICookie(HttpServletRequest request, Cookie cookie) {
		if (cookie == null)
			return null;
		// The value is expected to hold two &-separated tokens, each with an eight-character
		// prefix before its payload; fewer than two tokens yields null, and any token beyond the
		// second is ignored.
		String cookievalue = cookie.getValue();
		// Mode "1" is passed to the three-argument isvalidate, unlike the two-argument check in
		// signIn.
		String operationMode = "1";
		StringTokenizer stringtokenizer = new StringTokenizer(cookievalue, "&");
		String ssiauthLogon = "";
		String ssiSignLogon = "";
		if (stringtokenizer.hasMoreTokens()) {
			ssiauthLogon = stringtokenizer.nextToken();
			if (stringtokenizer.hasMoreTokens()) {
				ssiSignLogon = stringtokenizer.nextToken();
				// A token shorter than eight characters throws StringIndexOutOfBoundsException
				// outside the try; performValidate's catch turns that into a forward to the error
				// page.
				Credentials ssiCredentials = new Credentials(ssiauthLogon.substring(8),
						ssiSignLogon.substring(8), true);
				// This is set before verification, so the attribute is present even when the check
				// fails.
				request.setAttribute("SSIAuthLogon", ssiauthLogon.substring(8));
				
				try {
					boolean validate = ssiCredentials.isvalidate(getSitePublicKey(), getPrivateKey(), operationMode);
					
					if (!validate)
						return null;
					else
						return ssiCredentials;
				} catch (Exception exception) {
					System.out.println("->ClientSideAuthenticator:checkSSICookie()-->\u67e5\u627eRequest\u4e2d\u662f\u5426\u5df2\u7ecf\u5b58\u5728\u540d\u79f0\u4e3aICBCSSI\u7684cookie\u51fa\u73b0\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a"+ exception.toString());
					exception.printStackTrace();
				}
			}
		}
		return null;
	}

	/*
	 * 转发到指定页面，页面为null时转发到出错页面
	 */
	private void resForward(String pageName, HttpServletRequest request,
			HttpServletResponse response) {

		try {
			// A null pageName, as from performValidate's catch, means the current error page;
			// forward failures are only printed.
			if (pageName != null)
				request.getRequestDispatcher(pageName)
						.forward(request, response);
			else
				request.getRequestDispatcher(getErrorPageName()).forward(
						request, response);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public String getSignInForcePageName() {
		return signInForcePageName;
	}

	public String getSignInOKPageName() {
		return signInOKPageName;
	}

	/**
	 * The page setters accept any value, including null, and a null page makes resForward use the
	 * error page instead.
	 */
	public void setSignInOKPageName(String signInOKPageName) {
		this.signInOKPageName = signInOKPageName;
	}

	public String getSignOutOKPageName() {
		return signOutOKPageName;
	}

	public void setSignOutOKPageName(String signOutOKPageName) {
		this.signOutOKPageName = signOutOKPageName;
	}

	public void setSignInForcePageName(String signInForcePageName) {
		this.signInForcePageName = signInForcePageName;
	}

}
