/*
 * Runs queued data-exchange tasks on a fixed pool of worker threads and keeps the bookkeeping that
 * other code polls to follow them. addTask admits a task after a block-list check and replaces any
 * queued copy with the same key. The workers take tasks by priority, check the block list again,
 * take a per-company lock where needed, run process(), then release the lock and file the task in
 * completedTasks. Static state links the two sides: allTaskKeys records accepted keys,
 * runningThreadsTaskDetails holds status strings for the monitor page, and per-company counters
 * feed the admission limits in allowNewTask. startWorkingThread must run before queued tasks are
 * processed, and destroy stops the threads.
 */
package co.obvanex.model.dataexchange.service;

import co.obvanex.model.dataexchange.service.task.interconnect.AbstractTask;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Every member is static, so the queue, maps, counters and threads are shared by the whole
 * process.
 */
public class TaskManager {

	public static final String LOG_FILE_NAME_FOR_FB_MIRROW = "fbmirrow.log";
	/**
	 * Used only by allowNewTask to read free heap memory.
	 */
	public static Runtime runtime = Runtime.getRuntime();

	/**
	 * Workers block on take(), and tasks come out in the natural ordering of AbstractTask, so that
	 * type must be Comparable.
	 */
	private static PriorityBlockingQueue<AbstractTask> taskQueue = new PriorityBlockingQueue<AbstractTask>();
	/**
	 * Holds finished tasks by key until removeTaskFromCompleteQueue, addTask or a worker starting
	 * the same key again clears the entry.
	 */
	public static ConcurrentHashMap<String, AbstractTask> completedTasks = new ConcurrentHashMap<String, AbstractTask>(
            16, 0.75f, 10);
	/**
	 * Keys accepted by addTask stay here until removeTaskFromCompleteQueue, even after the task
	 * finishes; checkToWaitTaskToComplete relies on this.
	 */
	private static Vector<String> allTaskKeys = new Vector<String>();

	/**
	 * Status strings for the monitor page: a plain key while running, "key-Checking BlockList"
	 * during the block-list check, and "key wait for lock" while requeuing.
	 */
	static Vector<String> runningThreadsTaskDetails = new Vector<String>();

	public static ExecutorService exec = null;
    private static Boolean workingThreadStartLock = false;
	private static String blockListContent = null;
	private static int numberOfThread = 0;

	/**
	 * Counts requests refused by allowNewTask for low free memory; nothing in this class reads it.
	 */
	static int numberOfRejection = 0;
    /**
     * Counters keyed by company name and by "FB_LIVE_URL:company" or "FB_MIRROW_URL:company".
     * addTask increments them, and completion or removal from the queue decrements them.
     */
    private static ThreadSafeMultiCounter numberOfTaskPerCompany = new ThreadSafeMultiCounter();
    private static Thread buildMonitorPage;
    private static Thread updateBlockListThread;

