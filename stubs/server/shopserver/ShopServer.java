/*
 * Stand-in for the shop's API server (http://api.shop.example/api/app/...), which can't be had here.
 * It listens on 127.0.0.1 and records the payments that the app reports, pay cards and orders apart:
 * {"resStatus":"0"} when it records one, {"resStatus":"1"} when the id or the token is empty or that
 * payment was recorded already. The app reaches it through http.proxyHost / http.proxyPort.
 * Run alone: java stubs/server/shopserver/ShopServer.java PORT
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer
{
	private final HttpServer server;
	private final Set<String> paidCards = ConcurrentHashMap.newKeySet();
	private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	//收到的请求路径
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public ShopServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/app/V1PaycardOnlineSuc", exchange -> answer(exchange, "PayOrderId", paidCards));
		server.createContext("/api/app/V1OrderOnlinePaySuccess", exchange -> answer(exchange, "orderId", paidOrders));
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange, String idName, Set<String> paid) throws IOException
	{
		String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(exchange.getRequestURI().getPath());
		String id = field(json, idName);
		boolean recorded = !id.isEmpty() && !field(json, "Token").isEmpty() && paid.add(id);
		byte[] body = ("{\"resStatus\":\"" + (recorded ? "0" : "1") + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	//JSON 里某个字符串字段的值，没有时为空
	private static String field(String json, String name)
	{
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	public static void main(String[] args) throws IOException
	{
		ShopServer shop = new ShopServer(Integer.parseInt(args[0]));
		System.out.println("shop server stand-in on 127.0.0.1:" + shop.getPort());
	}
}
