package Requests.Projects;

/**
 * Project of the Platform
 */
public class Project {

	private String id;

	/** "owner/project" */
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
