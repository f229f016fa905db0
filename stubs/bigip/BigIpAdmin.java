// Stand-in for the BigIP load balancer's admin pages, which cannot be reached here. A small HTTP
// server that WebFarmHelper reaches as the web app JVM's HTTP proxy (-Dhttp.proxyHost and
// -Dhttp.proxyPort), answering the two pages it reads from the farm table file:
//   .../targetselect.pl?target=T   a page whose onload replaces itself with vipinfo.pl?url=T
//   .../vipinfo.pl?url=T&...       with textonly=yes, the members of T, one "address:port;host;status" a line
// A target the table does not know has no members.
// Run: java stubs/bigip/BigIpAdmin.java stubs/bigip/farm.table 8089
package standin.bigip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BigIpAdmin
{
	public static void main(String[] args) throws IOException
	{
		final Path farmTable = Paths.get(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			if(path.endsWith("/targetselect.pl"))
				answer(exchange, 200, "<HTML><HEAD></HEAD><BODY onload=\"self.location.replace('vipinfo.pl?url="
						+ query.get("target") + "&bigip=standin')\"></BODY></HTML>");
			else if(path.endsWith("/vipinfo.pl") && "yes".equals(query.get("textonly")))
				answer(exchange, 200, members(farmTable, query.get("url")));
			else
				answer(exchange, 404, "not found");
		});
		server.start();
		System.out.println("BigIP admin stand-in on 127.0.0.1:" + args[1] + ", farm table " + farmTable);
	}

	/**
	 * The table's lines read "target member", where member is "address:port;host;status"; lines
	 * starting with # are comments.
	 */
	static String members(Path farmTable, String target) throws IOException
	{
		StringBuilder members = new StringBuilder();
		for(String line : Files.readAllLines(farmTable))
		{
			String[] columns = line.trim().split("\\s+");
			if(2 == columns.length && !columns[0].startsWith("#") && columns[0].equals(target))
				members.append(columns[1]).append('\n');
		}
		return members.toString();
	}

	static Map<String, String> parse(String rawQuery)
	{
		Map<String, String> query = new HashMap<>();
		for(String pair : (null == rawQuery) ? new String[0] : rawQuery.split("&"))
		{
			String[] nameAndValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					(2 == nameAndValue.length) ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, (0 == bytes.length) ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
