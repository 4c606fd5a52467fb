/*
 * Spring Shell commands under "geotaxdb" manage this module's database resources through the
 * platform's REST resource service: export, list, get, import, delete, and setting pool size or
 * memory. Each command takes the REST connection from the injected CliContext. It builds a URL
 * from the resource base path, then the product and module segments, then the database name where
 * one applies, and turns the reply into a message string. REST failures arrive as
 * CliRESTException, whose status selects a fixed message for NOT_FOUND or CONFLICT; other
 * Throwables are caught and reported by their message. No state is kept between commands apart
 * from the injected context.
 */
package com.pb.spectrum.geotax.cli;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.MemorySettingValidator;
import com.pb.spectrum.api.cli.RESTConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.shell.support.util.FileUtils;
import org.springframework.stereotype.Component;

@Component
public class GeotaxDatabaseCommands implements CommandMarker
{
	private static final Logger logger = LoggerFactory.getLogger(GeotaxDatabaseCommands.class);

	/**
	 * Base path of the resource service; every command except import appends "/" + PRODUCT_NAME +
	 * "/" + MODULE_NAME to it.
	 */
	private static final String RESOURCE_SERVICE_URL = "/productapi/PlatformConfiguration/resource/dbresources";
	/**
	 * Query string used only by import, where it follows the bare base path with no product or
	 * module segments.
	 */
	private static final String WAIT_TRUE = "?wait=true";
	/**
	 * Platform line separator; getResource uses it to join the lines of its output.
	 */
	final static String NEW_LINE = System.getProperty("line.separator");
	private static final String PRODUCT_NAME = "Enterprise Tax Module";
	private static final String MODULE_NAME = "gtx";

	@Autowired
	private CliContext context;

	/**
	 * The context is injected through both the field and this setter, so either route leaves the
	 * same CliContext in place.
	 */
	@Autowired
	public void setContext(CliContext context)
	{
		this.context = context;
	}

	@CliCommand(value = "geotaxdb export", help = "Export database resources")
	public String exportResource(
		@CliOption(key = { "", "o", "directory" }, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".") String outputDirectory)
	{
		// Used only in failure messages; the file actually written is built separately below. With
		// the default "." it reads "./GeotaxDbResource.txt".
		String resourceFileName = outputDirectory + "/GeotaxDbResource.txt";
		try
		{
			RESTConnection connection = context.getConnection();
			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
			String result = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			// A null or empty reply ends the command here, before any directory or file is
			// created.
			if (StringUtils.isEmpty(result))
			{
				return "No results";
			}

			File outputDir = new File(outputDirectory);
			if (!outputDir.exists())
			{
				// The result of mkdirs is not checked; if the directory cannot be made, opening
				// the FileWriter throws and the Throwable handler reports it.
				outputDir.mkdirs();
			}

			File resourceFile = new File(outputDirectory, "GeotaxDbResource.txt");
			// The writer is closed whether or not the write succeeds.
			try (Writer writer = new BufferedWriter(new FileWriter(resourceFile)))
			{
				// The raw reply text is written unchanged, replacing any earlier file of the same
				// name, in the platform's default encoding.
				writer.write(result);
			}
			return "Database resource exported to file [" + resourceFile + "]";
		}
		catch (CliRESTException e)
		{
			logger.debug("Unable to export database resource: " + e.getServerMessage());
			return "Unable to export database resource: " + e.getServerMessage();
		}
		catch (Throwable e)
		{
			logger.debug("Unable to export database resource to file [" + resourceFileName + "]", e);
			return "Unable to export database resource to file [" + resourceFileName + "] " + e.getMessage();
		}
	}

