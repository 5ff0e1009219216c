package Requests.Authentication;

/**
 * Authentication token given by the Platform
 */
public class Token {

	private String accessToken;

	private String tokenType;

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * @return the authorization scheme with its separator, such as "Bearer "
	 */
	public String getTokenType() {
		return tokenType;
	}
}
