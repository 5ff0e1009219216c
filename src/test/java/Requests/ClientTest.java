/*
 * Exercises the Requests.* client end to end against a PlatformServer started in this JVM on a
 * free port, with accounts read from stubs/accounts.txt and project files kept in a JUnit
 * temporary folder. The server, host URL, token and the "monitor/demo" project are set up once in
 * start and shared by all tests, so every test depends on that first authentication having worked.
 * Tests put files into the project's root folder through the upload helper, then drive downloads,
 * removals and zip jobs on them. Failure cases check which exception each client call turns an
 * HTTP status into, including a second local server that always answers 500.
 */
package Requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import Requests.Algorithms.Algorithm;
import Requests.Algorithms.AlgorithmExplorer;
import Requests.Authentication.Authentication;
import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.LoginOrPasswordNotProvidedException;
import Requests.Authentication.Token;
import Requests.Jobs.JobInfo;
import Requests.Jobs.JobServices;
import Requests.Projects.FileExplorer;
import Requests.Projects.PermissionException;
import Requests.Projects.Project;
import Requests.Projects.ProjectExplorer;
import Requests.Projects.ProjectOrFileNotFoundException;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.ws.rs.ProcessingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import platform.PlatformServer;

/**
 * The Requests.* client against the stand-in Platform server
 */