	@CliCommand(value = "geotaxdb list", help = "list database resources")
	public String listResource()
	{
		try
		{
			RESTConnection connection = context.getConnection();
			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
			String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			// The reply must parse as a JSON array; a null or malformed reply throws, and the
			// Throwable handler returns only the exception message.
			JSONArray jsonArray = new JSONArray(resourceJSONStr);
			if (jsonArray.length() == 0)
			{
				return "No results";
			}
			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			// Each header pairs a column label with a JSON key; the table shows only the "name"
			// and "maxActive" fields.
			tableGenerator.addHeader("database name", "name");
			tableGenerator.addHeader("pool size", "maxActive");
			return tableGenerator.generateTable(jsonArray);
		}
		catch (CliRESTException e)
		{
			logger.debug("Unable to list database resource: " + e.getServerMessage());
			return "Unable to list database resource: " + e.getServerMessage();
		}
		catch (Throwable e)
		{
			logger.debug("Unable to list database resources", e);
			return e.getMessage();
		}
	}

	@CliCommand(value = "geotaxdb get", help = "get detail info of a database resource")
	public String getResource(@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname)
	{
		try
		{
			RESTConnection connection = context.getConnection();
			// The database name is appended to the path as typed, with no encoding.
			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname;
			String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			if (StringUtils.isEmpty(resourceJSONStr))
			{
				return "No results";
			}

			// Output is built by concatenation, and only the fields present and non-null are
			// printed. For {"maxActive":4} with no "name", the result begins with a line separator
			// and then "POOL SIZE = 4".
			String ret = "";
			JSONObject jsonObject = new JSONObject(resourceJSONStr);
			if (!jsonObject.isNull("name"))
			{
				String name = jsonObject.getString("name");
				ret += "DATABASE NAME = " + name;
			}

			if (!jsonObject.isNull("maxActive"))
			{
				// getInt throws if maxActive is not numeric; the Throwable handler then returns
				// that message.
				String poolsize = String.valueOf(jsonObject.getInt("maxActive"));
				ret += NEW_LINE + "POOL SIZE = " + poolsize;
			}

			if (!jsonObject.isNull("properties"))
			{
				// The properties value is re-parsed from its string form, so it must itself be a
				// JSON object. Each key is printed as "key = value" on its own line.
				String jsonStr = jsonObject.get("properties").toString();
				JSONObject properties = new JSONObject(jsonStr);
				for (Iterator<String> it = properties.keys(); it.hasNext();)
				{
					String key = it.next();
					String value = properties.getString(key);
					ret += NEW_LINE + key + " = " + value;
				}
			}

			return ret;
		}
		catch (CliRESTException e)
		{
			// A 404 gets a fixed "does not exist" message; any other status falls through to the
			// server's own message.
			if (e.getStatus().equals(Response.Status.NOT_FOUND))
			{
				logger.debug("Unable to get database resource: Resource does not exist");
				return "Unable to get database resource: Resource does not exist";
			}

			logger.debug("Unable to get database resource: " + e.getServerMessage());
			return "Unable to get database resource: " + e.getServerMessage();
		}
		catch (Throwable e)
		{
			logger.debug("Unable to get database resources", e);
			return e.getMessage();
		}
	}

	@CliCommand(value = "geotaxdb import", help = "import database resources")
	public String createResource(
		@CliOption(key = { "", "f", "file" }, mandatory = true, help = "Geotax database property file") String file)
	{

		try
		{
			RESTConnection connection = context.getConnection();
			File dbresourceFile = new File(file);
			// Only existence is checked here. A directory passes this check, and reading it then
			// fails into the Throwable handler.
			if (!dbresourceFile.exists())
			{
				return "Database resource file does not exist: " + dbresourceFile.getAbsoluteFile();
			}
			else
			{
				String contents = FileUtils.read(dbresourceFile);
				// The file contents are posted unchanged as JSON to the base path with the wait
				// query, and the reply body is ignored.
				connection.post(RESOURCE_SERVICE_URL + WAIT_TRUE, contents, MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);
				return "Database resource imported [" + file + "]";
			}
		}
		catch (CliRESTException e)
		{
			// A 409 is reported as the resource already existing.
			if (e.getStatus().equals(Response.Status.CONFLICT))
			{
				logger.debug("Unable to import file " + file + ": Database resource already exists");
				return "Unable to import file " + file + ": Database resource already exists";
			}
			else
			{
				logger.debug("Unable to import file " + file + ": " + e.getServerMessage());
				return "Unable to import file " + file + ": " + e.getServerMessage();
			}
		}
		catch (Throwable e)
		{
			logger.debug("Unable to import file " + file, e);
			return "Unable to import file " + file + " " + e.getMessage();
		}
	}

