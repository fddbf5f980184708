/*
 * Writes a snapshot of TaskManager's scheduler, queues and memory to an HTML file at htmlPath,
 * replacing its previous contents.
 */
package co.obvanex.model.dataexchange.service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the TaskManager's queue state as an HTML page, rebuilt every 10 s by the monitor thread.
 */
public class MonitorPageBuilder {

	public static void buildPage(String htmlPath) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>Interconnect web service monitor</title>");
		// The meta refresh makes an open browser reload the page every 10 seconds.
		sb.append("<meta http-equiv=\"refresh\" content=\"10\"></head><body>\n");
		sb.append("<h3>" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "</h3>\n");
		// Memory is shown in whole megabytes by integer division, so 1,572,864 free bytes display
		// as 1 MB.
		sb.append("<p>Scheduler running: " + TaskManager.isSchedulerRunning()
				+ "<br>Tasks in queue: " + TaskManager.getTaskQueueSize()
				+ "<br>Rejected tasks: " + TaskManager.numberOfRejection
				+ "<br>Free memory: " + (TaskManager.runtime.freeMemory() / 1024 / 1024) + " MB of "
				+ (TaskManager.runtime.totalMemory() / 1024 / 1024) + " MB</p>\n");
		sb.append("<h4>Running</h4><pre>" + TaskManager.getRunningThreadTaskDetails() + "</pre>\n");
		sb.append("<h4>Queued</h4><pre>" + TaskManager.getTaskQueueDetails() + "</pre>\n");
		sb.append("<h4>Completed, waiting for the client</h4><pre>" + TaskManager.getCompletedTaskQueueDetails() + "</pre>\n");
		sb.append("<h4>All task keys</h4><pre>" + TaskManager.getAllTaskKeys() + "</pre>\n");
		sb.append("</body></html>\n");

		FileOutputStream fo = null;
		try {
			// false truncates the old page; getBytes uses the platform default charset.
			fo = new FileOutputStream(htmlPath, false);
			fo.write(sb.toString().getBytes());
		} catch (IOException e) {
			// Write failures are only logged, so the caller never sees them and the file may be
			// left empty or partial.
			TaskManager.writeToLog(e, "exception.log");
		} finally {
			if (fo != null) {
				try {
					fo.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