public class ClientTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static HttpServer server;

	private static String host;

	private static Token token;

	private static Project project;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; the chosen one is read back from the server's
		// address on the next line.
		server = PlatformServer.start(0, Paths.get("stubs", "accounts.txt"), temp.newFolder().toPath());
		// The trailing slash puts the client's path("...") segments directly under the server
		// root.
		host = "http://localhost:" + server.getAddress().getPort() + "/";
		// Done once for the class; if it throws, start fails and every test of the class fails
		// with it.
		token = Authentication.authenticate(host, "monitor", "monitor123");
		project = ProjectExplorer.findProjectByName(host, token, "monitor/demo");
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
		server.stop(0);
	}

	/**
	 * Writes the content as UTF-8 to a new local temp file, uploads it to the project's "root"
	 * folder under the given name and returns the name the server reports having stored.
	 */
	private static String upload(String name, String content) throws Exception {
		File local = temp.newFile();
		Files.write(local.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return FileExplorer.uploadFile(host, token, project, "root", local.getPath(), name).getName();
	}

	@Test
	public void authenticates() throws Exception {
		assertNotNull(token.getAccessToken());
		// A known login with a wrong password gets 401, which authenticate maps to
		// InvalidLoginOrPasswordException.
		assertThrows(InvalidLoginOrPasswordException.class,
				() -> Authentication.authenticate(host, "monitor", "wrong"));
		// An empty password gets 400 from this server, which authenticate maps to
		// LoginOrPasswordNotProvidedException.
		assertThrows(LoginOrPasswordNotProvidedException.class,
				() -> Authentication.authenticate(host, "monitor", ""));
	}

	@Test
	public void findsProjectsAndAlgorithms() throws Exception {
		assertEquals("monitor/demo", project.getName());
		// No listed project has this name, so the search loop leaves found as null.
		assertNull(ProjectExplorer.findProjectByName(host, token, "monitor/none"));
		Algorithm zip = AlgorithmExplorer.findAlgorithmByName(host, token, "zip");
		assertEquals(1, zip.getVersions().size());
		assertNull(AlgorithmExplorer.findAlgorithmByName(host, token, "unzip"));
	}

	@Test
	public void uploadsDownloadsAndRemovesFiles() throws Exception {
		// The expected stored name has the accent, spaces and parentheses of the sent name
		// removed, "Relatório final (v2).txt" giving "Relatoriofinalv2.txt"; the later calls must
		// use that stored name.
		assertEquals("Relatoriofinalv2.txt", upload("Relatório final (v2).txt", "conteúdo"));
		assertEquals("conteúdo", FileExplorer.downloadTextFile(host, token, project, "root", "Relatoriofinalv2.txt"));
		// A Scanner with the \A delimiter returns the whole stream as one token.
		try (InputStream stream = FileExplorer.downloadBinaryFile(host, token, project, "root", "Relatoriofinalv2.txt")) {
			assertEquals("conteúdo", new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
		}
		// The "large" folder does not exist beforehand, so this also checks that the download
		// still ends up at that path.
		File large = new File(temp.getRoot(), "large/copy.txt");
		FileExplorer.downloadLargeFile(host, token, project, "root", "Relatoriofinalv2.txt", large.getPath());
		assertEquals("conteúdo", new String(Files.readAllBytes(large.toPath()), StandardCharsets.UTF_8));

		FileExplorer.removeFile(host, token, project, "root", "Relatoriofinalv2.txt");
		// Once removed, the file lookup answers 404, which is mapped to
		// ProjectOrFileNotFoundException.
		assertThrows(ProjectOrFileNotFoundException.class,
				() -> FileExplorer.downloadTextFile(host, token, project, "root", "Relatoriofinalv2.txt"));
		// A project of another login, so file calls on it are expected to be refused with
		// PermissionException.
		Project other = ProjectExplorer.findProjectByName(host, token, "outro/privado");
		assertThrows(PermissionException.class,
				() -> FileExplorer.removeFile(host, token, other, "root", "a.txt"));
		// An empty file is enough because the refusal comes before any content matters.
		File local = temp.newFile();
		assertThrows(PermissionException.class,
				() -> FileExplorer.uploadFile(host, token, other, "root", local.getPath(), "a.txt"));
		// The folder "root/none" does not exist, so the upload is expected to give the not-found
		// exception.
		assertThrows(ProjectOrFileNotFoundException.class,
				() -> FileExplorer.uploadFile(host, token, project, "root/none", local.getPath(), "a.txt"));
	}

	@Test
	public void reportsFailedTransfers() throws Exception {
		upload("c.txt", "c");
		// The target path is the temp root, an existing directory, so writing the download there
		// is expected to fail as a ProcessingException.
		assertThrows(ProcessingException.class, () -> FileExplorer.downloadLargeFile(host, token, project,
				"root", "c.txt", temp.getRoot().getPath()));

		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		failing.createContext("/", exchange -> {
			// A length of -1 sends the 500 with no body, for every path.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		String failingHost = "http://localhost:" + failing.getAddress().getPort() + "/";
		try {
			// A 500 is expected to surface as ProcessingException rather than as one of the
			// checked exceptions.
			assertThrows(ProcessingException.class, () -> FileExplorer.downloadLargeFile(failingHost, token,
					project, "root", "c.txt", new File(temp.getRoot(), "c.txt").getPath()));
			assertThrows(ProcessingException.class,
					() -> FileExplorer.removeFile(failingHost, token, project, "root", "c.txt"));
		} finally {
			// Inside finally so the extra server is stopped even when an assertion fails.
			failing.stop(0);
		}
	}

	@Test
	public void runsJobs() throws Exception {
		upload("a.txt", "a");
		upload("b.txt", "b");
		Algorithm zip = AlgorithmExplorer.findAlgorithmByName(host, token, "zip");
		Map<String, Object> args = new HashMap<String, Object>();
		// The zip algorithm takes the names in ENTRADA and writes the archive named by SAIDA into
		// the project's root folder.
		args.put("ENTRADA", Arrays.asList("a.txt", "b.txt"));
		args.put("SAIDA", "ab.zip");
		assertEquals(JobInfo.ExitStatusEnum.SUCCESS, run(zip, args));

		// Reuses the map with only the input replaced by a file that was never uploaded, so the
		// job is expected to end with FAILURE.
		args.put("ENTRADA", Collections.singletonList("missing.txt"));
		assertEquals(JobInfo.ExitStatusEnum.FAILURE, run(zip, args));
	}

	/**
	 * Submits with the algorithm's first version, priority 0 and no email, then waits by polling
	 * until the job is finished.
	 */
	private static JobInfo.ExitStatusEnum run(Algorithm zip, Map<String, Object> args) throws Exception {
		String jobId = JobServices.submitJob(host, token, project, zip, zip.getVersions().get(0),
				"test", 0, false, new String[] {}, args);
		JobServices.awaitJobEnd(host, token, JobServices.getJobInfo(host, token, jobId));
		// awaitJobEnd returns nothing, so the finished job is queried once more to read its exit
		// status.
		return JobServices.getJobInfo(host, token, jobId).getExitStatus();
	}
}
