/*
 * Runs RESTMonitor's main in a separate JVM, using the current java binary and class path, against
 * a PlatformServer started once on a free port for the class. Each test gets a fresh folder,
 * writes two input files and a config.properties there, starts the process with that folder as
 * working directory and waits for its exit code, with stdout and stderr merged into log.txt. One
 * test checks that a run leaves two zip copies, each holding both inputs; the other checks that an
 * empty output_file ends the process with code 1 and the expected log message.
 */
package zalvoza.rest.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import platform.PlatformServer;

/**
 * RESTMonitor run as its own process against the stand-in Platform server
 */
public class RESTMonitorTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = PlatformServer.start(0, Paths.get("stubs", "accounts.txt"), temp.newFolder().toPath());
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** runs the monitor in the folder with a config whose output_file is given; its log goes to log.txt */
	private static int run(File folder, String outputFile) throws Exception {
		// The contents "um" (2 bytes) and "dois" (4 bytes) are later compared with the sizes of
		// the zip entries.
		Files.write(new File(folder, "in1.txt").toPath(), "um".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "in2.txt").toPath(), "dois".getBytes(StandardCharsets.UTF_8));
		List<String> config = Arrays.asList("java.util.logging.ConsoleHandler.level=FINE",
				"host=http://localhost:" + server.getAddress().getPort() + "/", "username=monitor",
				"password=monitor123", "project=demo", "projectFolderPath=root", "input_file_1=in1.txt",
				"input_file_2=in2.txt", "output_file=" + outputFile);
		Files.write(new File(folder, "config.properties").toPath(), config);
		// Uses the running JVM's java binary and class path so the child process runs the same
		// compiled classes.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), RESTMonitor.class.getName(), "config.properties")
				.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "log.txt")).start();
		// Blocks until the monitor exits and returns its exit code.
		return process.waitFor();
	}

	@Test
	public void checksTheServerEndToEnd() throws Exception {
		File folder = temp.newFolder();
		assertEquals(0, run(folder, "saida.zip"));
		// A successful run is expected to leave the output under its own name and again with an
		// OUTRO prefix; both copies are checked the same way.
		for (String copy : new String[] { "saida.zip", "OUTROsaida.zip" }) {
			try (ZipFile zip = new ZipFile(new File(folder, copy))) {
				assertEquals(2, zip.size());
				// The entries are expected as input1.txt and input2.txt, not under the local names
				// in1.txt and in2.txt, with sizes 2 and 4.
				assertEquals("um".length(), zip.getEntry("input1.txt").getSize());
				assertEquals("dois".length(), zip.getEntry("input2.txt").getSize());
			}
		}
	}

	@Test
	public void failsOnAnEmptyProperty() throws Exception {
		File folder = temp.newFolder();
		// An empty output_file value is expected to end the process with code 1.
		assertEquals(1, run(folder, ""));
		assertTrue(new String(Files.readAllBytes(new File(folder, "log.txt").toPath()), StandardCharsets.UTF_8)
				.contains("FALHA: A propriedade output_file é obrigatória"));
	}
}
