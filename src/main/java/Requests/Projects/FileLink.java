package Requests.Projects;

/**
 * Download link prepared by the Platform, fetched without authentication
 */
public class FileLink {

	private String url;

	public String getUrl() {
		return url;
	}
}
