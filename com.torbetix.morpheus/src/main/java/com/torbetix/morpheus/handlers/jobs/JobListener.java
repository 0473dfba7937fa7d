/*
 * Writes an info log line naming a job whenever that job is scheduled, starts running or finishes,
 * and ignores its other state changes.
 */
package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

public class JobListener implements IJobChangeListener {

	public void aboutToRun(IJobChangeEvent event) {
	}

	public void awake(IJobChangeEvent event) {		
	}

	@Override
	public void done(IJobChangeEvent event) {
		// The job name is joined directly to the localized suffix, so any space between them must
		// come from the message text.
		Activator.logInfo(event.getJob().getName() + Messages.JobListener_done);
	}

	public void running(IJobChangeEvent event) {
		Activator.logInfo(event.getJob().getName() + Messages.JobListener_running);
	}

	public void scheduled(IJobChangeEvent event) {
		Activator.logInfo(event.getJob().getName() + Messages.JobListener_scheduled);
	}

	public void sleeping(IJobChangeEvent event) {
	}

}
