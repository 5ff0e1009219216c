package Requests.Projects;

import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.Token;

import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Access projects in the Platform by using web-services
 */
public class ProjectExplorer {

	/**
	 * Finds a project by its name
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param name: project name as "owner/project"
	 * @return the {@link Project}, or null if there is none with that name
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static Project findProjectByName(String host, Token token, String name)
			throws InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		Response response = webTarget.path("projects").request("application/json;charset=UTF-8")
				.header("Authorization", token.getTokenType() + token.getAccessToken()).get();

		int status = response.getStatus();

		if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
			throw new InvalidLoginOrPasswordException();
		}
		Project found = null;
		if (status == Status.OK.getStatusCode()) { // 200 OK
			for (Project project : response.readEntity(new GenericType<List<Project>>() {})) {
				if (project.getName().equals(name)) {
					found = project;
				}
			}
		}
		client.close();
		return found;
	}
}