	public static void startWorkingThread() {
        synchronized (workingThreadStartLock) {
            // refreshes the block list every minute, retrying until a read succeeds
            final Thread updateBlockList = new Thread() {
				public void run() {
					while (true) {
						// Clearing the cached text first makes getBlockList wait while a fresh
						// read is pending instead of returning the previous list.
						blockListContent = null;
						boolean successfullyRead = false;
						long waitTime = 15000;
						while (!successfullyRead) {
							try {
								blockListContent = getBlockListContent();
								successfullyRead = true;
                            } catch (Exception ee) {
                                writeToLog(ee.getMessage());
                                successfullyRead = false;
                                try {
                                    Thread.sleep(waitTime);
                                } catch (Exception e) {
                                    // An interrupt during the retry pause ends the refresher
                                    // thread, which is how destroy stops it.
                                    return;
                                }
                            }
						}
						try {
							Thread.sleep(60000);

                        } catch (InterruptedException e1) {
                            return;
                        }
                    }
                }
            };
            updateBlockList.start();
            updateBlockListThread = updateBlockList;

            buildMonitorPage = new Thread() {
				// InterruptedException clears the thread's interrupt flag, so this field carries
				// the stop request to the loop check.
				boolean isInterrupted = false;

				public void run() {
					while (!isInterrupted()) {
						if (isInterrupted) {
							break;
						}
                        MonitorPageBuilder.buildPage(ConfigManager.getInstance().getRootPath() + "/monitor.html");
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							isInterrupted = true;
						}
					}
				}
			};
			buildMonitorPage.start();

			if (exec == null) {

                // A missing or non-numeric setting makes parseInt throw before exec is assigned,
                // so no pool is created and exec stays null.
                numberOfThread = Integer.parseInt(ConfigManager.getInstance().getConfigSetting("/config/service/thread"));

                // Each runnable below loops forever, so it holds one pool thread for the pool's
                // lifetime; the pool size equals the worker count.
                exec = Executors.newFixedThreadPool(numberOfThread);

                for (int i = 0; i < numberOfThread; i++) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            while (true) {

                                // The loop never ends normally. A worker stops only when take() is
                                // interrupted.
                                if (taskQueue == null) continue;
                                AbstractTask task = null;

                                try {
                                    // take blocks until a task arrives. If interrupted, the worker
                                    // ends.
                                    task = taskQueue.take();
                                } catch (InterruptedException e1) {
                                    writeToLog(e1);
                                    return;
                                }
                                if (task == null) continue;
                                String key = task.getKey();
                                // Drops an earlier result under this key so completedTasks does
                                // not show a stale outcome while the task runs again.
                                if (completedTasks.containsKey(key)) {
                                    try {
                                        completedTasks.remove(key);
                                    } catch (Exception e) {
                                        writeToLog(e);
                                    }
                                }
                                String blockListMessage = key + "-Checking BlockList";
                                addToRunningQueue(blockListMessage);
                                boolean isBlockedByBlockList = false;
                                try {
                                    isBlockedByBlockList = ConfigManager.getInstance().isBlockedByBlockList(task.getCompanyName(), task.getTillName());
                                    // A blocked task fails with BlockListException unless it is a
                                    // DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK, which may
                                    // still run while its company or till is blocked.
                                    if (isBlockedByBlockList && task.getTypeId() != AbstractTask.DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK) {
                                        task.setRuntimeExceptionAndTearDown(new BlockListException(
                                                "Awaiting completion of blocklist instruction."));
                                        removeFromRunningQueue(blockListMessage);
                                        // Each failure path calls moveTaskIntoCompleteQueue so the
                                        // per-company counters raised in addTask are balanced.
                                        moveTaskIntoCompleteQueue(task);
                                        continue;
                                    }

                                } catch (BlockListException e) {
                                    task.setRuntimeExceptionAndTearDown(e);
                                    removeFromRunningQueue(blockListMessage);
                                    moveTaskIntoCompleteQueue(task);
                                    continue;
                                }

                                removeFromRunningQueue(blockListMessage);

                                boolean isRunTask = false;
                                // The three daily audit types run without asking for the company
                                // lock. Forced tasks also skip it. Every other task runs only if
                                // lockCompany grants the lock.
                                if (task.getTypeId() == AbstractTask.DAILY_AUDIT_MISSING_RECORDS_CHECK || task.getTypeId() == AbstractTask.DAILY_AUDIT_PRICE_ACCURACEY_CHECK || task.getTypeId() == AbstractTask.DAILY_AUDIT_QTY_ACCURACEY_CHECK) {
                                    isRunTask = true;
                                } else {
                                    if (task.isForceToGetConnection()) {
                                        isRunTask = true;
                                    } else if (FirebirdLockManager.getInstance().lockCompany(task.getServerUrl(),
                                            task.getCompanyName())) {
                                        isRunTask = true;
                                    }
                                }

                                if (isRunTask) {
                                    addToRunningQueue(key);
                                    try {
                                        try {
                                            task.setStartTime(new Date());
                                            // A continue in any catch below still runs the finally
                                            // block, so the connection is closed, the status entry
                                            // removed and the counters or completed entry updated
                                            // whatever happened.
                                            task.process();
                                        } catch (HostDatabaseNotExistException e) {
                                            task.setRuntimeExceptionAndTearDown(e);
                                            continue;
                                        } catch (InterconnectOutSyncException e) {
                                            task.setRuntimeExceptionAndTearDown(e);
                                            task.rollbackDbConnection();
                                            continue;
                                        } catch (Exception e) {
                                            task.setRuntimeExceptionAndTearDown(e);
                                            task.rollbackDbConnection();
                                            writeToLog("Exception Orrured for task: " + key);
                                            writeToLog(e);
                                            // Only a server URL equal to FB_LIVE_URL (ignoring
                                            // case) also goes to exception.log; every failure is
                                            // written to general.log.
                                            if (task.getServerUrl().equalsIgnoreCase(AbstractTask.FB_LIVE_URL)) {
                                                writeToLog("Exception Orrured for task: " + key, "exception.log");
                                                writeToLog(getStringFromException(e), "exception.log");
                                            }
                                            continue;
                                        }

                                    } finally {
                                        try {
                                            task.closeDbConnection();
                                        } catch (Exception e) {
                                        }

                                        removeFromRunningQueue(key);
                                        // Only non-forced tasks other than types 4, 9, 10 and 11
                                        // release the company lock here.
                                        if (!task.isForceToGetConnection()) {
                                            if (task.getTypeId() != AbstractTask.DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK && task.getTypeId() != AbstractTask.DAILY_AUDIT_PRICE_ACCURACEY_CHECK
                                                    && task.getTypeId() != AbstractTask.DAILY_AUDIT_QTY_ACCURACEY_CHECK && task.getTypeId() != AbstractTask.DAILY_AUDIT_MISSING_RECORDS_CHECK) {
                                                FirebirdLockManager.getInstance().releaseCompanyLock(task.getServerUrl(), task.getCompanyName());
                                            }
                                        }
                                        Date endDate = new Date();
                                        // Elapsed whole seconds. For example, a start at 10:00:00
                                        // and an end at 10:00:45 gives 45, which is over 30 and
                                        // gets logged.
                                        int dif = (int) ((endDate.getTime() - task.getStartTime().getTime()) / 1000);
                                        if (dif > 30) {
                                            writeToLog(key + " time used: " + dif + " s");
                                        }
                                        if (task.isMoveTaskIntoCompletedList()) {
                                            moveTaskIntoCompleteQueue(task);
                                        } else {
                                            // These are the same decrements as decrementTaskCount,
                                            // but the task is not stored in completedTasks.
                                            numberOfTaskPerCompany.decrement(task.getCompanyName());
                                            if (task.getServerUrl().contains(AbstractTask.FB_LIVE_URL)) {
                                                numberOfTaskPerCompany.decrement(AbstractTask.FB_LIVE_URL + ":" + task.getCompanyName());
                                            }
                                            if (task.getServerUrl().contains(AbstractTask.FB_MIRROW_URL)) {
                                                numberOfTaskPerCompany.decrement(AbstractTask.FB_MIRROW_URL + ":" + task.getCompanyName());
                                            }
                                        }
                                    }
                                } else {
                                    // company lock not available: show as waiting, then requeue
                                    removeFromRunningQueue(key);
                                    addToRunningQueue(key + " wait for lock");
                                    try {
                                        // The short pause stops a requeued task from cycling
                                        // straight back to a worker while the lock is still held.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        // Restoring the interrupt flag makes the next take() throw
                                        // at once, so this worker ends on shutdown.
                                        Thread.currentThread().interrupt();
                                    }
                                    removeFromRunningQueue(key + " wait for lock");
                                    // The task goes back into the queue without touching its
                                    // counters; it still counts as pending for its company.
                                    taskQueue.add(task);
                                }
                            }

                        }
                    };
                    exec.execute(run);

