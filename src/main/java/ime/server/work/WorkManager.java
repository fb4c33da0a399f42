/*
 * Schedules Work objects on threads from one shared instance, running at most runSize at once.
 * Every submitted work stays in workList for status queries. Running works are tracked in
 * threadMap by work id, and the rest wait in waitingList in arrival order. addWork starts or
 * queues a work. When a work ends, it calls completeWork, which fills the freed slots from the
 * queue.
 */
package ime.server.work;

import apf.util.BusinessException;

import ime.security.LoginSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class WorkManager {

	private static Logger logger = Logger.getLogger(WorkManager.class);
	private static WorkManager _instance;

	private List<Work> workList = new ArrayList<Work>();
	private List<Work> waitingList = new ArrayList<Work>();
	private Map<Long, Thread> threadMap = new ConcurrentHashMap<Long, Thread>();

	protected WorkManager() {
	}

	private long work_id_seq = 0;
	private int maxSize = 1000;
	private int runSize = 20;

	public static synchronized WorkManager getInstance() {
		if (_instance == null) {
			_instance = new WorkManager();
		}
		return _instance;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getRunSize() {
		return runSize;
	}

	public void setRunSize(int runSize) {
		this.runSize = runSize;
	}

	public synchronized void addWork(Work work) throws BusinessException {
		// Cleanup runs only once the list exceeds maxSize, so it can hold maxSize + 1 entries.
		if (workList.size() > maxSize) {
			cleanWorkList();
		}

		// Ids start at 0 and rise by one per submission, and the id is the threadMap key.
		work.setWorkId(work_id_seq++);

		Work.WorkInfo workInfo = work.getWorkInfo();
		workInfo.createTime = new Date();
		workInfo.creater = LoginSession.currentLoginName();
		workInfo.createrId = LoginSession.currentPrincipalId();
		workInfo.domainId = LoginSession.currentDomainId();

		workInfo.info = "";
		workInfo.workState = Work.WorkState.Starting;
		try {
			workList.add(work);
			// Start immediately only when nothing is queued and a run slot is free
			if (waitingList.size() <= 0 && threadMap.size() < runSize) {
				Thread thread = new Thread(work);
				threadMap.put(work.getWorkId(), thread);
				thread.start();
			} else {
				waitingList.add(work);
				work.setWorkInfo(Work.WorkState.Starting, "等待调度");
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			workInfo.workState = Work.WorkState.Error;
			workInfo.info = ex.getMessage();
		}
	}

	public synchronized void stopWork(long workId) {
		Thread thread = threadMap.get(workId);
		if (thread != null) {
			// Only sets the interrupt flag on a running work, so doWork must react to it; queued
			// works are not affected.
			thread.interrupt();
		}
	}

	public synchronized void completeWork(Work work) {
		Thread thread = threadMap.get(work.getWorkId());
		if (thread != null) {
			threadMap.remove(work.getWorkId());
		}

		// Starts queued works oldest first until runSize threads are tracked or the queue is
		// empty.
		while (threadMap.size() < runSize && waitingList.size() != 0) {
			work = waitingList.get(0);
			waitingList.remove(work);

			thread = new Thread(work);
			threadMap.put(work.getWorkId(), thread);
			thread.start();
		}
	}

	public synchronized List<Work> getWorkList() {
		return new ArrayList<Work>(workList);	// 副本：其他线程仍在增删原列表
	}

	private void cleanWorkList() {
		// Scans newest to oldest, dropping only finished, failed or removed works, and stops once
		// the list is below maxSize. For example, with maxSize 1000 and 1001 entries, it removes
		// two such works and leaves 999.
		for (int i = workList.size() - 1; i >= 0; i--) {
			Work work = workList.get(i);
			Work.WorkState workState = work.getWorkInfo().workState;
			if (workState == Work.WorkState.Removed || workState == Work.WorkState.Stoped || workState == Work.WorkState.Error) {
				threadMap.remove(work.getWorkId());
				workList.remove(i);
				if (workList.size() < maxSize) {
					break;
				}
			}
		}
	}
}
