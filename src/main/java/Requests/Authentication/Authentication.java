package Requests.Authentication;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Authenticates in the Platform by using web-services
 */
public class Authentication {

	/**
	 * Asks the Platform for an authentication token
	 * @param host: Platform address
	 * @param username: user login
	 * @param password: user password
	 * @return {@link Token} to be sent in the other requests
	 * @throws LoginOrPasswordNotProvidedException if login or password is missing
	 * @throws InvalidLoginOrPasswordException if login or password is wrong
	 */
	public static Token authenticate(String host, String username, String password)
			throws LoginOrPasswordNotProvidedException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		Form form = new Form().param("login", username).param("password", password);
		Response response = webTarget.path("authentication")
				.request("application/json;charset=UTF-8").post(Entity.form(form));

		int status = response.getStatus();

		if (status == Status.OK.getStatusCode()) { // 200 OK
			return response.readEntity(Token.class);
		} else if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
			throw new LoginOrPasswordNotProvidedException();
		} else if (status == Status.UNAUTHORIZED.getStatusCode()) { // 401 Unauthorized
			throw new InvalidLoginOrPasswordException();
		}
		client.close();
		return null;
	}
}
