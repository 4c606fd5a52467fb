// Stand-in for the server behind the database-resource REST API: keeps resources in memory.
// Start it with: java -cp ... server.DbResourceServer PORT
package server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DbResourceServer
{
	private static final String ROOT = "/productapi/PlatformConfiguration/resource/dbresources";

	/** Resources keyed by product/module/name, in the order they were imported. */
	private final Map<String, JSONObject> resources = new LinkedHashMap<String, JSONObject>();

	public static HttpServer start(int port) throws Exception
	{
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		DbResourceServer server = new DbResourceServer();
		http.createContext(ROOT, server::handle);
		http.start();
		return http;
	}

	public static void main(String[] args) throws Exception
	{
		HttpServer http = start(Integer.parseInt(args[0]));
		System.out.println("Database resource server on http://localhost:" + http.getAddress().getPort());
	}

	private synchronized void handle(HttpExchange exchange) throws java.io.IOException
	{
		int status = 200;
		String reply;
		try
		{
			String body = read(exchange.getRequestBody());
			String[] path = exchange.getRequestURI().getPath().substring(ROOT.length()).replaceFirst("^/", "").split("/");
			String method = exchange.getRequestMethod();
			String key = String.join("/", path);
			if (method.equals("POST") && key.isEmpty())
			{
				JSONArray items = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
				Map<String, JSONObject> added = new LinkedHashMap<String, JSONObject>();
				for (int i = 0; i < items.length(); i++)
				{
					JSONObject item = items.getJSONObject(i);
					added.put(item.getString("product") + "/" + item.getString("module") + "/" + item.getString("name"), item);
				}
				for (String name : added.keySet())
				{
					if (resources.containsKey(name))
					{
						throw new Failure(409, "Database resource already exists: " + name);
					}
				}
				resources.putAll(added);
				reply = "Imported " + added.size();
			}
			else if (method.equals("GET") && path.length == 2)
			{
				JSONArray list = new JSONArray();
				for (Map.Entry<String, JSONObject> entry : resources.entrySet())
				{
					if (entry.getKey().startsWith(key + "/"))
					{
						list.put(entry.getValue());
					}
				}
				reply = list.toString();
			}
			else if (path.length >= 3)
			{
				key = path[0] + "/" + path[1] + "/" + path[2];
				JSONObject resource = resources.get(key);
				if (resource == null)
				{
					throw new Failure(404, "Resource does not exist: " + key);
				}
				String action = method + (path.length == 4 ? " " + path[3] : "");
				if (action.equals("GET"))
				{
					reply = resource.toString();
				}
				else if (action.equals("DELETE"))
				{
					resources.remove(key);
					reply = "Deleted " + key;
				}
				else if (action.equals("PUT poolsize"))
				{
					resource.put("maxActive", Integer.parseInt(body.trim()));
					reply = "Pool size set";
				}
				else if (action.equals("PUT memory"))
				{
					JSONObject memory = new JSONObject(body);
					for (String field : new String[] { "minimumMemory", "maximumMemory" })
					{
						if (memory.has(field))
						{
							resource.put(field, memory.getInt(field));
						}
					}
					reply = "Memory set";
				}
				else
				{
					throw new Failure(405, "Not supported: " + action);
				}
			}
			else
			{
				throw new Failure(404, "No such path");
			}
		}
		catch (Failure e)
		{
			status = e.status;
			reply = e.getMessage();
		}
		catch (RuntimeException e)
		{
			status = 400;
			reply = "Bad request: " + e.getMessage();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static class Failure extends RuntimeException
	{
		final int status;

		Failure(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}
}
