package Requests.Jobs;

/**
 * State of a job in the Platform
 */
public class JobInfo {

	public enum StatusEnum {
		SCHEDULED, RUNNING, FINISHED
	}

	public enum ExitStatusEnum {
		SUCCESS, FAILURE
	}

	private String jobId;

	private StatusEnum status;

	/** null until the job has finished */
	private ExitStatusEnum exitStatus;

	public String getJobId() {
		return jobId;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public ExitStatusEnum getExitStatus() {
		return exitStatus;
	}
}
