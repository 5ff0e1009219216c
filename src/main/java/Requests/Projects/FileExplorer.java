package Requests.Projects;

import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.Normalizer;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

/**
 * Access files in the Platform by using web-services
 */
public class FileExplorer {

	/**
	 * Removes combining marks (\p{InCombiningDiacriticalMarks}), modifier letters (\p{IsLm}) and
	 * modifier symbols (\p{IsSk}). It only reaches accents after NFD has split them from their
	 * base letters.
	 */
	private static final Pattern DIACRITICS_AND_FRIENDS = Pattern
			.compile("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+");

	/**
	 * Uploads a file in the Platform
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param project: Project object
	 * @param projectFolderPath: file serverpath <em>("root" mandatory in the begin)</em>
	 * @param localFilePath: local file path
	 * @param fileName: destin file name
	 * @return {@link FileUpload} object with uploaded file information
	 * @throws ProjectOrFileNotFoundException if project or path doesn't exist
	 * @throws PermissionException If user hasn't read permission in the folder
	 */
	public static FileUpload uploadFile(String host, Token token,
			Project project, String projectFolderPath, String localFilePath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException {
		// The form part must be named "file". The default file name taken from the local path is
		// replaced below.
		FileDataBodyPart filePart = new FileDataBodyPart("file", new File(
				localFilePath));
		MultiPart multipartEntity = null;
		FormDataMultiPart form = null;
		Client client = ClientBuilder.newClient();
		try {
			WebTarget webTarget = client.target(host).register(MultiPartFeature.class);
			// The server stores the upload under fileName rather than under the local file's own
			// name.
			filePart.setContentDisposition(FormDataContentDisposition.name(
					"file").fileName(validateFileName(fileName)).build());
			form = new FormDataMultiPart();
			form.field("uploadType", "multipart");
			multipartEntity = form.bodyPart(filePart);

			// Unlike the download and remove calls, the folder path goes into the URL as plain
			// segments, not Base64. The scheme here is the literal "Bearer " rather than
			// token.getTokenType().
			Response response = webTarget.path("projects").path(project.getId())
					.path("files").path(projectFolderPath)
					.request("application/json;charset=UTF-8")
					.header("Authorization", "Bearer " + token.getAccessToken())
					.post(Entity.entity(multipartEntity, "multipart/form-data"));
			int status = response.getStatus();
			if (status == Status.FORBIDDEN.getStatusCode()) { // 403 Forbidden (no write permission)
				throw new PermissionException();
			} else if (status == Status.NOT_FOUND.getStatusCode()) { // 404 Not Found
				throw new ProjectOrFileNotFoundException();
			}
			return response.readEntity(FileUpload.class);

		} finally {
			// Close failures are ignored so they cannot replace the returned value or an exception
			// thrown by the request.
			if (multipartEntity != null) {
				try {
					multipartEntity.close();
				} catch (IOException ex) {
					// faz nada
				}
				multipartEntity = null;
			}
			if (form != null) {
				try {
					form.close();
				} catch (IOException ex) {
					// faz nada
				}
				form = null;
			}
			client.close();
		}
	}

	/**
	 * Deletes spaces, quotes and the listed punctuation, then strips accents. Dots, hyphens and
	 * underscores are kept. For example, "Relatório final (v2).txt" becomes
	 * "Relatoriofinalv2.txt". A null name throws NullPointerException.
	 */
	private static String validateFileName(String fileName) {
		return stripDiacritics(fileName.replaceAll("[ \"'!@#$%¨&*()+`´{}^~:;?/°><,|\\[\\]\\\\]", ""));
	}

	/**
	 * NFD turns "é" into "e" plus a combining acute, which the pattern then deletes. Characters
	 * with no decomposition, such as "ø", pass through unchanged.
	 */
	private static String stripDiacritics(String str) {
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = DIACRITICS_AND_FRIENDS.matcher(str).replaceAll("");
		return str;
	}
	
	/**
	 * Downloads a text file from the Platform
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param project: Project object
	 * @param projectFolderPath: file serverpath <em>("root" mandatory in the begin)</em>
	 * @param fileName: destin file name
	 * @return Text file content
	 * @throws ProjectOrFileNotFoundException if project or path doesn't exist
	 * @throws PermissionException if User hasn't read permission in the folder
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static String downloadTextFile(String host, Token token,
			Project project, String projectFolderPath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		// The server addresses a file by the Base64 of its path. For "root", only fileName is
		// encoded, so "a.txt" becomes "YS50eHQ=". Otherwise the folder and "/" are prefixed, or
		// the folder alone is encoded when fileName is null. Under "root", fileName must not be
		// null.
		String fileId = Base64.getEncoder().encodeToString(((projectFolderPath.equals("root")) ? fileName
				: (projectFolderPath + (fileName == null ? "" : "/" + fileName))).getBytes());
		WebTarget fileTarget = webTarget.path("projects")
				.path(project.getId()).path("files").path(fileId);
		Invocation.Builder invocationBuilder = fileTarget.request();

		// Type and token are joined with nothing between them, so any separator must already be
		// part of getTokenType().
		Response response = invocationBuilder.header("Authorization",
				token.getTokenType() + token.getAccessToken()).get();

		int status = response.getStatus();

		// Only 200 yields content. 400 is reported as an authentication failure.
		if (status == Status.OK.getStatusCode()) { // 200 OK
			String text = response.readEntity(String.class);
			client.close();
			return text;
		} else {
			client.close();
			if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
				throw new InvalidLoginOrPasswordException();
			} else if (status == Status.FORBIDDEN.getStatusCode()) { // 403 Forbidden (no read permission)
				throw new PermissionException();
			} else if (status == Status.NOT_FOUND.getStatusCode()) { // 404 Not Found
				throw new ProjectOrFileNotFoundException();
			}
		}
		// Reached only for statuses other than 200, 400, 403 and 404. Callers then get null.
		return null;
	}
	
	/**
	 *  Downloads a binary file from the Platform
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param project: Project object
	 * @param projectFolderPath: file server path <em>("root" mandatory in the begin)</em>
	 * @param fileName: destin file name
	 * @return file content as InputStream object
	 * @throws ProjectOrFileNotFoundException if project or path doesn't exist
	 * @throws PermissionException if User hasn't read permission in the folder
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static InputStream downloadBinaryFile(String host, Token token,
			Project project, String projectFolderPath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		String fileId = Base64.getEncoder().encodeToString(((projectFolderPath.equals("root")) ? fileName
				: (projectFolderPath + (fileName == null ? "" : "/" + fileName))).getBytes());
		WebTarget fileTarget = webTarget.path("projects")
				.path(project.getId()).path("files").path(fileId);
		Invocation.Builder invocationBuilder = fileTarget.request();

		Response response = invocationBuilder.header("Authorization",
				token.getTokenType() + token.getAccessToken()).get();

		int status = response.getStatus();

		if (status == Status.OK.getStatusCode()) { // 200 OK
			// The stream reads from the still-open response, and the caller owns and must close
			// it.
			return response.readEntity(InputStream.class);
		} else {
			client.close();
			if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
				throw new InvalidLoginOrPasswordException();
			} else if (status == Status.FORBIDDEN.getStatusCode()) { // 403 Forbidden (no read permission)
				throw new PermissionException();
			} else if (status == Status.NOT_FOUND.getStatusCode()) { // 404 Not Found
				throw new ProjectOrFileNotFoundException();
			}
		}
		return null;
	}
	
	/**
	 * Downloads a large file from the Platform
	 * Platform prepares a download link which is used to generate the file in the local path.
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param project: Project object
	 * @param projectFolderPath: file server path <em>("root" mandatory in the begin)</em>
	 * @param fileName: destin file name
	 * @param destinFileName: destin file name to save the file
	 * @throws ProjectOrFileNotFoundException if project or path doesn't exist
	 * @throws PermissionException if User hasn't read permission in the folder
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static void downloadLargeFile(String host, Token token,
			Project project, String projectFolderPath, String fileName, String destinFileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		String fileId = Base64.getEncoder().encodeToString(((projectFolderPath.equals("root")) ? fileName
				: (projectFolderPath + (fileName == null ? "" : "/" + fileName))).getBytes());
		// The "link" resource returns a FileLink. Its URL is then fetched without the
		// Authorization header.
		WebTarget linkTarget = webTarget.path("projects")
				.path(project.getId()).path("files").path(fileId).path("link");
		Invocation.Builder invocationBuilder = linkTarget.request("application/json;charset=UTF-8");

		Response response = invocationBuilder.header("Authorization",
				token.getTokenType() + token.getAccessToken()).get();

		int status = response.getStatus();

		if (status == Status.OK.getStatusCode()) { // 200 OK
			FileLink link = response.readEntity(FileLink.class);
			client.close();
			try {
				File file = new File(destinFileName);
				// A bare file name has no parent, so getParentFile() is null and no directories
				// are created.
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				// This has no effect if the file already exists. The FileOutputStream below
				// truncates it either way.
				file.createNewFile();
				URL website = new URL(link.getUrl());
				try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
						FileOutputStream fos = new FileOutputStream(destinFileName)) {
					// The channel wraps a blocking stream, so Long.MAX_VALUE copies everything up to
					// end of stream.
					fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				}
			} catch (MalformedURLException e) {
				// These errors are rethrown as the ProcessingException that the client gives for
				// its own I/O failures.
				throw new ProcessingException(e);
			} catch (FileNotFoundException e) {
				throw new ProcessingException(e);
			} catch (IOException e) {
				throw new ProcessingException(e);
			}
		} else {
			client.close();
			if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
				throw new InvalidLoginOrPasswordException();
			} else if (status == Status.FORBIDDEN.getStatusCode()) { // 403 Forbidden (no read permission)
				throw new PermissionException();
			} else if (status == Status.NOT_FOUND.getStatusCode()) { // 404 Not Found
				throw new ProjectOrFileNotFoundException();
			} else {
				throw new ProcessingException("Unexpected status " + status);
			}
		}
	}
	
	/**
	 * Removes a file from the Platform
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param project: Project object
	 * @param projectFolderPath: file server path <em>("root" mandatory in the begin)</em>
	 * @param fileName: destin file name
	 * @throws ProjectOrFileNotFoundException if project or path doesn't exist
	 * @throws PermissionException if User hasn't read permission in the folder
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static void removeFile(String host, Token token,
			Project project, String projectFolderPath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		String fileId = Base64.getEncoder().encodeToString(((projectFolderPath.equals("root")) ? fileName
				: (projectFolderPath + (fileName == null ? "" : "/" + fileName))).getBytes());
		WebTarget fileTarget = webTarget.path("projects")
				.path(project.getId()).path("files").path(fileId);
		Invocation.Builder invocationBuilder = fileTarget.request();

		Response response = invocationBuilder.header("Authorization",
				token.getTokenType() + token.getAccessToken()).delete();

		int status = response.getStatus();
		client.close();

		// 400, 403 and 404 map to the exceptions below. Any other status outside 2xx throws
		// ProcessingException.
		if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
			throw new InvalidLoginOrPasswordException();
		} else if (status == Status.FORBIDDEN.getStatusCode()) { // 403 Forbidden (no read permission)
			throw new PermissionException();
		} else if (status == Status.NOT_FOUND.getStatusCode()) { // 404 Not Found
			throw new ProjectOrFileNotFoundException();
		} else if (Status.Family.familyOf(status) != Status.Family.SUCCESSFUL) {
			throw new ProcessingException("Unexpected status " + status);
		}
	}
	
}
