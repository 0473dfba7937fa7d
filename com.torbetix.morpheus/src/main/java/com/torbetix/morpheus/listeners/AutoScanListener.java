package com.torbetix.morpheus.listeners;

import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.decorators.FileDecorator;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.handlers.AbstractQuickScanHandler;
import com.torbetix.morpheus.handlers.QuickScanHandler;
import com.torbetix.morpheus.handlers.jobs.JSPScanJob;
import com.torbetix.morpheus.handlers.jobs.JavaScanJob;
import com.torbetix.morpheus.handlers.jobs.JobBase;
import com.torbetix.morpheus.handlers.jobs.JsScanJob;
import com.torbetix.morpheus.internal.ProjectInfo;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.preferences.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.wst.server.core.IServer;

/**
 * Watches workspace changes and feeds changed Java, JS and JSP files into a queue that one
 * background thread scans, one file at a time.
 */
public class AutoScanListener implements IResourceChangeListener {


	// static singleton instance
	private static AutoScanListener instance = null;
	private static final int IMMEDIATE_SCAN_DELAY_MILLIS = 250;

	private final ConcurrentLinkedQueue<IResource> autoScanQueue = new ConcurrentLinkedQueue<IResource>();

	/**
	 * With a single thread, at most one scanNextElement runs at a time, and the queue is drained
	 * serially.
	 */
	private final ScheduledExecutorService scanExecutor = Executors.newSingleThreadScheduledExecutor();

	private volatile ScheduledFuture<?> fixedRateFuture;
	// Set while a scan job started here runs; its done() clears it and schedules the next element.
	private volatile boolean scanJobRunning;
	private ArrayList<IResource> retryJSPResource = new ArrayList<IResource>();
	private Map<IResource, Long> jspResourceTimeMap = new ConcurrentHashMap<IResource, Long>();

	public static AutoScanListener getInstance() {
		// This lazy init is not synchronized, so two threads calling it first at the same time
		// could each create an instance.
		if (instance == null) instance = new AutoScanListener();

		return instance;
	}

	public ConcurrentLinkedQueue<IResource> getAutoScanQueue() {
		return autoScanQueue;
	}

