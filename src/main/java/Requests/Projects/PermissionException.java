package Requests.Projects;

/**
 * The user has no permission on the project or file
 */
public class PermissionException extends Exception {
}
