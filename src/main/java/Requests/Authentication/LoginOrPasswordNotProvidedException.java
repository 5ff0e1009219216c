package Requests.Authentication;

/**
 * The login or the password was not sent to the Platform
 */
public class LoginOrPasswordNotProvidedException extends Exception {
}
