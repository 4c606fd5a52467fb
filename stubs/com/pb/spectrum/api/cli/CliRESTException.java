// Stand-in for the command-line host's API: a REST call that the server answered with an error.
package com.pb.spectrum.api.cli;

import javax.ws.rs.core.Response;

public class CliRESTException extends Exception
{
	private final Response.Status status;
	private final String serverMessage;

	public CliRESTException(Response.Status status, String serverMessage)
	{
		super(status + ": " + serverMessage);
		this.status = status;
		this.serverMessage = serverMessage;
	}

	public Response.Status getStatus()
	{
		return status;
	}

	public String getServerMessage()
	{
		return serverMessage;
	}
}
