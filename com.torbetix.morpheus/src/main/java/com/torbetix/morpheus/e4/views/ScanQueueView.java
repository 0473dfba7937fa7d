/*
 * Shows the auto-scan queue as a three-column table listing each queued resource's path, how long
 * ago its last completed scan ended and how long that scan took. The rows come from the collection
 * given by AutoScanListener's getAutoScanQueue(), which is set once as input. The two timing
 * columns look up a CompletedScan by matching OS paths in AbstractQuickScanHandler's completed
 * scans. A task on a shared single-thread executor, started in the constructor, calls refresh()
 * every 750 ms, and gaining focus also refreshes. refresh() hands the redraw to a UI job, and
 * preDestroy() cancels this view's task.
 */
package com.torbetix.morpheus.e4.views;

import com.torbetix.greenlight.common.models.CompletedScan;
import com.torbetix.morpheus.handlers.AbstractQuickScanHandler;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.messages.Messages;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.progress.UIJob;

/**
 * View listing the files queued for auto-scan, together with
 * the time of their last scan and its duration.
 * The table is refreshed periodically.
 */
public class ScanQueueView {

	/**
	 * The same part id string that OpenScanQueueHandler opens.
	 */
	public static final String VIEW_ID = "com.torbetix.morpheus.partdescriptor.ScanQueueView"; //$NON-NLS-1$

	private Table table;
	/**
	 * The executor is static and shared; each view adds its own periodic task to it, which
	 * preDestroy() cancels.
	 */
	private TableViewer tableViewer;
	/**
	 * With one thread, the ticks of all open views run in turn, and each tick only schedules a UI
	 * job, so it stays short.
	 */
	private static ScheduledExecutorService refreshExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Kept so that preDestroy() cancels only this view's task.
	 */
	private ScheduledFuture<?> refreshTask;

