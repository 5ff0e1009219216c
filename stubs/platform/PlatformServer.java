/*
 * Stand-in for the Platform server, which can't be had here: a small working replacement written
 * from the calls of the Requests.* client, for the tests and for trying the monitor. Accounts and
 * projects come from stubs/accounts.txt; project files live on disk under the folder named at
 * start; the one algorithm, "zip", really zips the job's inputs.
 */
package platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

import com.sun.net.httpserver.HttpServer;

@javax.ws.rs.Path("/")
public class PlatformServer {

	private static final String FILE = "projects/{id}/files/{path: .+}";

	private final Map<String, String> passwords = new HashMap<String, String>();

	/** project id -> "owner/project" */
	private final Map<String, String> projects = new LinkedHashMap<String, String>();

	/** token -> login */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private final Map<String, Path> links = new ConcurrentHashMap<String, Path>();

	private final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<String, Map<String, Object>>();

	private final ExecutorService runner = Executors.newSingleThreadExecutor();

	private final Path folder;

	/**
	 * @param accounts: file of lines "login password project..."
	 * @param folder: where the projects' files are kept
	 */
	public PlatformServer(Path accounts, Path folder) throws IOException {
		this.folder = folder;
		for (String line : Files.readAllLines(accounts)) {
			String[] words = line.trim().split("\\s+");
			if (words.length < 2 || words[0].startsWith("#")) {
				continue;
			}
			passwords.put(words[0], words[1]);
			for (int i = 2; i < words.length; i++) {
				String id = String.valueOf(projects.size() + 1);
				projects.put(id, words[0] + "/" + words[i]);
				Files.createDirectories(folder.resolve(id));
			}
		}
	}

	/**
	 * Starts the server on localhost
	 * @param port: port to listen on, 0 for a free one
	 */
	public static HttpServer start(int port, Path accounts, Path folder) throws IOException {
		return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"),
				new ResourceConfig().register(MultiPartFeature.class)
						.registerInstances(new PlatformServer(accounts, folder)));
	}

	/**
	 * @param args: port and files folder
	 */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get("stubs", "accounts.txt"),
				Files.createDirectories(Paths.get(args[1])));
		System.out.println("Platform stand-in listening on port " + server.getAddress().getPort());
		Thread.currentThread().join();
	}

	@POST
	@javax.ws.rs.Path("authentication")
	@Produces(MediaType.APPLICATION_JSON)
	public Response authenticate(@FormParam("login") String login, @FormParam("password") String password) {
		if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		if (!password.equals(passwords.get(login))) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, login);
		return Response.ok(map("accessToken", token, "tokenType", "Bearer ")).build();
	}

	@GET
	@javax.ws.rs.Path("projects")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Object> projects(@HeaderParam("Authorization") String authorization) {
		login(authorization);
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, String> project : projects.entrySet()) {
			list.add(map("id", project.getKey(), "name", project.getValue()));
		}
		return list;
	}

	@GET
	@javax.ws.rs.Path("algorithms")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Object> algorithms(@HeaderParam("Authorization") String authorization) {
		login(authorization);
		return Collections.<Object>singletonList(map("id", "zip", "name", "zip", "versions",
				Collections.singletonList(map("id", "1.0"))));
	}

	/** stores the "file" part under its sent name in the folder that the path names */
	@POST
	@javax.ws.rs.Path(FILE)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Object> upload(@HeaderParam("Authorization") String authorization,
			@PathParam("id") String id, @PathParam("path") String path,
			@FormDataParam("file") InputStream content,
			@FormDataParam("file") FormDataContentDisposition disposition) throws IOException {
		Path target = resolve(authorization, id, path);
		if (!Files.isDirectory(target)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		Files.copy(content, target.resolve(disposition.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		return map("name", disposition.getFileName());
	}

	@GET
	@javax.ws.rs.Path(FILE)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public File download(@HeaderParam("Authorization") String authorization,
			@PathParam("id") String id, @PathParam("path") String fileId) {
		return file(authorization, id, fileId).toFile();
	}

	@GET
	@javax.ws.rs.Path(FILE + "/link")
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Object> link(@HeaderParam("Authorization") String authorization,
			@PathParam("id") String id, @PathParam("path") String fileId, @Context UriInfo uriInfo) {
		String key = UUID.randomUUID().toString();
		links.put(key, file(authorization, id, fileId));
		return map("url", uriInfo.getBaseUriBuilder().path("links").path(key).build().toString());
	}

	/** serves a file of {@link #link} without a token */
	@GET
	@javax.ws.rs.Path("links/{key}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public File linked(@PathParam("key") String key) {
		Path file = links.get(key);
		if (file == null || !Files.isRegularFile(file)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return file.toFile();
	}

	@DELETE
	@javax.ws.rs.Path(FILE)
	public void remove(@HeaderParam("Authorization") String authorization,
			@PathParam("id") String id, @PathParam("path") String fileId) throws IOException {
		Files.delete(file(authorization, id, fileId));
	}

	/** starts the job on the runner thread and answers its id */
	@POST
	@javax.ws.rs.Path("jobs")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response submit(@HeaderParam("Authorization") String authorization, Map<String, Object> job) {
		final Path top = resolve(authorization, String.valueOf(job.get("projectId")), "root");
		if (!"zip".equals(job.get("algorithmId"))) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		final Object args = job.get("args");
		String jobId = UUID.randomUUID().toString();
		final Map<String, Object> info = new ConcurrentHashMap<String, Object>(
				map("jobId", jobId, "status", "SCHEDULED"));
		jobs.put(jobId, info);
		runner.submit(() -> {
			info.put("status", "RUNNING");
			info.put("exitStatus", zip(top, (Map<?, ?>) args) ? "SUCCESS" : "FAILURE");
			info.put("status", "FINISHED");
		});
		return Response.status(Response.Status.CREATED).entity(jobId).build();
	}

	@GET
	@javax.ws.rs.Path("jobs/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Object> job(@HeaderParam("Authorization") String authorization,
			@PathParam("id") String jobId) {
		login(authorization);
		Map<String, Object> info = jobs.get(jobId);
		if (info == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return info;
	}

	/** zips the files named by ENTRADA (a list of names, or one) into the one named by SAIDA */
	private static boolean zip(Path top, Map<?, ?> args) {
		try {
			Object input = args.get("ENTRADA");
			List<?> names = input instanceof List ? (List<?>) input : Collections.singletonList(input);
			for (Object name : names) {
				if (!Files.isRegularFile(top.resolve(name.toString()))) {
					return false;
				}
			}
			try (ZipOutputStream zip = new ZipOutputStream(
					Files.newOutputStream(top.resolve(args.get("SAIDA").toString())))) {
				for (Object name : names) {
					zip.putNextEntry(new ZipEntry(name.toString()));
					Files.copy(top.resolve(name.toString()), zip);
					zip.closeEntry();
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** the login of a known token, else 400 */
	private String login(String authorization) {
		String login = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
		if (login == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		return login;
	}

	/** a path in a project of the token's login, "root" being its top folder */
	private Path resolve(String authorization, String id, String path) {
		String login = login(authorization);
		String name = projects.get(id);
		if (name == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		if (!name.startsWith(login + "/")) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		return folder.resolve(id).resolve(path.replaceFirst("^root(/|$)", ""));
	}

	/** the file whose id is the Base64 of its path */
	private Path file(String authorization, String id, String fileId) {
		Path file = resolve(authorization, id,
				new String(Base64.getDecoder().decode(fileId), StandardCharsets.UTF_8));
		if (!Files.isRegularFile(file)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return file;
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
