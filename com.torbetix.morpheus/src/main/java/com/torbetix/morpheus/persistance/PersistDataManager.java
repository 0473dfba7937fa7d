package com.torbetix.morpheus.persistance;

import com.torbetix.greenlight.common.issues.BaseIssueFilter;
import com.torbetix.greenlight.common.models.CompletedScan;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.decorators.FileDecorator;
import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.eclipse.utils.EclipseSerializationBase;
import com.torbetix.morpheus.handlers.AbstractQuickScanHandler;
import com.torbetix.morpheus.internal.ProjectInfo;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.listeners.AutoScanListener;
import com.torbetix.morpheus.messages.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * This class persists data needed to be serialized and loaded when Eclipse IDE starts up.
 *
 */
public class PersistDataManager extends EclipseSerializationBase {

	/**
	 * adds IResource data to serializable IResourceDataHolder object.
	 * @param scanQueue
	 */
	public ArrayList<IResourceDataHolder> addResourceToList(ConcurrentLinkedQueue<IResource> scanQueue) {
		ArrayList<IResourceDataHolder> resourceList = new ArrayList<>();
		for (IResource resource: scanQueue) {
			addIResourceDataToList(resourceList, resource);
		}
		return resourceList;
	}

	/**
	 * adds all IResources that were scanned
	 * @param resourceListToAdd
	 */
	public ArrayList<IResourceDataHolder> addAllScannedResourceToList(List<IResource> resourceListToAdd) {
		ArrayList<IResourceDataHolder> resourceList = new ArrayList<>();
		for (IResource resource: resourceListToAdd) {
			addIResourceDataToList(resourceList, resource);
		}
		return resourceList;
	}

	/**
	 * Stores the project name and project-relative path, because IResource itself is not written
	 * out.
	 */
	private void addIResourceDataToList(ArrayList<IResourceDataHolder> resourceList, IResource resource) {
		resourceList.add(
				new IResourceDataHolder(resource.getProject().getName(), getPathToFile(resource, resource.getProject().getName())));
	}

	/**
	 * writes decorator files and informational data to file
	 */
	public void writeAllSerializedData() {
		//SerializationDataHolder has parts of the data allowed by serialization
		SerializationDataHolder serializeScanData = new SerializationDataHolder();
		// Steps run in order. If one throws, the later fields are never set.
		try {
			//gather data that needs to be persisted
			serializeScanData.setCompletedScans(filterCompletedScans(AbstractQuickScanHandler.getCompletedScans()));
			serializeScanData.setAutoScanQueue(addResourceToList(AutoScanListener.getInstance().getAutoScanQueue()));
			serializeScanData.setIgnoredIssueList(getBaseIssueDataHolderList(QSResultsViewPart.getIgnoredIssues()));
			serializeScanData.setFilteredIssueList(getBaseIssueDataHolderList(QSResultsViewPart.getFilteredIssues()));
			serializeScanData.setHiddenIssueList(getBaseIssueDataHolderList(QSResultsViewPart.getHiddenIssues()));
			serializeScanData.setBestPracticesList(getBaseIssueDataHolderList(QSResultsViewPart.getBestPractices()));
			serializeScanData.setBaseIssueFilter(Activator.getQSResultView().getFilter());
			serializeScanData.setAllScannedResources(addAllScannedResourceToList(DecoratorManager.getResources()));
			serializeScanData.setFilesToBeDecorated(DecoratorManager.filesToBeDecorated);
		}catch (Exception e) {
			Activator.logDebug(Messages.EclipseSerializationBase_errorWritingFile);
			return;
		}finally {
			// This runs even after the catch returns. The file is always written, and any field
			// not yet gathered keeps the default empty value from SerializationDataHolder.
			writeDataToFile(serializeScanData);
		}
	}

	/**
	 * Only save completed scans with resources in the auto scan queue or resources scanned on the decorator manager.
	 * @param completedScansList
	 * @return
	 */
	private CopyOnWriteArrayList<CompletedScan> filterCompletedScans(CopyOnWriteArrayList<CompletedScan> completedScansList){
		// This edits the handler's list in place, so dropped scans also leave the live list.
		// CopyOnWriteArrayList iterates over a snapshot, so calling remove inside the loop is
		// allowed.
		IFile iFile = null;
		IWorkspaceRoot iWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		ConcurrentLinkedQueue<IResource> resourceList = AutoScanListener.getInstance().getAutoScanQueue();
		List<IResource> scannedResources = DecoratorManager.getResources();
		for(CompletedScan scan : completedScansList){
			// findMember returns null for paths that no longer exist. contains(null) is false, so
			// those scans are removed.
			iFile = (IFile) iWorkspaceRoot.findMember(scan.getFilePathOS());
			if(!resourceList.contains(iFile) && !scannedResources.contains(iFile)){
				completedScansList.remove(scan);
			}
		}
		return completedScansList;
	}

