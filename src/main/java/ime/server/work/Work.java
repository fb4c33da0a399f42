/*
 * Runs one unit of background work on its own thread and keeps a WorkInfo record of its state,
 * messages and progress, which other code can read while it runs. Subclasses supply doWork. run
 * wraps it: on success it marks the record Stoped and sets a finish time, and on an exception it
 * marks it Error with the message. After either outcome, run hands the work back to WorkManager.
 */
package ime.server.work;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class Work implements Runnable {

	protected static Logger logger = Logger.getLogger(Work.class);

	public static enum WorkState {
		Starting, Processing, Stoped, Error, Removed
	}

	public class WorkDetail {
		public WorkDetail(String status, String info) {
			this.status = status;
			this.info = info;
		}

		public String status;
		public String info;
	}

	public class WorkInfo {
		public String name;
		public String creater;
		public long createrId;
		public long domainId;
		public Date createTime;
		public Date finishTime;
		public WorkState workState;
		public String info;
		public List<WorkDetail> details = new ArrayList<WorkDetail>();
		public int progressTotal = 0;
		public int progressValue = 0;
	}

	private long workId;
	protected WorkInfo workInfo = new WorkInfo();

	public Work(String name) {
		this.workInfo.name = name;
	}

	public long getWorkId() {
		return workId;
	}

	public void setWorkId(long workId) {
		this.workId = workId;
	}

	public WorkInfo getWorkInfo() {
		return workInfo;
	}

	@Override
	public void run() {
		setWorkInfo(WorkState.Processing, "任务正在启动中...");
		try {
			doWork();
			setWorkInfo(WorkState.Stoped, "任务已完成。");
			this.workInfo.finishTime = new Date();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			setWorkInfo(WorkState.Error, ex.getMessage());
		}
		// Reached after success or a caught exception, so the manager frees this run slot and can
		// start the next queued work.
		WorkManager.getInstance().completeWork(this);
	}

	protected abstract void doWork();

	public void setWorkInfo(WorkState workState, String info) {
		if (workInfo != null) {
			workInfo.workState = workState;
			workInfo.info = info;
		}
	}

	public void setWorkProgress(int total, int value) {
		if (workInfo != null) {
			workInfo.progressTotal = total;
			workInfo.progressValue = value;
		}
	}
}
