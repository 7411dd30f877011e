/*
 * Stand-in for the PMS API, the outside server that lists the apps whose app keys Rainboots
 * accepts (SpringRedisDataStore.init reads it from pms.api.url). It answers every GET with
 * {"code":"000","result":[{"appKey":...,"appName":...},...]} built from the apps on its command
 * line.
 *
 * Run: java stubs/pms/PmsApiStub.java 18000 demo-app=Demo [appKey=appName ...]
 */
package pms;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PmsApiStub {

	public static HttpServer start(int port, String... apps) throws Exception {
		StringBuilder result = new StringBuilder();
		for (String app : apps) {
			String[] keyAndName = app.split("=", 2);
			result.append(result.length() == 0 ? "" : ",")
					.append("{\"appKey\":\"").append(escape(keyAndName[0]))
					.append("\",\"appName\":\"").append(escape(keyAndName.length > 1 ? keyAndName[1] : keyAndName[0])).append("\"}");
		}
		byte[] body = ("{\"code\":\"000\",\"result\":[" + result + "]}").getBytes(StandardCharsets.UTF_8);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void main(String[] args) throws Exception {
		String[] apps = new String[args.length - 1];
		System.arraycopy(args, 1, apps, 0, apps.length);
		start(Integer.parseInt(args[0]), apps);
		System.out.println("PMS API stub on 127.0.0.1:" + args[0] + " serving " + apps.length + " apps");
	}
}
