/*
 * Stand-in for the shop's API server (https://api.shop.example/api/app/...), which can't be had here.
 * It records the payments that the app reports, pay cards and orders apart:
 * {"resStatus":"0"} when it records one, {"resStatus":"1"} when the id or the token is empty or that
 * payment was recorded already. It serves HTTPS only, with the key for api.shop.example in the store
 * that javax.net.ssl.trustStore names (the build makes target/shop.p12). The app reaches it through
 * its proxy on 127.0.0.1:PORT (https.proxyHost / https.proxyPort), which tunnels CONNECT alone.
 * Run alone: java -Djavax.net.ssl.trustStore=target/shop.p12 -Djavax.net.ssl.trustStorePassword=shopserver
 *   stubs/server/shopserver/ShopServer.java PORT
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer
{
	private final HttpsServer server;
	private final ServerSocket proxy;
	private final Set<String> paidCards = ConcurrentHashMap.newKeySet();
	private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
	//收到的请求路径
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public ShopServer(int port) throws IOException, GeneralSecurityException
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/api/app/V1PaycardOnlineSuc", exchange -> answer(exchange, "PayOrderId", paidCards));
		server.createContext("/api/app/V1OrderOnlinePaySuccess", exchange -> answer(exchange, "orderId", paidOrders));
		server.start();
		proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		new Thread(this::tunnel).start();
	}

	public int getPort()
	{
		return proxy.getLocalPort();
	}

	public void stop()
	{
		server.stop(0);
		try
		{
			proxy.close();
		}
		catch (IOException e)
		{
		}
	}

	//代理只接 CONNECT，把连接原样接到 HTTPS 服务；明文请求直接断开
	private void tunnel()
	{
		while (!proxy.isClosed())
		{
			try
			{
				Socket app = proxy.accept();
				InputStream in = app.getInputStream();
				StringBuilder head = new StringBuilder();
				for (int c = in.read(); c != -1 && head.append((char) c).indexOf("\r\n\r\n") < 0; c = in.read())
				{
				}
				if (!head.toString().startsWith("CONNECT "))
				{
					app.close();
					continue;
				}
				app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket shop = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				pipe(app, shop);
				pipe(shop, app);
			}
			catch (IOException e)
			{
			}
		}
	}

	private static void pipe(Socket from, Socket to)
	{
		new Thread(() -> {
			try
			{
				from.getInputStream().transferTo(to.getOutputStream());
				to.shutdownOutput();
			}
			catch (IOException e)
			{
			}
		}).start();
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

	public static void main(String[] args) throws IOException, GeneralSecurityException
	{
		ShopServer shop = new ShopServer(Integer.parseInt(args[0]));
		System.out.println("shop server stand-in on 127.0.0.1:" + shop.getPort());
	}
}