	/**
	 * loads serialized data into respective data structures
	 */
	public void loadAllPersistedData() {
		SerializationDataHolder serializationDataHolder = readDataFromFile();

		if(serializationDataHolder != null){
		    final BaseIssueFilter baseIssueFilter = serializationDataHolder.getBaseIssueFilter();

			if(serializationDataHolder.getFilesToBeDecorated() != null){
				DecoratorManager.filesToBeDecorated.putAll(serializationDataHolder.getFilesToBeDecorated());
			}

			addAllScannedResources(serializationDataHolder.getAllScannedResources());

			// Issue lists and the view can only be touched on the UI thread. This job runs later,
			// after the completed scans and queue below have been loaded.
			UIJob job = new UIJob(Messages.PersistDataManager_createOrShowView){
		        @Override
		        public IStatus runInUIThread(IProgressMonitor monitor) {
		            try {
		                QSResultsViewPart.getIgnoredIssues().addAll(getEclipseIssueList(serializationDataHolder.getIgnoredIssueList()));
		                QSResultsViewPart.getFilteredIssues().addAll(getEclipseIssueList(serializationDataHolder.getFilteredIssueList()));
		                QSResultsViewPart.getHiddenIssues().addAll(getEclipseIssueList(serializationDataHolder.getHiddenIssueList()));
		                QSResultsViewPart.getBestPractices().addAll(getEclipseIssueList(serializationDataHolder.getBestPracticesList()));

		                //need to add the iProjects and projectInfo objects by recreating them from persisted issue objects
		                addIProjectAndProjectInfo(getEclipseIssueList(serializationDataHolder.getIgnoredIssueList()));
		                addIProjectAndProjectInfo(getEclipseIssueList(serializationDataHolder.getFilteredIssueList()));
		                addIProjectAndProjectInfo(getEclipseIssueList(serializationDataHolder.getHiddenIssueList()));
		                addIProjectAndProjectInfo(getEclipseIssueList(serializationDataHolder.getBestPracticesList()));

		                //Re-populate the View portion of the persisted data
		                if(Activator.getQSResultView() != null){
		                    Activator.getQSResultView().refreshTablesAndLabels(false);
		                } else{
		                    UtilsE4.showViewPart(PlatformUI.getWorkbench().getService(IEclipseContext.class), "com.torbetix.morpheus.e4.views.QSResultsViewPart");
		                }
		                // Assumes the view exists at this point. If it does not, the exception
		                // falls into the reset below.
		                Activator.getQSResultView().setFilter(baseIssueFilter);
		            } catch (Exception e) {
		                /*
		                 * If an exception occurs while loading the persisted data, remove all persisted/scanned data
		                 * from the QS runtime and start over, without throwing any unhandled exceptions.
		                 */
		                Activator.clearAllMorpheusMarkers();
		                DecoratorManager.clearResources(true);
		                FileDecorator.refresh();
		                Activator.logWarning(Messages.PersistDataManager_failedToLoadPersistedResults);
		            }
		            // Returns OK even after a failure, because the error has already been logged
		            // and handled.
		            return Status.OK_STATUS;
		        }
		    };
		    job.schedule();
			//load completed scans and autoScanQueue data
			AbstractQuickScanHandler.getCompletedScans().addAll(serializationDataHolder.getCompletedScans());
			// Entries whose project or file can no longer be found are skipped.
			addResourceToAutoScanQueue(serializationDataHolder.getAutoScanQueue());
			Activator.logInfo(Messages.PersistDataManager_dataLoadedSuccessfully);
		}else{
			Activator.logInfo(Messages.PersistDataManager_dataNotFound);
		}
	}

	/**
	 * A null list means no data of this kind was saved, for example from an older file. Resources
	 * that can no longer be resolved are dropped.
	 */
	private void addAllScannedResources(ArrayList<IResourceDataHolder> allScannedResources) {
		if (allScannedResources != null){
			IResource iResource = null;
			for (IResourceDataHolder li : allScannedResources){
				iResource = getIResource(li.getProjectName(), li.getFilePath());
				if (iResource != null){
					DecoratorManager.addResource(iResource);
				}
			}
		}
	}

