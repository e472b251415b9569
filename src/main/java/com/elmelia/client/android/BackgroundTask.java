/*
 * Runs doInBackground off the caller's thread on a shared static pool. execute stores the params
 * on the worker callable and submits the single FutureTask, whose done hook logs failure or
 * cancellation. Each instance wraps one FutureTask, so it runs at most once; FutureTask does not
 * rerun a finished task.
 */
package com.elmelia.client.android;

import android.os.Process;

import com.elmelia.client.android.ElmeliaUtils.VdoLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class BackgroundTask<Params, Progress, Result> {
	
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(5);
	private static final ThreadFactory threadFactory = new BackgroundThreadFactory();
	/**
	 * Threads beyond the 2 core ones start only when the 5-slot queue is full, and idle extras end
	 * after 10 s. When both are full the submission is rejected, which execute catches and logs.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 5, 10,
			TimeUnit.SECONDS, workQueue, threadFactory);
	
	private final FutureTask<Result> task;
	private final WorkerCallable<Params, Result> worker;
	
	public BackgroundTask() {
		
		this.worker = new WorkerCallable<Params, Result>() {

			@Override
			public final Result call() throws Exception {
				// Lowers the pool thread's priority before running the work.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(params);
			}
			
		};

		// done() calls get() only so that failures and cancellations from doInBackground are
		// logged instead of being lost.
		this.task = new FutureTask<Result>(worker) {

			@Override
			protected final void done() {
				try {
					get();
				} catch (InterruptedException e) {
					VdoLog.warn(this, e.toString());
				} catch (ExecutionException e) {
					VdoLog.info(this, "An error occured while executing doInBackground(). " + e.getCause());
	            } catch (CancellationException e) {
	            	VdoLog.info(this, "Action was cancelled while executing doInBackground(). " + e);
	            } catch (Throwable t) {
	            	VdoLog.info(this, "An error occured while executing doInBackground(). " + t);
	            }
			}
		};
	}

	public final BackgroundTask<Params, Progress, Result> execute(Params ... params) {
		try {
			worker.params = params;
			// A rejected submission is only logged; this is still returned and doInBackground
			// never runs.
			executor.execute(task);
		} catch (Throwable t) {
			VdoLog.info(this, "Exception while executing in background - " + t);
		}
		return this;
	}
	
	public abstract Result doInBackground(Params... params);
	
	/**
	 * params is set by execute before submission and read by call on the pool thread.
	 */
	private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
		Params[] params;
	}
}
