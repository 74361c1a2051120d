/*
 * Stand-in for the public IP geocoding web service that plugins/Geocoder calls (it cannot be
 * reached here): a small HTTP server on loopback that answers GET /get_html.php?ip=... with the
 * country, city, latitude and longitude of the address, looked up in a data file of lines
 * "ip|country|city|latitude|longitude" (addresses.txt beside this file). The plugin reaches it
 * through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 *
 * Run: java -cp target/classes geocoding.GeocodingService <port> stubs/geocoding/addresses.txt
 */
package geocoding;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class GeocodingService {
	private final HttpServer server;

	public GeocodingService(int port, String dataFile) throws IOException {
		final Map<String, String[]> places = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f.length == 5) places.put(f[0].trim(), f);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/get_html.php", exchange -> {
			String ip = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("ip=")) ip = pair.substring(3);
			}
			String[] f = places.get(ip);
			String body = f == null ? "Country: (Unknown Country?) (XX)\nCity: (Unknown City?)\nLatitude: \nLongitude: "
					: "Country: " + f[1] + "\nCity: " + f[2] + "\nLatitude: " + f[3] + "\nLongitude: " + f[4];
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GeocodingService s = new GeocodingService(Integer.parseInt(args[0]), args[1]);
		System.out.println("Geocoding stand-in on 127.0.0.1:" + s.getPort());
	}
}