                    workingThreadStartLock = true;
                }
                writeToLog("Work thread started");
            }
        }
    }

	private static void addToRunningQueue(String message) {
		try {
			// The Vector check-then-add is not atomic. The contains test only keeps a message from
			// being listed twice by sequential calls.
			if (!runningThreadsTaskDetails.contains(message)) {
                runningThreadsTaskDetails.add(message);
            }
        } catch (Exception e1) {
            writeToLog(e1);
        }
	}
	
	private static void removeFromRunningQueue(String message) {
		try {
			if (runningThreadsTaskDetails.contains(message)) {
                runningThreadsTaskDetails.remove(message);
            }
        } catch (Exception e2) {
            writeToLog(e2);
        }
	}

	/**
	 * Order: monitor and blocklist threads, worker pool, config connection, then the primary-key cache is saved.
	 * exec is null if workers never started. Earlier failures are swallowed so the save still
	 * runs.
	 */
	public static void destroy() {
		if (buildMonitorPage != null) {
			buildMonitorPage.interrupt();
		}
		if (updateBlockListThread != null) {
			updateBlockListThread.interrupt();
		}
		try {
			// shutdownNow interrupts the pool threads, so workers blocked in take() get
			// InterruptedException and return. If the workers never started, exec is null, and the
			// exception is swallowed here.
			exec.shutdownNow();
			// startWorkingThread builds a new pool only when exec is null
			exec = null;
        } catch (Exception e) {
            // ignore
        }
		try {
			if (ConfigManager.getInstance().conn != null)
				ConfigManager.getInstance().conn.close();
        } catch (Exception e) {
            // ignore
		}

        // Runs outside any try, so an exception from saveToFile propagates to the caller of
        // destroy.
        PrimaryKeyNamesCacheManager.getInstance().saveToFile();
    }

	public static void addTask(AbstractTask task) {

		boolean isBlockedByBlocklist = false;
		try {
            isBlockedByBlocklist = ConfigManager.getInstance().isBlockedByBlockList(task.getCompanyName(),
                    task.getTillName());

            // Accepts a task that is not blocked, or a
            // DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK whatever the block list says. Other
            // blocked tasks fall through and are stored as completed with a BlockListException.
            if (!isBlockedByBlocklist || task.getTypeId() == AbstractTask.DOWNLOAD_STAMP_TRANSACTION_LOG_ACTIONED_TASK) {

                // Polls once a second until no worker lists this exact key as running. The
                // "-Checking BlockList" and " wait for lock" entries are different strings, so
                // they do not cause a wait.
                while (runningThreadsTaskDetails.contains(task.getKey())) {
                    try {

                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        // ignore;
                    }
                }

                if (allTaskKeys.contains(task.getKey())) {
                    try {
                        // The PriorityBlockingQueue iterator works on a snapshot, so removing from
                        // the queue inside this loop does not throw; remove returns false if a
                        // worker took the task first.
                        Iterator<AbstractTask> it = taskQueue.iterator();
                        while (it.hasNext()) {
                            AbstractTask st = it.next();
                            if (st.getKey().equals(task.getKey())) {
                                if (taskQueue.remove(st)) {
                                    // A queued copy never reaches a worker, so its counters are
                                    // undone here. Otherwise each replacement would inflate the
                                    // per-company count.
                                    decrementTaskCount(st);
                                }
                                writeToLog("Same task has been detected and removed from the queue:"
                                        + task.getKey());
                            }
                        }
                    } catch (Exception e) {
                        writeToLog(e);
                    }

                    if (completedTasks.containsKey(task.getKey())) {
                        completedTasks.remove(task.getKey());
                    }
                }

                if (!allTaskKeys.contains(task.getKey())) {
                    allTaskKeys.add(task.getKey());
                }

                if (!allTaskKeys.contains(task.getKey())) {
                    allTaskKeys.add(task.getKey());
                }

                // The server-prefixed counters use the constant, not the task's URL, as their key,
                // so a URL that merely contains FB_LIVE_URL counts under "FB_LIVE_URL:company".
                numberOfTaskPerCompany.increment(task.getCompanyName());
                if (task.getServerUrl().contains(AbstractTask.FB_LIVE_URL)) {
                    numberOfTaskPerCompany.increment(AbstractTask.FB_LIVE_URL + ":" + task.getCompanyName());
                }
                if (task.getServerUrl().contains(AbstractTask.FB_MIRROW_URL)) {
                    numberOfTaskPerCompany.increment(AbstractTask.FB_MIRROW_URL + ":" + task.getCompanyName());
                }

                taskQueue.add(task);
                return;
            }

        } catch (BlockListException e) {

            task.setRuntimeExceptionAndTearDown(e);
            // Storing the failed task under its key lets callers that poll completedTasks see the
            // block-list error without the task ever being queued.
            completedTasks.put(task.getKey(), task);
			return;
		}

		task.setRuntimeExceptionAndTearDown(new BlockListException("Awaiting completion of blocklist instruction."));
		completedTasks.put(task.getKey(), task);
	}

	private static void moveTaskIntoCompleteQueue(AbstractTask task) {
		// Used for tasks that leave the queue without the plain decrement path in the worker's
		// finally block.
		decrementTaskCount(task);
        completedTasks.put(task.getKey(), task);
	}

	private static void decrementTaskCount(AbstractTask task) {
		numberOfTaskPerCompany.decrement(task.getCompanyName());
        if (task.getServerUrl().contains(AbstractTask.FB_LIVE_URL)) {
            numberOfTaskPerCompany.decrement(AbstractTask.FB_LIVE_URL + ":" + task.getCompanyName());
        }
        if (task.getServerUrl().contains(AbstractTask.FB_MIRROW_URL)) {
            numberOfTaskPerCompany.decrement(AbstractTask.FB_MIRROW_URL + ":" + task.getCompanyName());
        }
	}

	public static boolean isSchedulerRunning() {
		// Becomes true once the first worker is submitted and stays true after destroy, because
		// destroy never resets it.
		return workingThreadStartLock;
	}

	public static void writeToLog(String content) {
		writeToLog(content, null);
	}

	public static void writeToLog(String content, String logFileName) {
		writeToLog(content, logFileName, true, true);
	}

	/**
	 * Opens the file under the config root path in append mode on each call. A null file name
	 * means general.log.
	 */
	public static void writeToLog(String content, String logFileName, boolean stampTime,
			boolean additionalLineBreak) {
		if (logFileName == null) {
			logFileName = "general.log";
		}
		String newLine = "\n";
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(ConfigManager.getInstance().getRootPath() + "/" + logFileName, true);
			if (stampTime) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// Time-stamped lines look like "25/12/2020 14:03:07 message". The optional extra
				// line holds a single space, which separates entries.
				fo.write((sdf.format(new Date()) + " " + content + newLine).getBytes());
			} else {
				fo.write((content + newLine).getBytes());
			}
			if (additionalLineBreak) {
				fo.write((" " + newLine).getBytes());
			}
            fo.flush();
            fo.close();
        } catch (IOException e) {

		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void writeToLog(Exception e, String logFileName) {
		writeToLog(getStringFromException(e), logFileName);
	}

	public static void writeToLog(Exception e) {
		writeToLog(getStringFromException(e));
	}

	public static String getStringFromException(Exception e) {
		// Builds text like printStackTrace, one "   at Class.method(File:line)" line per frame.
		// Cause chains are not included.
		String toReturn = e.getClass() + ": " + e.getLocalizedMessage() + "\n";
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		for (int i = 0; i < stackTraceElements.length; i++) {
			StackTraceElement ste = stackTraceElements[i];
			toReturn += "   at " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName()
					+ ":" + ste.getLineNumber() + ")\n";
		}
		return toReturn;
	}

	public static String getBlockList() throws BlockListException {
		String blocklist = "";
		// Each empty pass sleeps 10 s, and the exception comes on the pass after retryCounter
		// reaches 31. A missing list therefore blocks the caller for about 310 s before
		// BlockListException.
		int retryCounter = 0;

		boolean debug = false;

		if (debug) {
			writeToLog("getblocklist 10");
		}
		while (true) {
			if (debug) {
				writeToLog("getblocklist 20");
			}

			if (blockListContent != null) {
				// Returns a copy of the cached text, so a later refresh that resets
				// blockListContent does not affect the caller.
				blocklist = new String(blockListContent);
				if (debug) {
					writeToLog("getblocklist 30");
				}
				return blocklist;
			} else {
				if (retryCounter > 30) {
					throw new BlockListException("Network read failure: Cannot read the control file.");
				} else {
					if (debug) {
						writeToLog("getblocklist 40");
					}

					retryCounter++;
					try {
						Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
			}

		}

	}

	public static String getCompletedTaskQueueDetails() {
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : completedTasks.keySet()) {
                sb.append(key + "\n");
            }
		} catch (Exception e) {
			sb.append(TaskManager.getStringFromException(e));
		}

		return sb.toString();
	}

	public static String getRunningThreadTaskDetails() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < runningThreadsTaskDetails.size(); i++) {
				// Colours by status-string form: grey for block-list checks, red for lock waits,
				// and blue or green for running tasks.
				if (runningThreadsTaskDetails.get(i).endsWith("-Checking BlockList")) {
                    sb.append("<font color=\"#E6E6E6\">" + runningThreadsTaskDetails.get(i) + "</font>" + "\n");
                } else if (runningThreadsTaskDetails.get(i).endsWith(" wait for lock")) {
                    sb.append("<font color=\"#F78181\">" + runningThreadsTaskDetails.get(i) + "</font>" + "\n");
                } else {
                    // A running key whose last colon-separated part parses as an integer is read
                    // as a task type id. The three daily audit types show blue and anything else
                    // green.
                    String[] temp = runningThreadsTaskDetails.get(i).split(":");
                    Integer taskTypeId = null;
                    try {
                        taskTypeId = Integer.parseInt(temp[temp.length - 1]);
                    } catch (Exception e) {
                        // ignore
                    }
                    if (taskTypeId == null) {
                        sb.append("<font color=\"#00CC99\">" + runningThreadsTaskDetails.get(i) + "</font>" + "\n");
                    } else if (taskTypeId == AbstractTask.DAILY_AUDIT_MISSING_RECORDS_CHECK
                            || taskTypeId == AbstractTask.DAILY_AUDIT_PRICE_ACCURACEY_CHECK
                            || taskTypeId == AbstractTask.DAILY_AUDIT_QTY_ACCURACEY_CHECK) {
                        sb.append("<font color=\"#5CADFF\">" + runningThreadsTaskDetails.get(i) + "</font>" + "\n");
                    } else {
                        sb.append("<font color=\"#00CC99\">" + runningThreadsTaskDetails.get(i) + "</font>" + "\n");
                    }
                }
            }

        } catch (Exception e) {
            sb.append(TaskManager.getStringFromException(e));
        }

        return sb.toString();
	}

	/**
	 * Waits at most two 2-second pauses, about 4 s, for the key to appear in allTaskKeys. If it is
	 * still absent, the task is treated as lost and WsRestartedException is thrown.
	 */
	public static void checkToWaitTaskToComplete(String key) throws WsRestartedException {
		if (!allTaskKeys.contains(key)) {
			try {
				Thread.sleep(2000);
            } catch (InterruptedException e) {
                // ignore
            }

            if (!allTaskKeys.contains(key)) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // ignore
                }

                if (!allTaskKeys.contains(key)) {
                    throw new WsRestartedException();
                }
            }
		}
	}

	/**
	 * Clears both records for a key once a caller has read the result. After this,
	 * checkToWaitTaskToComplete for that key throws.
	 */
	public static void removeTaskFromCompleteQueue(AbstractTask task) {

		if (allTaskKeys.contains(task.getKey())) {
            allTaskKeys.remove(task.getKey());
        }

        if (completedTasks.containsKey(task.getKey())) {
            completedTasks.remove(task.getKey());
        }
    }

	public static boolean allowNewTask(String companyName, String tillName) throws BlockListException {

        // A license priority under 100 bypasses every capacity check. Such a request is refused
        // only by the block list, through an exception.
        if (ConfigManager.getInstance().getLicensePriority(companyName, tillName) < 100) {
            if (ConfigManager.getInstance().isBlockedByBlockList(companyName, tillName)) {
                throw new BlockListException("Awaiting completion of blocklist instruction.");
            }
            return true;
        } else {
            if (taskQueue.size() < ConfigManager.getInstance().getQueueSize()) {
                // Runtime.freeMemory reports bytes free in the currently allocated heap. Dividing
                // by 1024 twice gives megabytes, for example 8,388,608 bytes gives 8.
                int freeMemory = (int) (runtime.freeMemory() / 1024 / 1024);
                // The low-memory refusal applies only when the OS is not Windows. Below 10 MB the
                // request is counted in numberOfRejection and refused.
                if (!ConfigManager.getInstance().isOsWindows() && freeMemory < 10) {
                    numberOfRejection++;
                    return false;
                }

                boolean allowNewTask = true;

                if (allowNewTask) {
                    if (ConfigManager.getInstance().isBlockedByBlockList(companyName, tillName)) {
                        throw new BlockListException("Awaiting completion of blocklist instruction.");
                    }
                }
                return allowNewTask;
            } else if (taskQueue.size() < ConfigManager.getInstance().getQueueSize() * 1.5) {
                boolean rejectConnection = false;
                int counter = numberOfTaskPerCompany.getValue(companyName);
                if (companyName.equalsIgnoreCase("COMPANYALPHA") || companyName.equalsIgnoreCase("COMPANYBETA")) {
                    if (counter >= 10) {
                        rejectConnection = true;
                    }
                } else {
                    if (counter >= 5) {
                        rejectConnection = true;
                    }
                }
                if (rejectConnection) {
                    return false;
                } else {
                    return true;
                }
            }
        }
		// Reached only when the queue holds at least 1.5× the configured size. Every
		// lower-priority request is then refused.
		return false;
	}

	private static String getBlockListContent() throws Exception {
		// The system property overrides the default address of the block-list file.
		String BLOCK_LIST_URL = System.getProperty("ir.ws.blocklist.url", "http://control.example/server_control_files/block_list.txt");
		URL url = null;
		URLConnection urlConn = null;
		InputStreamReader inStream = null;
		BufferedReader buff = null;
		StringBuffer sb = new StringBuffer();
		try {
			url = new URL(BLOCK_LIST_URL);
			urlConn = url.openConnection();

			// Caps a dead server at 3 s to connect and 10 s per read. Any exception propagates to
			// the refresher thread, which logs it and retries after 15 s.
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(10000);

			inStream = new InputStreamReader(urlConn.getInputStream());
			buff = new BufferedReader(inStream);

			while (true) {
				String nextLine = buff.readLine();
				if (nextLine != null) {
                    // Each line is stored with a trailing newline, so a one-line file yields
                    // "line\n" and an empty file yields an empty string.
                    sb.append(nextLine + "\n");
                } else {
                    break;
                }
            }

        } finally {
			if (buff != null) {
				try {
					buff.close();
					buff = null;
				} catch (IOException e) {
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
					inStream = null;
				} catch (IOException e) {
				}
			}
			url = null;
			urlConn = null;
		}

		return sb.toString();
	}

	public static String getTaskQueueDetails() {

		StringBuilder sb = new StringBuilder();
		try {
			// The iterator does not follow priority order, so the listed keys are not the order in
			// which workers will take the tasks.
			Iterator<AbstractTask> it = taskQueue.iterator();
			while (it.hasNext()) {
				AbstractTask st = it.next();
				sb.append(st.getKey() + "\n");
			}
		} catch (Exception e) {
			sb.append(TaskManager.getStringFromException(e));
		}
		return sb.toString();
	}

	public static String getTaskQueueSize() {
		return taskQueue.size() + "";
	}

	public static String getAllTaskKeys() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < allTaskKeys.size(); i++) {
				sb.append(allTaskKeys.get(i) + "\n");
			}
		} catch (Exception e) {
			sb.append(TaskManager.getStringFromException(e));
		}

		return sb.toString();
	}

	public static int getNumberOfTask(String serverUrl, String companyName) {
		// Reads the server-prefixed counter. It returns nonzero only when serverUrl equals the
		// FB_LIVE_URL or FB_MIRROW_URL constant used as the key in addTask.
		return numberOfTaskPerCompany.getValue(serverUrl + ":" + companyName);

	}

}
