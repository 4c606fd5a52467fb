// Stand-in for the command-line host's API: the host hands its plug-ins this context.
package com.pb.spectrum.api.cli;

import org.springframework.stereotype.Component;

@Component
public class CliContext
{
	/** Base URL of the server the commands talk to; set it with -Dcli.server.url=... */
	public static final String SERVER_URL_PROPERTY = "cli.server.url";

	public RESTConnection getConnection()
	{
		return new RESTConnection(System.getProperty(SERVER_URL_PROPERTY, "http://localhost:8080"));
	}
}
