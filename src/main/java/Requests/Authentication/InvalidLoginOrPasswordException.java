package Requests.Authentication;

/**
 * The Platform did not recognize the login and password, or the token given has expired
 */
public class InvalidLoginOrPasswordException extends Exception {
}
