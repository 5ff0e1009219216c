package Requests.Projects;

/**
 * The project, folder or file does not exist in the Platform
 */
public class ProjectOrFileNotFoundException extends Exception {
}