	// Scan all elements in the global auto-scan queue, after sufficient delay
	private Runnable scanNextElement = new Runnable() {
		@Override
		public void run() {
			// A run that comes while a scan job is still running leaves the queue to that job's end.
			if (EnableAutoScanHandler.getAutoScanIsEnabled() && !scanJobRunning) {

				// Exceptions are caught here because an exception escaping a scheduled task would
				// end it silently.
				try {scanNextElement();}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	// Restart the autoscan process if not currently in-progress
	public void startScanning() {

		// While a manual quick scan is running, the next auto-scan waits for the configured queue
		// delay in seconds; otherwise it starts after 250 ms.
		if(AbstractQuickScanHandler.scanInProgress){
			scheduleNextScan(EnableAutoScanHandler.getAutoScanQueueDelay(), TimeUnit.SECONDS);
		}else{
			scheduleNextScan(IMMEDIATE_SCAN_DELAY_MILLIS, TimeUnit.MILLISECONDS);
		}
	}

	// Schedule the next auto-scan execution
	private void scheduleNextScan(long delay, TimeUnit delayUnits) {
		// A new run is scheduled only when work is queued and no pending run exists, so repeated
		// calls do not stack timers.
		if (!autoScanQueue.isEmpty() && (fixedRateFuture == null || fixedRateFuture.isCancelled() || fixedRateFuture.isDone())) {
			fixedRateFuture = scanExecutor.schedule(scanNextElement, delay, delayUnits);
		}
	}

	// Stop the background auto-scan and clear the queue
	public void cancelTaskAndClearQueue() {
		autoScanQueue.clear();
		if (fixedRateFuture != null) {
			// The true argument interrupts a scan step already running, not just a pending one.
			fixedRateFuture.cancel(true);
		}
	}


	@SuppressWarnings("restriction")
	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		// This runs before the enabled check, so scan-passed decorations are cleared even when
		// auto-scan is off.
		removeScanPassedIcon(event);
		//only do something if auto-scan is enabled
		if (!EnableAutoScanHandler.getAutoScanIsEnabled()) return;

		switch (event.getType()) {
		case IResourceChangeEvent.POST_CHANGE:
			addChangedFilesToScanQueue(event);
			break;
		default:
			break;
		}
	}

	/**
	 * method of triggering scan
	 * This is fired via an Executor auto-scan runnable
	 * Pop an element off the queue and scan it
	 */
	private void scanNextElement() {

		IResource element = getNextScannableElement();
		scanElement(element);
	}

	/*
	 * Get the next element ready to be scanned, and return it, skipping over unscannable elements.
	 * Returns null if the queue is empty; a polled resource that no longer exists is skipped.
	 */
	private IResource getNextScannableElement() {
		// Unscannable entries are skipped by recursion, so a long run of skipped entries adds one
		// stack frame per entry.
		IResource poll = autoScanQueue.poll();
		if (poll == null) {return null;}

		final IJavaElement javaElement = poll.getAdapter(IJavaElement.class);
		if (javaElement != null && javaElement.exists()) {
			try {
				// A Java element whose structure is not yet known is dropped, not requeued.
				if (javaElement.isStructureKnown()) {
					return poll;
				} else {
					return getNextScannableElement();
				}
			} catch (JavaModelException e) {
				Activator.logWarning(Messages.AutoScanListener_invalidOrNonScannableResourceInAutoScanQueue);
				Activator.logWarning(e.toString());
				return getNextScannableElement();
			}
		}

		final IResource resourceElement = poll.getAdapter(IResource.class);
		if (resourceElement != null && resourceElement.exists()) {
			if (QuickScanHandler.isJsSupportedFile(resourceElement.getName())) {
				return poll;
			}
			// Any name containing "jsp" passes, not only names with that extension.
			if (resourceElement.getName().contains("jsp")) {
				return poll;
			}
			else {
				return getNextScannableElement();
			}

		}

		// A polled resource that no longer exists is skipped like the unscannable ones above.
		return getNextScannableElement();
	}

	private void scanElement(IResource element) {

		if (element != null) {
			Activator.logInfo(String.format("Starting scan of %s at %d", element.getName(), System.currentTimeMillis())); //$NON-NLS-1$

			ProjectInfo projectInfoForProject = Activator.getProjectInfoForProject(element.getProject());
			// A project with no saved info gets a fresh ProjectInfo so saveProject always receives
			// a value.
			projectInfoForProject = (projectInfoForProject == null) ? new ProjectInfo() : projectInfoForProject;

			Activator.saveProject(element.getProject(), projectInfoForProject, element);

			IEclipseContext context = Activator.getActiveWorkbench().getService(IEclipseContext.class);

			JobBase scanJob = null;
			//Handle Java Scan
			if (QuickScanHandler.isScannableJavaResource(element)) {
				scanJob = new JavaScanJob(context, element.getAdapter(IJavaElement.class), true);
			}
			//Handle JSP scan
			else if (QuickScanHandler.isScannableJSPResource(element)){
				// A JSP is scanned only after the server has produced a class file at least as new
				// as the recorded change time.
				if (isJSPCompiled(element)) {
					scanJob = new JSPScanJob(context, element, true);
				} else {
					Activator.logWarning(Messages.ParseJob_errorCompletingAutoScan);
					// Each uncompiled JSP gets one retry: the first miss requeues it and records
					// it, the second miss removes the record, drops the file and goes on with the queue.
					boolean resourceRemoved = retryJSPResource.remove(element);

					if (!resourceRemoved) {
						Activator.logWarning(element.getName()+Messages.AutoScanListener_warningJspFileNotFoundOrRequested);
						retryJSPResource.add(element);
						autoScanQueue.add(element);
						// This schedules a run even if one is already pending, unlike
						// scheduleNextScan.
						fixedRateFuture = scanExecutor.schedule(scanNextElement, EnableAutoScanHandler.getAutoScanQueueDelay(), TimeUnit.SECONDS);
						scheduleNextScan(EnableAutoScanHandler.getAutoScanQueueDelay(), TimeUnit.SECONDS);
					} else {
						fixedRateFuture = scanExecutor.schedule(scanNextElement, EnableAutoScanHandler.getAutoScanQueueDelay(), TimeUnit.SECONDS);
					}
				}

			} else if (QuickScanHandler.isScannableJsResource(element)) {
				scanJob = new JsScanJob(context, element, true);
			}

			if (scanJob != null) {
				// adding a JobChangeListener here allows us to execute on job completion
				scanJob.addJobChangeListener(new ScanJobChangeListener(element, scanJob) {
					/**
					 * We schedule the next element scan here, as opposed to directly after scheduling a job, in order to avoid multi-threaded parsing
					 * This helps in handling situations where a single file change gets fired as a batch, which results in an instant job/quick scan and an auto-scan; these jobs would
					 * independently parse the same .details.json file simultaneously, resulting in errors. We avoid this situation by waiting for the auto-scan queue to finish
					 * processing the element before moving on.
					 */
					@Override
					public void done(IJobChangeEvent event) {
						super.done(event);
						scanJobRunning = false;
						// The next element is scheduled only after this job ends, so two scans
						// never parse the same results file at once.
						fixedRateFuture = scanExecutor.schedule(scanNextElement, EnableAutoScanHandler.getAutoScanQueueDelay(), TimeUnit.SECONDS);
						scheduleNextScan(EnableAutoScanHandler.getAutoScanQueueDelay(), TimeUnit.SECONDS);
					}
				});
				scanJobRunning = true;
				scanJob.schedule();
			}
		}
	}

	/** Called for any changed resources */
	private void addChangedFilesToScanQueue(final IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();

		if (delta == null) {return;}

		//capture any new resources not currently contained in the project
		if (isDeltaAdded(delta)) {
			// Depth 100 limits how far the delta tree is walked when it is collected.
			addAllElementsToQueue(delta, 100);
		}

		//if there are resources that are changed
		else if (isDeltaChanged(delta) && isChangeMeaningful(delta)) {

			if (Prefs.isAutoScanSaveSelected()) {
				// Changes are queued only when scanning on save is turned on in the preferences.
				addAllElementsToQueue(delta, 100);
			} else {
				Activator.logInfo("Decline the Scan at file save."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The default event from the listener fires off many times for only minor changes.  This
	 * determines if we have any meaningful changes to proceed with scanning.
	 */
	private boolean isChangeMeaningful(IResourceDelta delta) {

		// drill down along every affected child to the bottom changes; any one of them counts
		if (delta.getAffectedChildren().length > 0) {
			for (IResourceDelta child : delta.getAffectedChildren()) {
				if (isChangeMeaningful(child)) {return true;}
			}
			return false;
		}

		final int flags = delta.getFlags();
		// The test is "> 1", not "!= 0", so a flag whose value is 1 would never count.
		final boolean content = (flags & IResourceDelta.CONTENT) > 1;
		final boolean type = (flags & IResourceDelta.TYPE) > 1;
		final boolean replaced = (flags & IResourceDelta.REPLACED) > 1;
		final boolean localChanged = (flags & IResourceDelta.LOCAL_CHANGED) > 1;

		if (replaced || localChanged || content || type) {
			return true;
		}

		return false;
	}

	private boolean isDeltaChanged(IResourceDelta delta) {

		if ((delta.getKind() & IResourceDelta.CHANGED) > 0) {
			return true;
		}

		return false;
	}

	private boolean isDeltaAdded(IResourceDelta delta) {
		if ((delta.getKind() & IResourceDelta.ADDED) > 0) {return true;}
		return false;
	}

	// recur over IResourceDeltas and parse them into a set
	private HashSet<IResourceDelta> addAllElementsToQueue(IResourceDelta delta, int maxDepth, boolean addToQueue) {

		HashSet<IResourceDelta> list = new HashSet<IResourceDelta>();
		list.add(delta);

		if (maxDepth > 0) {
			// Only added and changed children are walked; removed resources are never queued.
			for (IResourceDelta iResourceDelta : delta.getAffectedChildren(
						IResourceDelta.ADDED | IResourceDelta.CHANGED, IContainer.INCLUDE_PHANTOMS)
					) {
				list.add(iResourceDelta);
				list.addAll(addAllElementsToQueue(iResourceDelta, maxDepth - 1, addToQueue));
				if (addToQueue) {
					IResource fileToBeScanned = iResourceDelta.getResource();
					addScannableResourceToQueue(fileToBeScanned);
				}
			}
		}
		return list;
	}

	private HashSet<IResourceDelta> addAllElementsToQueue(IResourceDelta delta, int maxDepth) {
		return addAllElementsToQueue(delta, maxDepth, true);
	}

	public void addScannableResourceToQueue(IResource resource) {
		// Only files are queued; folders and projects pass through the walk without being added.
		if((resource != null) && (resource.getType() == IResource.FILE)){
			String resourceName  = resource.getName();
			//Java-like and JS-supported files are added only if their language is selected; JSP files are always added
			if(((JavaCore.isJavaLikeFileName(resourceName)) && (Prefs.isJavaScanSelected()))
												|| (QuickScanHandler.isJsSupportedFile(resourceName) && Prefs.isJavaScriptScanSelected())
												|| (resourceName.contains("jsp"))) {

				boolean scannableElement = (resource != null && QuickScanHandler.isScannableType(resource));
				boolean autoScanEnabled = EnableAutoScanHandler.getAutoScanIsEnabled();
				// The queue check stops a file from being queued twice while it is waiting, though
				// contains on this queue is a linear scan.
				boolean resourceNotYetQueued = !autoScanQueue.contains(resource);
				boolean targetDirElement = isInTargetDir(resource);

				if (scannableElement && autoScanEnabled && resourceNotYetQueued && !targetDirElement) {
					if (resourceName.contains("jsp")) {
						// The save time stored here is the baseline that isJSPCompiled compares
						// class file times against.
						jspResourceTimeMap.put(resource, resource.getLocalTimeStamp());
					}
					autoScanQueue.add(resource);
				}

				// Restart the scan polling loop if it's not currently running
				startScanning();
			}
		}
	}

	//dumb path comparison to exclude any results from working on top of compiled java files (every local change triggers this)
	@SuppressWarnings("restriction")
	private boolean isInTargetDir(IResource resource) {
		IProject project = resource.getProject();
		try {
			if (!project.hasNature(JavaCore.NATURE_ID)) {
				 return false;
			}
			 IJavaProject javaProject = JavaCore.create(project);

			 IPath output = javaProject.getOutputLocation();

			 // Files under the Java output folder are excluded because compiled output changes on
			 // every build and would trigger constant rescans.
			 return output.isPrefixOf(resource.getFullPath());
	     } catch(CoreException e) {
        	 Activator.logWarning(e.toString());
        	 return false;
         }
	}

	/**
	 * Determine if JSP file is compiled in order to initiate quick scan
	 * @param resource
	 * @return boolean
	 */

	@SuppressWarnings("restriction")
	private boolean isJSPCompiled(IResource resource) {

		boolean requestedClassFileFound = false;
		IPath serverPath = null;
		String pathToClassFiles = ""; //$NON-NLS-1$

		// Determine if using Tomcat Server
		if (WorkspaceUtils.getServerType(resource).equals("Tomcat")) { //$NON-NLS-1$

			TomcatServer tomcatServer = WorkspaceUtils.getTomcatServer(resource);
			serverPath = (tomcatServer != null) ? tomcatServer.getRuntimeBaseDirectory() : null;

			if (serverPath != null) {
				String workFolderPath = WorkspaceUtils.getPathToFolder(serverPath.toFile(), "work", ""); //$NON-NLS-1$ //$NON-NLS-2$
				String projectFolderName = resource.getProject().getName();

				if (WorkspaceUtils.isMavenProject(resource)) {

					projectFolderName = WorkspaceUtils.getArtifactIdFromPomFile(resource);
				}
				String projectFolderPath = WorkspaceUtils.getPathToFolder(
						new File(workFolderPath), projectFolderName, "");	 //$NON-NLS-1$
				pathToClassFiles = WorkspaceUtils.getPathToFolder(
						new File(projectFolderPath), "jsp", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else if (WorkspaceUtils.getServerType(resource).equals("WebSphere")) { //$NON-NLS-1$

			IServer server = WorkspaceUtils.getWebsphereServer(resource);

			// A WebSphere server not in debug mode is rejected with a warning before any lookup.
			if (server != null && !server.getMode().equals("debug")) { //$NON-NLS-1$

				Activator.logWarning(Messages.JSPScanJob_errorDeployProjectInDebugMode);
				return false;
			}
			// If no WebSphere server is found, server is null here and this throws
			// NullPointerException.
			pathToClassFiles = server.getRuntime().getLocation().toOSString();
		}


		if (!StringUtil.isNullOrEmpty(pathToClassFiles)) {

			List<File> generatedClassList = new ArrayList<File>();
			String relativePathToFile = WorkspaceUtils.getModuleRelativePath(resource);
			WorkspaceUtils.addGeneratedFilesToList((new File(pathToClassFiles)).listFiles(), generatedClassList);

			if (WorkspaceUtils.getServerType(resource).equals("Tomcat")) { //$NON-NLS-1$

				for (File requestedFile : generatedClassList) {
					String[] tempPaths = requestedFile.getAbsolutePath().split(WorkspaceUtils.getPathSeparatorRegex()+"jsp"+WorkspaceUtils.getPathSeparatorRegex(), 2); //$NON-NLS-1$
					if (tempPaths.length == 2) {
						String
						absoluteFileName = tempPaths[1].substring(tempPaths[1].lastIndexOf(File.separator)+1);
						absoluteFileName = absoluteFileName.split(Messages.JSPScanJob_serverClassFileExtension)[0];
						String relativeFileName = relativePathToFile.substring(relativePathToFile.lastIndexOf(File.separator)+1);
						relativeFileName = relativeFileName.split(Messages.JSPScanJob_jspFileExtension)[0];
						if (WorkspaceUtils.compareEncodedFileName(relativeFileName, absoluteFileName)) {
							// looking for class files generated after a JSP file was changed
							if(requestedFile.lastModified() >= jspResourceTimeMap.get(resource)) {
								requestedClassFileFound = true;
								break;
							}
						}
					}
				}
			}
			else if (WorkspaceUtils.getServerType(resource).equals("WebSphere")) { //$NON-NLS-1$
				for (File requestedFile : generatedClassList) {

					// Underscores are removed from both paths before the suffix check, and
					// ".class" is turned into ".jsp" so the names line up.
					String absoluteFileName = requestedFile.getAbsolutePath().replaceAll("_", ""); //$NON-NLS-1$ //$NON-NLS-2$
					absoluteFileName = absoluteFileName.replace(".class", ".jsp"); //$NON-NLS-1$ //$NON-NLS-2$
					String relativePathWithoutUnderscores = relativePathToFile.replaceAll("_", ""); //$NON-NLS-1$ //$NON-NLS-2$
					if (absoluteFileName.endsWith(relativePathWithoutUnderscores)) {
						requestedClassFileFound = true;
						break;
					}
				}
			}
		}
		return requestedClassFileFound;
	}

	private void removeScanPassedIcon(final IResourceChangeEvent event) {
		if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
			IResourceDelta delta = event.getDelta();
			if (delta == null) return;
			if (isDeltaChanged(delta) && isChangeMeaningful(delta)) {
				HashSet<IResourceDelta> resourceDeltalist = getResourceSet(delta, 100, false);
				for (IResourceDelta resourceDelta : resourceDeltalist) {
					IResource resource = resourceDelta.getResource();
					if(resource != null){
						DecoratorManager.FileState fileStatus = DecoratorManager.getFileStatus(resource.getFullPath().toString());
						// Only files shown as not flawed lose their decoration; flawed files keep
						// theirs until they are scanned again.
						if(fileStatus.equals(DecoratorManager.FileState.NOT_FLAWED)) {
							DecoratorManager.removeResource(resource);
						}
					}
				}
				FileDecorator.refresh();
			}
		}
	}

	private HashSet<IResourceDelta> getResourceSet(IResourceDelta delta, int maxDepth) {
		return getResourceSet(delta, maxDepth, true);
	}

	private HashSet<IResourceDelta> getResourceSet(IResourceDelta delta, int maxDepth, boolean addToSet) {

		HashSet<IResourceDelta> list = new HashSet<IResourceDelta>();
		list.add(delta);

		if (maxDepth > 0) {
			for (IResourceDelta iResourceDelta : delta.getAffectedChildren(
						IResourceDelta.CHANGED, IContainer.INCLUDE_PHANTOMS)
					) {
				list.add(iResourceDelta);
				// This reuses addAllElementsToQueue for the deeper levels, so with addToSet true
				// it also queues those files.
				list.addAll(addAllElementsToQueue(iResourceDelta, maxDepth - 1, addToSet));
			}
		}
		return list;
	}

}
