package Requests.Algorithms;

import java.util.List;

/**
 * Algorithm that the Platform runs as jobs
 */
public class Algorithm {

	private String id;

	private String name;

	private List<AlgorithmVersion> versions;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<AlgorithmVersion> getVersions() {
		return versions;
	}
}
