/*
 * Queues report requests and passes each one to a single SupportClient. start must run before
 * enqueueReport, because the queue is created there. It builds the client and the queue only once,
 * however often it is called. Each task's consumer calls client.report, which blocks until client
 * set-up finishes, so that wait happens where the queue consumes tasks rather than in the caller.
 * The result of report is ignored there.
 */
package com.dralelix.support;

import com.dralelix.support.base.AsyncConsumerTask;

import java.util.HashMap;

public class SupportReporter {
	private AsyncConsumerTask<ReportTask> queue = null;
	private SupportClient client = null;

	public void start(ISupportContext supportContext) {
		if (queue == null) {
			client = new SupportClient();
			client.init(supportContext);
			queue = new AsyncConsumerTask.Builder<ReportTask>()
					.setTimeout(10000)
					.setCallback(new AsyncConsumerTask.ConsumerCallback<SupportReporter.ReportTask>() {

						@Override
						public void consume(ReportTask task) {
							dispatch(task);
						}
					}).build();
		}
	}

	public void enqueueReport(HashMap<String, String> params, String table,
			boolean selfDiagnose) {

		queue.addTask(new ReportTask(params, table, selfDiagnose));
	}

	private boolean dispatch(ReportTask task) {
		return client.report(task.params, task.table, task.needReport);
	}

  public static class ReportTask
  {
    public HashMap<String, String> params = null;
    public String table = null;

    /**
     * Holds the caller's selfDiagnose flag, which dispatch passes on as report's selfDiagnose
     * argument.
     */
    public boolean needReport = false;
    public ReportTask(HashMap<String, String> params, String table, boolean needReport) {
      this.params = params;
      this.table = table;
      this.needReport = needReport;
    }
  }
}
