package Requests.Jobs;

import Requests.Algorithms.Algorithm;
import Requests.Algorithms.AlgorithmVersion;
import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.Token;
import Requests.Projects.PermissionException;
import Requests.Projects.Project;
import Requests.Projects.ProjectOrFileNotFoundException;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Runs algorithms as jobs in the Platform by using web-services
 */
public class JobServices {

	/** pause between two queries of a job's state, in milliseconds */
	private static final long AWAIT_INTERVAL = 500;

	/**
	 * Submits a job that runs an algorithm on a project
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param project: Project object
	 * @param algorithm: Algorithm object
	 * @param version: version of the algorithm to run
	 * @param description: job description
	 * @param priority: job priority
	 * @param emailOnTermination: whether an email is sent when the job ends
	 * @param emailList: addresses of that email
	 * @param args: algorithm arguments by name
	 * @return the job id, or null if the Platform refused the job
	 * @throws ProjectOrFileNotFoundException if project or algorithm doesn't exist
	 * @throws PermissionException if User hasn't permission in the project
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static String submitJob(String host, Token token, Project project, Algorithm algorithm,
			AlgorithmVersion version, String description, int priority, boolean emailOnTermination,
			String[] emailList, Map<String, Object> args)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("projectId", project.getId());
		job.put("algorithmId", algorithm.getId());
		job.put("versionId", version.getId());
		job.put("description", description);
		job.put("priority", priority);
		job.put("emailOnTermination", emailOnTermination);
		job.put("emailList", emailList);
		job.put("args", args);
		Response response = webTarget.path("jobs").request()
				.header("Authorization", token.getTokenType() + token.getAccessToken())
				.post(Entity.json(job));

		int status = response.getStatus();

		if (status == Status.CREATED.getStatusCode()) { // 201 Created
			return response.readEntity(String.class);
		} else if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
			throw new InvalidLoginOrPasswordException();
		} else if (status == Status.FORBIDDEN.getStatusCode()) { // 403 Forbidden
			throw new PermissionException();
		} else if (status == Status.NOT_FOUND.getStatusCode()) { // 404 Not Found
			throw new ProjectOrFileNotFoundException();
		}
		client.close();
		return null;
	}

	/**
	 * Gets the state of a job
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param jobId: job id
	 * @return {@link JobInfo}, or null if the job doesn't exist
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static JobInfo getJobInfo(String host, Token token, String jobId)
			throws InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		Response response = webTarget.path("jobs").path(jobId).request("application/json;charset=UTF-8")
				.header("Authorization", token.getTokenType() + token.getAccessToken()).get();

		int status = response.getStatus();

		JobInfo jobInfo = null;
		if (status == Status.OK.getStatusCode()) { // 200 OK
			jobInfo = response.readEntity(JobInfo.class);
		} else if (status == Status.BAD_REQUEST.getStatusCode()) { // 400 Bad Request
			throw new InvalidLoginOrPasswordException();
		}
		client.close();
		return jobInfo;
	}

	/**
	 * Waits until a job has finished
	 * @param host: Platform address
	 * @param token: Authentication token
	 * @param jobInfo: the job, as given by {@link #getJobInfo}
	 * @throws InvalidLoginOrPasswordException if User authentication given was not recognized or it has expired
	 */
	public static void awaitJobEnd(String host, Token token, JobInfo jobInfo)
			throws InvalidLoginOrPasswordException {
		while (jobInfo != null && jobInfo.getStatus() != JobInfo.StatusEnum.FINISHED) {
			try {
				Thread.sleep(AWAIT_INTERVAL);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			jobInfo = getJobInfo(host, token, jobInfo.getJobId());
		}
	}
}
