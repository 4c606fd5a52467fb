// Stand-in for the command-line host's API: HTTP calls to the server's REST API.
package com.pb.spectrum.api.cli;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class RESTConnection
{
	private final String baseUrl;

	public RESTConnection(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public String get(String url, MediaType accept) throws Exception
	{
		return send("GET", url, null, null, accept);
	}

	public String post(String url, String body, MediaType contentType, MediaType accept) throws Exception
	{
		return send("POST", url, body, contentType, accept);
	}

	public String put(String url, String body, MediaType contentType, MediaType accept) throws Exception
	{
		return send("PUT", url, body, contentType, accept);
	}

	public String delete(String url) throws Exception
	{
		return send("DELETE", url, null, null, null);
	}

	private String send(String method, String url, String body, MediaType contentType, MediaType accept) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection) new URL(baseUrl + url.replace(" ", "%20")).openConnection();
		http.setRequestMethod(method);
		if (accept != null)
		{
			http.setRequestProperty("Accept", accept.getType() + "/" + accept.getSubtype());
		}
		if (body != null)
		{
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", contentType.getType() + "/" + contentType.getSubtype());
			try (OutputStream out = http.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = http.getResponseCode();
		if (code >= 400)
		{
			throw new CliRESTException(Response.Status.fromStatusCode(code), read(http.getErrorStream()));
		}
		return read(http.getInputStream());
	}

	private static String read(InputStream in)
	{
		if (in == null)
		{
			return "";
		}
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A"))
		{
			return scanner.hasNext() ? scanner.next() : "";
		}
	}
}
