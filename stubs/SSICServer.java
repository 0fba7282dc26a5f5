/*
 * Stand-in for ICBC's unified authentication server (SSIC), which can't be had here (stubs/, not part
 * of the war). A plain sign-in service on the JDK's com.sun.net.httpserver that signs and verifies with
 * this project's own classes and keys, so that TS_Client, ServerSideAuthenticator and
 * UpdateTellerSiteClient run against it. At start it creates the missing key pairs of SSIC and of each
 * site it is told of in the key folder; its tellers are read from stubs/tellers.txt.
 *
 *   java -Djava.security.properties=stubs/ibmjce.security -cp target/classes SSICServer \
 *        <port> <keyFolder> <SSIC key password> <site>=<key password> ...
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.icbc.ssic.base.Credentials;
import com.icbc.ssic.base.PKIException;
import com.icbc.ssic.base.SSICService;
import com.icbc.ssic.base.SSICUser;
import com.icbc.ssic.base.SSICUserInfo;
import com.icbc.ssic.base.SecurityTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SSICServer {
	private static final String SERVLET = "/servlet/com.icbc.ssic.base.";
	private static final Map<String, SSICUserInfo> tellers = new HashMap<String, SSICUserInfo>();
	private static String keyFolder;
	private static PublicKey ssicPublicKey;
	private static PrivateKey ssicPrivateKey;

	interface Page {
		void serve(Map<String, String> params, HttpExchange exchange) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		keyFolder = args[1];
		new File(keyFolder).mkdirs();
		for (int i = 2; i < args.length; i++) {
			String[] site = i == 2 ? new String[] { "SSIC", args[2] } : args[i].split("=", 2);
			if (!new File(keyFolder, site[0] + ".pri").exists())
				SecurityTool.generateKeyPair(site[0], site[1], keyFolder);
		}
		SSICService ssic = new SSICService("SSIC");
		ssic.initialize(args[2], keyFolder);
		ssicPublicKey = ssic.getPublicKey();
		ssicPrivateKey = ssic.getPrivateKey();
		for (String line : Files.readAllLines(Paths.get("stubs", "tellers.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (!line.startsWith("#") && f.length == 14)
				tellers.put(f[0], new SSICUserInfo(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9],
						f[10], f[11], f[12], f[13]));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		context(server, "QueryTellerInfoUtf8", SSICServer::queryTellerInfo);
		context(server, "TS_Server", SSICServer::tsServer);
		context(server, "Uniformlogon", SSICServer::uniformlogon);
		context(server, "UpdateTellerSite", SSICServer::updateTellerSite);
		server.start();
		System.out.println("SSIC stand-in on port " + args[0] + ", keys in " + keyFolder + ", " + tellers.size() + " tellers");
	}

	/** TS_Client (Login_Mode=1): verifies the site's credentials, answers with the teller's, signed by SSIC. */
	static void queryTellerInfo(Map<String, String> p, HttpExchange ex) throws Exception {
		SSICUserInfo teller = tellers.get(p.get("TELLERNO"));
		String answer;
		if (!verifies(p.get("SERVICENAME"), p))
			answer = "retcode=1";
		else if (teller == null)
			answer = "retcode=3";
		else {
			Credentials credentials = new Credentials(teller, "60000");
			credentials.generateUtf8(ssicPrivateKey);
			answer = "retcode=0&" + credentials.getAuthStringURL();
		}
		redirect(ex, p.get("serviceURL"), answer);
	}

	/** TS_Client's result page: SSIC's clock and keys, for TS_Client's Login_Mode=3 to compare. */
	static void tsServer(Map<String, String> p, HttpExchange ex) throws Exception {
		redirect(ex, p.get("Site_Url"), "Login_Mode=3&SSIC_Time=" + encode(DateFormat.getDateTimeInstance().format(new Date()))
				+ "&SSIC_Pub=" + encode(ssicPublicKey.toString()) + "&Site_Pub=" + encode(String.valueOf(publicKey(p.get("Site_No")))));
	}

	/** ServerSideAuthenticator: sign-in form, sign-in of a known teller, sign-out. */
	static void uniformlogon(Map<String, String> p, HttpExchange ex) throws Exception {
		String op = p.get("OP"), tellerno = p.get("tellerno"), serviceURL = p.get("SERVICEURL");
		if ("signOut".equals(op) || "signOutSSI".equals(op)) {
			html(ex, "<p>柜员 " + escape(tellerno) + " 已退出统一认证。</p><a href=\"" + escape(serviceURL) + "\">重新登录</a>");
			return;
		}
		SSICUserInfo teller = tellers.get(tellerno);
		if (teller != null) {
			Credentials credentials = new Credentials(new SSICUser(teller.getUsername(), teller.getArea(),
					teller.getBranchId(), teller.getEmployeeNo(), "1.0"), "60000");
			credentials.generate(ssicPublicKey, ssicPrivateKey);
			redirect(ex, serviceURL, credentials.getAuthStringURL());
			return;
		}
		html(ex, "<h3>统一认证登录</h3>" + (tellerno == null ? "" : "<p>柜员 " + escape(tellerno) + " 不存在，请重新输入。</p>")
				+ "<form method=\"post\">柜员号：<input name=\"tellerno\"> <input type=\"submit\" value=\"登录\"></form>");
	}

	/** UpdateTellerSiteClient: result=0 when the site's credentials verify, result=1 otherwise. */
	static void updateTellerSite(Map<String, String> p, HttpExchange ex) throws Exception {
		send(ex, 200, "text/plain", verifies(p.get("siteno"), p) ? "result=0" : "result=1");
	}

	private static boolean verifies(String site, Map<String, String> p) throws PKIException {
		PublicKey key = publicKey(site);
		return key != null && new Credentials(p.get("SSIAuth"), p.get("SSISign")).isvalidate(key, null);
	}

	private static PublicKey publicKey(String site) {
		try {
			return SecurityTool.readPublicKey(site, keyFolder);
		} catch (PKIException e) {
			return null;
		}
	}

	private static void context(HttpServer server, String name, Page page) {
		server.createContext(SERVLET + name, ex -> {
			try {
				String query = ex.getRequestURI().getRawQuery();
				Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
				Map<String, String> params = new HashMap<String, String>();
				for (String pair : ((query == null ? "" : query) + "&" + (body.hasNext() ? body.next() : "")).split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv[0].length() > 0)
						params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				page.serve(params, ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", e.toString());
			}
		});
	}

	private static void redirect(HttpExchange ex, String url, String query) throws IOException {
		ex.getResponseHeaders().set("Location", url + (url.indexOf('?') < 0 ? "?" : "&") + query);
		send(ex, 302, "text/plain", "");
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html; charset=UTF-8", "<html><head><title>统一认证</title></head><body>" + body + "</body></html>");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String encode(String text) throws IOException {
		return URLEncoder.encode(text, "UTF-8");
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