	@CliCommand(value = "geotaxdb delete", help = "delete a database resource")
	public String deleteResource(@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname)
	{
		try
		{
			RESTConnection connection = context.getConnection();
			connection.delete(RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname);
			return "Database resource deleted";
		}
		catch (CliRESTException e)
		{
			if (e.getStatus().equals(Response.Status.NOT_FOUND))
			{
				logger.debug("Unable to delete database resource: Resource does not exist");
				return "Unable to delete database resource: Resource does not exist";
			}

			logger.debug("Unable to create database resource: " + e.getServerMessage());
			return "Unable to create database resource: " + e.getServerMessage();
		}
		catch (Throwable e)
		{
			logger.debug("Unable to delete database resource", e);
			return e.getMessage();
		}
	}

	/**
	 * When the poolsize option is omitted the value defaults to 4. No range check is made here;
	 * the number is sent as a plain-text body to ".../poolsize".
	 */
	@CliCommand(value = "geotaxdb poolsize set", help = "set pool size of a database resource")
	public String updateResource(
		@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname,
		@CliOption(key = { "s", "poolsize" }, mandatory = false, help = "Database pool size", unspecifiedDefaultValue = "4") int maxactive)
	{
		try
		{
			RESTConnection connection = context.getConnection();

			connection.put(RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname + "/poolsize",
				String.valueOf(maxactive), MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
			return "Database " + dbname + "'s pool size set to " + maxactive;
		}
		catch (CliRESTException e)
		{
			if (e.getStatus().equals(Response.Status.NOT_FOUND))
			{
				logger.debug("Unable to update database resource: Resource does not exist");
				return "Unable to update database resource: Resource does not exist";
			}

			logger.debug("Unable to create database resource: " + e.getServerMessage());
			return "Unable to create database resource: " + e.getServerMessage();
		}
		catch (Throwable e)
		{
			logger.debug("Unable to update database resource", e);
			return e.getMessage();
		}
	}

	/**
	 * Overload of updateResource that differs only in parameter types. Both memory options are
	 * optional, so either limit can be set alone.
	 */
	@CliCommand(value = "geotaxdb memory set", help = "Set memory size of a database resource")
	public String updateResource(
		@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname,
		@CliOption(key = { "mn", "minMem" }, help = "Minimum memory size (MB)") String minimumMemory,
		@CliOption(key = { "mx", "maxMem" }, help = "Maximum memory size (MB)") String maximumMemory)
	{
		try
		{
			RESTConnection connection = context.getConnection();

			String validated;
			// The validator runs before any request is sent. A non-empty string from it is
			// returned as the command's message; an empty one lets the update proceed.
			if (!(validated = MemorySettingValidator.validate(minimumMemory, maximumMemory)).isEmpty())
				return validated;

			JSONObject memorySettings = new JSONObject();
			// Only the limits that were given go into the JSON body. With only minMem 512 the body
			// is {"minimumMemory":512} and the message ends "512MB minimum".
			if (minimumMemory != null)
				memorySettings.put("minimumMemory", Integer.valueOf(minimumMemory));
			if (maximumMemory != null)
				memorySettings.put("maximumMemory", Integer.valueOf(maximumMemory));
			connection.put(RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname + "/memory",
				memorySettings.toString(), MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
			String message = "Database " + dbname + "'s memory size set to ";
			if (minimumMemory != null)
				message += minimumMemory + "MB minimum";
			if (maximumMemory != null)
				message += (minimumMemory != null ? " and " : "") + maximumMemory + "MB maximum";
			return message;
		}
		catch (CliRESTException e)
		{
			// Unlike the other commands, failures here are logged at error level, and null is
			// returned instead of a message string.
			if (e.getStatus().equals(Response.Status.NOT_FOUND))
			{
				logger.error("Unable to update dbresource: Resource does not exist");
				return null;
			}

			logger.error("Unable to create dbresource: " + e.getServerMessage());
			return null;
		}
		catch (Throwable e)
		{
			logger.error("Unable to update dbresource", e);
			return null;
		}
	}
}