	/**
	 * Add resources from {@link SerializationDataHolder} to AutoScanListener ConcurrentLinkedQueue
	 * @param autoScanQueueList
	 */
	private void addResourceToAutoScanQueue(ArrayList<IResourceDataHolder> autoScanQueueList) {
		IResource iResource = null;
		for(IResourceDataHolder li : autoScanQueueList) {
			iResource = getIResource(li.getProjectName(), li.getFilePath());
			if(iResource != null){
				AutoScanListener.getInstance().addScannableResourceToQueue(iResource);
			}
		}
	}

	/**
	 * Puts the project of each issue into the projectBuilderMap, mapped to a new ProjectInfo object.
	 * @param issueList
	 */
	private void addIProjectAndProjectInfo(ArrayList<EclipseIssue> issueList) {
		//create the projectInfo object that is associated with the projects
		ProjectInfo projectInfo = new ProjectInfo();
		IProject iProject = null;

		//put each iProject and projectInfo object into the projectBuilderMap
		for(EclipseIssue issue : issueList){
			iProject = issue.getResource().getProject();
			if(iProject != null){
				Activator.getProjectBuilderMap().put(iProject, projectInfo);
			}
		}
	}

	/**
	 * Gathers the serialized data (project name and file path) and
	 * returns the corresponding IResource.
	 * @param projectName
	 * @param filePath
	 * @return
	 */
	public IResource getIResource(String projectName, String filePath){
		// Returns null when the project is unavailable. The caller must then skip the entry.
		IProject project = findOpenProject(projectName);
		if(project != null){
			return project.findMember(filePath);
		}
		return null;
	}

	/**
	 * Helper method to convert a list of issues in ArrayList<EclipseIssue> format to
	 * ArrayList<BaseIssueDataHolder> format.
	 * @param issueList
	 * @return
	 */
	public ArrayList<BaseIssueDataHolder> getBaseIssueDataHolderList(ArrayList<EclipseIssue> issueList){
		ArrayList<BaseIssueDataHolder> baseIssueList = new ArrayList<>();
		for(EclipseIssue issue : issueList){
			// Both paths are made relative to the issue resource's project, so the scanned element
			// must be in the same project.
			String filePath = getPathToFile(issue.getResource(), issue.getResource().getProject().getName());
			String scannedElementPath = getPathToFile(issue.getScannedElement(), issue.getResource().getProject().getName());
			baseIssueList.add(new BaseIssueDataHolder(issue, issue.getResource().getProject().getName(), filePath, scannedElementPath));
		}
		return baseIssueList;
	}

	/**
	 * Helper method to convert a list of issues in BaseIssueDataHolder format to
	 * ArrayList<EclipseIssue> format
	 * @param baseIssueList
	 */
	public ArrayList<EclipseIssue> getEclipseIssueList(ArrayList<BaseIssueDataHolder> baseIssueList){
		// Never returns null. A null input gives an empty list.
		ArrayList<EclipseIssue> eclipseIssueList = new ArrayList<>();
		if(baseIssueList != null){
			EclipseIssue eclipseIssue = null;
			IResource iResource = null;
			IResource scannedElement = null;
			for(BaseIssueDataHolder issue : baseIssueList){
				iResource = getIResource(issue.getProjectName(), issue.getFilePath());
				scannedElement = getIResource(issue.getProjectName(), issue.getScannedElementPath());
				// An issue is restored only if both its file and its scanned element still exist.
				// Otherwise it is silently dropped.
				if(iResource != null && scannedElement != null){
					eclipseIssue = new EclipseIssue(issue);
					eclipseIssue.setResource(iResource);
					eclipseIssue.setScannedElement(scannedElement);
					eclipseIssueList.add(eclipseIssue);
				}
			}
			return eclipseIssueList;
		}
		return eclipseIssueList;
	}

	private String getPathToFile(IResource iResource, String projectName) {
		String fullPath = iResource.getFullPath().toString();
		// Removes the leading slash and the project name. For example, "/Proj/src/A.java" with
		// "Proj" (4 characters) gives substring(5), which is "/src/A.java". This assumes the
		// resource is inside projectName.
		return fullPath.substring(projectName.length() + 1, fullPath.length());
	}
}
