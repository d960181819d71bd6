// Stand-in for the iCall sign-in server: on loopback, it answers a sign-in (user name and password,
// or a Facebook token) with the startup script holding the user's XMPP and SIP accounts, all read
// from accounts.properties beside this file.
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * POST /login with a form of username and password, or facebook_token: 200 and the startup
 * script, or 401 when refused.
 */
public class SignInServer {

	public static final String ACCOUNTS_FILE = "stubs/signin/accounts.properties";

	private final Properties accounts = new Properties();
	private final HttpServer server;

	private SignInServer(int port) throws IOException {
		InputStream in = new FileInputStream(ACCOUNTS_FILE);
		accounts.load(in);
		in.close();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/login", this::signIn);
		server.start();
	}

	/** Starts the server on the port (0: any free one); the accounts file is read relative to the project directory. */
	public static SignInServer start(int port) throws IOException {
		return new SignInServer(port);
	}

	public static void main(String[] args) throws IOException {
		SignInServer signInServer = start(Integer.parseInt(args[0]));
		System.out.println("Sign-in server at " + signInServer.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
	}

	public void stop() {
		server.stop(0);
	}

	private void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int pos = pair.indexOf('=');
			if (pos > 0) {
				form.put(pair.substring(0, pos), URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
			}
		}

		String user = null;
		String token = form.get("facebook_token");
		if (token != null) {
			for (String key : accounts.stringPropertyNames()) {
				if (key.endsWith(".facebook") && token.equals(accounts.getProperty(key))) {
					user = key.substring(0, key.length() - ".facebook".length());
				}
			}
		} else {
			String username = form.get("username");
			String password = accounts.getProperty(username + ".password");
			if (password != null && password.equals(form.get("password"))) {
				user = username;
			}
		}

		if (user == null) {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}

		StringBuilder script = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<startup>\n");
		for (String account : new String[] { "xmpp", "sip" }) {
			script.append("  <").append(account).append(">\n");
			for (String field : new String[] { "username", "password", "domain" }) {
				script.append("    <").append(field).append('>')
						.append(accounts.getProperty(user + "." + account + "." + field))
						.append("</").append(field).append(">\n");
			}
			script.append("  </").append(account).append(">\n");
		}
		byte[] answer = script.append("</startup>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
