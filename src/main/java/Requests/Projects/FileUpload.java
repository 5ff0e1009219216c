package Requests.Projects;

/**
 * What the Platform answers about an uploaded file
 */
public class FileUpload {

	/** name under which the file was stored */
	private String name;

	public String getName() {
		return name;
	}
}
