/*
 * Drives the geotaxdb shell commands through one Spring Shell JLine component and checks the exact
 * text each command returns. Each test gets a new in-process resource server on a free port, and
 * the server's URL goes into the system property named by CliContext.SERVER_URL_PROPERTY before
 * the test runs. Because the server is new each time, every test starts with no resources and must
 * import them itself through importResources.
 */
package com.pb.spectrum.geotax.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;

import com.pb.spectrum.api.cli.CliContext;
import com.sun.net.httpserver.HttpServer;

import server.DbResourceServer;

public class GeotaxDatabaseCommandsTest
{
	/**
	 * Two resources: gtxdb with pool size 4 and one path property, and ptdb with pool size 2 and
	 * no properties. The list, get and poolsize tests compare against these values.
	 */
	private static final String RESOURCES = "[{\"product\":\"Enterprise Tax Module\",\"module\":\"gtx\",\"name\":\"gtxdb\",\"maxActive\":4,\"properties\":{\"path\":\"/data/gtx\"}},"
		+ "{\"product\":\"Enterprise Tax Module\",\"module\":\"gtx\",\"name\":\"ptdb\",\"maxActive\":2,\"properties\":{}}]";

	/**
	 * Static, so Bootstrap runs once per class and every test shares this one shell.
	 */
	private static JLineShellComponent shell;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	@BeforeClass
	public static void startShell()
	{
		shell = new Bootstrap().getJLineShellComponent();
	}

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port. The empty server is what makes the "No results"
		// check in listShowsNamesAndPoolSizes hold.
		server = DbResourceServer.start(0);
		// This has to be set after start, because the port is only known once the server is bound.
		System.setProperty(CliContext.SERVER_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private static String run(String command)
	{
		return (String) shell.executeCommand(command).getResult();
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private String importResources() throws Exception
	{
		// TemporaryFolder.newFile throws if the file already exists, so call this at most once per
		// test.
		File file = folder.newFile("resources.json");
		Files.write(file.toPath(), RESOURCES.getBytes(StandardCharsets.UTF_8));
		// Checking the success message here makes every test that imports fail at once if import
		// breaks.
		assertEquals("Database resource imported [" + file + "]", run("geotaxdb import --file " + file));
		return file.getPath();
	}

	@Test
	public void importStoresResourcesOnceAndReportsMissingFile() throws Exception
	{
		String file = importResources();
		// The same file a second time is refused. For the missing file only the prefix is checked,
		// so the path that follows it may take any form.
		assertEquals("Unable to import file " + file + ": Database resource already exists", run("geotaxdb import --file " + file));
		assertTrue(run("geotaxdb import --file missing.json").startsWith("Database resource file does not exist: "));
	}

	@Test
	public void listShowsNamesAndPoolSizes() throws Exception
	{
		assertEquals("No results", run("geotaxdb list"));
		importResources();
		String table = run("geotaxdb list");
		// (?s) lets .* cross line breaks, and " +" absorbs the column padding. The pattern also
		// needs the gtxdb row before the ptdb row, which is import order.
		assertTrue(table, table.matches("(?s).*\\| database name \\| pool size \\|.*\\| gtxdb +\\| 4 +\\|.*\\| ptdb +\\| 2 +\\|.*"));
	}

	@Test
	public void getShowsResourceOrThatItDoesNotExist() throws Exception
	{
		importResources();
		// get separates its lines with the platform separator, so the expected text is built with
		// it.
		String nl = System.lineSeparator();
		assertEquals("DATABASE NAME = gtxdb" + nl + "POOL SIZE = 4" + nl + "path = /data/gtx", run("geotaxdb get --name gtxdb"));
		assertEquals("Unable to get database resource: Resource does not exist", run("geotaxdb get --name nodb"));
	}

	@Test
	public void exportWritesTheListToFile() throws Exception
	{
		importResources();
		// out/sub does not exist yet, so export must create both directories before it writes
		// GeotaxDbResource.txt.
		File dir = new File(folder.getRoot(), "out/sub");
		assertEquals("Database resource exported to file [" + new File(dir, "GeotaxDbResource.txt") + "]", run("geotaxdb export --directory " + dir));
		String written = read(new File(dir, "GeotaxDbResource.txt"));
		assertTrue(written, written.contains("\"name\":\"gtxdb\"") && written.contains("\"name\":\"ptdb\""));
	}

	@Test
	public void deleteRemovesResourceOnce() throws Exception
	{
		importResources();
		assertEquals("Database resource deleted", run("geotaxdb delete --name ptdb"));
		// Deleting the same name a second time reports that the resource is gone.
		assertEquals("Unable to delete database resource: Resource does not exist", run("geotaxdb delete --name ptdb"));
	}

	@Test
	public void poolsizeSetChangesPoolSize() throws Exception
	{
		importResources();
		assertEquals("Database gtxdb's pool size set to 8", run("geotaxdb poolsize set --name gtxdb --poolsize 8"));
		assertTrue(run("geotaxdb get --name gtxdb").contains("POOL SIZE = 8"));
		// An unknown name reports the missing resource even though --poolsize is not given.
		assertEquals("Unable to update database resource: Resource does not exist", run("geotaxdb poolsize set --name nodb"));
	}

	@Test
	public void memorySetSendsValidSettingsOnly() throws Exception
	{
		importResources();
		assertEquals("Database gtxdb's memory size set to 2048MB maximum", run("geotaxdb memory set --name gtxdb --maxMem 2048"));
		// Exporting is the only way here to see what the memory command stored on the server.
		run("geotaxdb export --directory " + folder.getRoot());
		String written = read(new File(folder.getRoot(), "GeotaxDbResource.txt"));
		// Only --maxMem was given, so no minimumMemory may reach the stored resource.
		assertTrue(written, written.contains("\"maximumMemory\":2048") && !written.contains("minimumMemory"));
		// Minimum 4096 above maximum 1024 is rejected with a memory message, not a
		// missing-resource message, so validation happens before the server is asked about nodb.
		assertTrue(run("geotaxdb memory set --name nodb --minMem 4096 --maxMem 1024").startsWith("Minimum memory"));
		// A valid setting for an unknown name returns null, unlike delete and poolsize set, which
		// report the missing resource.
		assertNull(run("geotaxdb memory set --name nodb --maxMem 1024"));
	}
}
