package Requests.Algorithms;

/**
 * Version of an {@link Algorithm}
 */
public class AlgorithmVersion {

	private String id;

	public String getId() {
		return id;
	}
}