	@Inject
	public ScanQueueView() {
		// Schedules a UI refresh every 750 ms starting immediately, until preDestroy() cancels it.
		refreshTask = refreshExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				// Runs on the executor thread, so widgets are touched only through the UIJob in
				// refresh().
				refresh();
			}
		}, 0, 750, TimeUnit.MILLISECONDS);
	}

	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout());
		{
			Composite composite_1 = new Composite(parent, SWT.NONE);
			composite_1.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true, 1, 1));
			composite_1.setLayout(new GridLayout(1, false));
			// Applied last, so the composite fills and grabs space both ways.
			GridDataFactory.fillDefaults().grab(true, true).applyTo(composite_1);

			Label lblFilesThatAre = new Label(composite_1, SWT.NONE);
			lblFilesThatAre.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			lblFilesThatAre.setText(Messages.ScanQueueView_filesInQueueForScanning);
			{
				Composite composite = new Composite(composite_1, SWT.BORDER);
				composite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1));
				// TableColumnLayout sizes the columns. Each ColumnWeightData(25, 100, true) has an
				// equal weight and a 100 px minimum, so the three columns share the width evenly.
				final TableColumnLayout layout = new TableColumnLayout();
				composite.setLayout(layout);
				GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
				{
					tableViewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
					// Each element of the input collection becomes one row.
					tableViewer.setContentProvider(ArrayContentProvider.getInstance());
					table = tableViewer.getTable();
					table.setLinesVisible(true);
					table.setHeaderVisible(true);
					table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
					{
						TableViewerColumn filepathTableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
						TableColumn filepathColumn = filepathTableViewerColumn.getColumn();
						filepathColumn.setMoveable(true);
						filepathColumn.setText(Messages.ScanQueueView_filePath);
						layout.setColumnData(filepathColumn, new ColumnWeightData(25, 100, true));
						filepathTableViewerColumn.setLabelProvider(new ColumnLabelProvider() {
							@Override
							public void update(final ViewerCell cell) {
								// Rows are expected to be IResource objects taken from the queue.
								final IResource resource = (IResource) cell.getElement();
								// This OS-form full path is also the key the other columns use to
								// find a CompletedScan.
								cell.setText(resource.getFullPath().toOSString());
							}
						});
					}
					{
						TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tableViewer, SWT.NONE);
						TableColumn tblclmnLastScanned = tableViewerColumn_1.getColumn();
						tblclmnLastScanned.setMoveable(true);
						// The user cannot drag this column's width.
						tblclmnLastScanned.setResizable(false);
						tblclmnLastScanned.setText(Messages.ScanQueueView_lastScanned);
						layout.setColumnData(tblclmnLastScanned, new ColumnWeightData(25, 100, true));
						tableViewerColumn_1.setLabelProvider(new ColumnLabelProvider() {
							@Override
							public void update(final ViewerCell cell) {
								final IResource element = (IResource)cell.getElement();				
								// A linear search where the first match wins, run for each cell on
								// every refresh.
								for (CompletedScan completedScan : AbstractQuickScanHandler.getCompletedScans()) {
									if (completedScan.getFilePathOS().equals(element.getFullPath().toOSString())) {
										// File has scan results
										final long lastScanned = System.currentTimeMillis()-completedScan.getEndTime();
										// For example, 90061000 ms gives 90061 s, so seconds = 1,
										// minutes = 1501 % 60 = 1, hours = 25 % 24 = 1 and days =
										// 1, producing "1 day 1 hour 1 minute 1 second ago".
										final Long seconds = (lastScanned / 1000) % 60;
										final Long minutes = (lastScanned / (60 * 1000)) % 60;
										final Long hours = (lastScanned / (60 * 60 * 1000)) % 24;
										final Long days = lastScanned / (24 * 60 * 60 * 1000);
										// A part that is zero is left out of the text entirely.
										boolean hasSeconds = !seconds.equals(0L);
										boolean hasMinutes = !minutes.equals(0L);
										boolean hasHours = !hours.equals(0L);
										boolean hasDays = !days.equals(0L);
										cell.setText(String.format("%s%s%s%s%s%s%s%sago", //$NON-NLS-1$
												hasDays ? days : "", //$NON-NLS-1$
												hasDays ? " day".concat(days.equals(1L) ? " " : "s ") : "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												hasHours ? hours : "", //$NON-NLS-1$
												hasHours ? " hour".concat(hours.equals(1L) ? " " : "s ") : "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												hasMinutes ? minutes : "", //$NON-NLS-1$
												hasMinutes ? " minute".concat(minutes.equals(1L) ? " " : "s ") : "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												hasSeconds ? seconds : "", //$NON-NLS-1$
												hasSeconds ? " second".concat(seconds.equals(1L) ? " " : "s ") : "" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												));
										return;
									}
								}
								// No completed scan matches this path.
								cell.setText(Messages.ScanQueueView_never); 
							}
						});
					}
					{
						TableViewerColumn tableViewerColumn_3 = new TableViewerColumn(tableViewer, SWT.NONE);
						TableColumn tblclmnLastScanDuration = tableViewerColumn_3.getColumn();
						tblclmnLastScanDuration.setMoveable(true);
						tblclmnLastScanDuration.setText(Messages.ScanQueueView_lastScanDuration);
						layout.setColumnData(tblclmnLastScanDuration, new ColumnWeightData(25, 100, true));
						tableViewerColumn_3.setLabelProvider(new ColumnLabelProvider() {
							@Override
							public void update(final ViewerCell cell) {
								final IResource element = (IResource)cell.getElement();	
								for (CompletedScan completedScan : AbstractQuickScanHandler.getCompletedScans()) {
									if (completedScan.getFilePathOS().equals(element.getFullPath().toOSString())) {
										// File has scan results
										final Long seconds = (completedScan.getDuration() / 1000) % 60;
										final Long minutes = (completedScan.getDuration() / (60 * 1000)) % 60;
										// Hours are not wrapped, as this column has no days part.
										final Long hours = completedScan.getDuration() / (60 * 60 * 1000);
										// These flags also decide whether seconds are forced on
										// below, and the trailing space is trimmed, so 3725000 ms
										// gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
										// seconds, that is "1 hour 2 minutes 5 seconds".
										boolean hasMinutes = !minutes.equals(0L);
										boolean hasHours = !hours.equals(0L);
										// A duration under one second shows as 0 seconds.
										boolean hasSeconds = !seconds.equals(0L) || (!hasHours && !hasMinutes);
										// The parts are separated by spaces, e.g. 65000 ms gives
										// "1 minute 5 seconds".
										cell.setText(String.format("%s%s%s%s%s%s",  //$NON-NLS-1$
												hasHours ? hours : "", //$NON-NLS-1$
												hasHours ? " hour".concat(hours.equals(1L) ? " " : "s ") : "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												hasMinutes ? minutes : "", //$NON-NLS-1$
												hasMinutes ? " minute".concat(minutes.equals(1L) ? " " : "s ") : "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												hasSeconds ? seconds : "", //$NON-NLS-1$
												hasSeconds ? " second".concat(seconds.equals(1L) ? " " : "s ") : "" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
												).trim());
										return;
									}
								}
								// A file that was never scanned has no duration.
								cell.setText(Messages.ScanQueueView_notApplicable);
							}
						});
					}
				}
			}
			// refresh() reads this input again each time, so changes to the same collection appear
			// without calling setInput again.
			tableViewer.setInput(AutoScanListener.getInstance().getAutoScanQueue());
		}

	}
	
	@PreDestroy
	public void preDestroy() {
		// Passing false lets a tick that is already running finish while stopping later ones, and
		// the shared executor keeps serving other views.
		refreshTask.cancel(false);
	}

	@Focus
	public void onFocus() {
		// Redraws at once instead of waiting for the next tick.
		refresh();
	}

	@Persist
	public void save() {
		
	}

	/**
	 * Safe to call from any thread, because the UIJob runs its body on the UI thread.
	 */
	public void refresh() {
		UIJob job = new UIJob(Messages.ScanQueueView_refreshScanQueue) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// tableViewer is still null for ticks that come before postConstruct, because the
				// constructor starts the task first, and the table may already be disposed once
				// the part closes.
				if (tableViewer != null && !tableViewer.getTable().isDisposed()) {
					try {
						// An SWTException raised during the redraw is ignored, so a tick never
						// reports a failure.
						tableViewer.refresh();
					}
					catch (SWTException e) {
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true); // hide from Eclipse progress manager
		// Each call queues a new job, so ticks and focus events each trigger their own redraw.
		job.schedule();
	}
}
