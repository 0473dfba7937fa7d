/*
 * Finds what the user selected in the workbench, starts a scan job for it, and keeps one shared
 * list of per-file scan results. Subclasses call extractProjectData first; it fills the project,
 * resource, file and name fields from a tree or editor selection. scanElement then reads those
 * fields and the project's stored settings, picks a Java, JSP or JavaScript job and schedules it
 * with a change listener. The static addCompletedScan overloads expand a Java element, folder or
 * project down to files and record one CompletedScan per path.
 */
package com.torbetix.morpheus.handlers;

import com.torbetix.greenlight.common.models.CompletedScan;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.annotations.Annotations;
import com.torbetix.morpheus.handlers.jobs.JSPScanJob;
import com.torbetix.morpheus.handlers.jobs.JavaScanJob;
import com.torbetix.morpheus.handlers.jobs.JobBase;
import com.torbetix.morpheus.handlers.jobs.JsScanJob;
import com.torbetix.morpheus.internal.ProjectInfo;
import com.torbetix.morpheus.listeners.ScanJobChangeListener;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.preferences.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.navigator.resources.ProjectExplorer;

public abstract class AbstractQuickScanHandler 
{
	protected IEclipseContext context;
	
	protected IWorkbenchWindow window ;
	protected IWorkbenchPage activePage ;
	
	/**
	 * Targets of the current scan, filled by extractProjectData and read by scanElement, which
	 * passes theProject on for saving settings and reading annotations.
	 */
	protected IProject theProject ;
	protected IResource theResource ;
	protected IFile theFile ;
	/**
	 * Unlike the three targets above, these names are not cleared when extraction starts, so they
	 * keep their previous values when it fails.
	 */
	protected String workspaceName;
	protected String projectName;
	protected String fileName;
	
	protected ProjectInfo prjInfo;
	
	/**
	 * Static, so every handler instance shares this flag and isEnabled() returns it.
	 */
	public static boolean isEnabled=true;
	public static boolean scanInProgress=false;

	/**
	 * Plugin-wide list of per-file results; copy-on-write lets readers iterate a snapshot while
	 * other threads add entries.
	 */
	private static final CopyOnWriteArrayList<CompletedScan> completedScans = new CopyOnWriteArrayList<>();

	/**
	 * Returns the live list, not a copy, so a caller's changes reach every reader.
	 */
	public static CopyOnWriteArrayList<CompletedScan> getCompletedScans() {
		return completedScans;
	}

	/**
	 * A package root expands to its packages, a package to the compilation units of itself and its
	 * subpackages, and any other element is recorded by its resource path.
	 */
	public static void addCompletedScan(IJavaElement element, final boolean success, long startTime, long endTime) {

		if (element.getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT) {
			IPackageFragmentRoot packageFragmentRoot = element.getAdapter(IPackageFragmentRoot.class);
			addCompletedScans(packageFragmentRoot, success, startTime, endTime);
		} else if (element.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
			IPackageFragment packageFragment = element.getAdapter(IPackageFragment.class);
			addCompletedScans(packageFragment, success, startTime, endTime);
		} else {
			addCompletedScans(element, success, startTime, endTime);
		}
	}

	/**
	 * Lists each class from the object's runtime class up to Object, each followed by the
	 * interfaces that class itself declares, since getInterfaces omits inherited ones.
	 */
	private static String getClassHierarchyAsMsg(final String msgHeader, final String msgTrailer, final Object theObj)
	{
		String msg = msgHeader + "\n\n";
		Class theClass = theObj.getClass();
		while (theClass !=null)
		{
			msg = msg + String.format("Class=%s\n",theClass.getName());
			for (Class theInterface: theClass.getInterfaces())
			{
				msg = msg + String.format("    Interface=%s\n",theInterface.getName());			
			}
			theClass = theClass.getSuperclass();
		}    	
		msg = msg + "\n" + msgTrailer;
		return msg;
   
	}

	/**
	 * Determine the active page and selected element
	 * @param context
	 */
	public boolean extractProjectData(IEclipseContext context) throws ExecutionException
	{
		window = context.get(IWorkbenchWindow.class);
		activePage = window.getActivePage();
		
		// Cleared first so that a false return leaves no target from an earlier run.
		theFile=null;
		theResource=null;
		theProject=null;
		
		//Get the active elements
		
		ISelection selection = activePage.getSelection();
		// Matched by simple class name, so only an active part whose class is named
		// ProjectExplorer gets the logged failures below; other views return false without
		// logging.
		boolean isProjectExplorer = activePage.getActivePart().getClass().getSimpleName().equals(ProjectExplorer.class.getSimpleName());
			
		if (selection instanceof ITreeSelection)
		{
			TreeSelection treeSelection = (TreeSelection)selection;
			TreePath[] treePaths = treeSelection.getPaths();
			// An empty tree selection skips all of this and still returns true with every target
			// null.
			if (treePaths.length>0)
			{				
				//Get the tree path
				TreePath treePath = treePaths[0]; //Take the first one as this is the first element on the path
				
				//Scan up from the end of the tree path to find the parent project for this resource
				
				for (int i=treePath.getSegmentCount()-1;theProject==null && i>=0;i--)
				{
					// The loop ends at the nearest segment that adapts to an IProject; for a path
					// of project, folder, file it tries the file first, then the folder, then the
					// project.
					Object segmentObject = treePath.getSegment(i);
					if (segmentObject instanceof IAdaptable)
					{
						theProject = ((IAdaptable)segmentObject).getAdapter(IProject.class);
					}
				}
				// Outside the project explorer a missing project is not reported here; the check
				// below returns false for it.
				if (isProjectExplorer && theProject==null) 
				{
					Activator.logError("Expected a parent segment to be IAdapatable to an IProject.\n But didn't find any projects in the tree path.");
					return false;
				}
				
				//Get the selected resource as the last item in the path
				
				Object lastSegmentObj = treePath.getLastSegment();
				// The last segment is the clicked element itself, so its resource becomes the scan
				// target.
				if (lastSegmentObj instanceof IAdaptable)
				{
					theResource = ((IAdaptable)lastSegmentObj).getAdapter(IResource.class);	
				}
													
				if (isProjectExplorer && theResource==null) 
				{
					// The segment's runtime class hierarchy is logged to show which type failed to
					// adapt to IResource.
					Activator.logWarning(getClassHierarchyAsMsg( "Expected the last segment to be IAdapatable to an IResource.\nBut got the following class hierarchy instead.", 
															  Messages.AbstractQuickScanHandler_selectJavaSourceFileOrPackage, 
															  lastSegmentObj));
					return false;
				}
				// Other views may also show elements without a project or workspace resource, such
				// as a class in a library archive; there is nothing to scan then.
				if (theProject==null || theResource==null)
				{
					return false;
				}
				//Get the file if its there
				
				theFile = ((IAdaptable)lastSegmentObj).getAdapter(IFile.class);

				// workspaceName is the workspace root's file system location in OS form; fileName
				// is the last path part, such as Foo.java, or the folder name when a folder is
				// selected.
				workspaceName = theResource.getWorkspace().getRoot().getLocation().toOSString();
				projectName = theProject.getName();
				fileName = theResource.getName();
			}	
		}
		
		else if ( (selection instanceof TextSelection) || (selection instanceof StructuredSelection) )
		{
			// Tree selections were taken above, so editor text selections and other structured
			// selections land here, and the target is the file in the active editor rather than
			// the selection.
			IEditorPart editorPart = activePage.getActiveEditor();
			if (editorPart!=null) 
			{
				IEditorInput input = editorPart.getEditorInput();
				// With no active editor, or an input that is not a workspace file, the targets
				// stay null and the method still returns true.
				if (input instanceof IFileEditorInput)
				{
					theFile = ((IFileEditorInput)input).getFile();
					theResource = theFile;
					theProject = theResource.getProject();
					
					workspaceName = theResource.getWorkspace().getRoot().getLocation().toOSString();
					projectName = theProject.getName();
					fileName = theResource.getName();
				}
			}

		}
		else {
			String selectionClass = ( (selection != null) ? selection.getClass().getSimpleName() : "null" ); //$NON-NLS-1$
			Activator.logInfo(Messages.AbstractQuickScanHandler_gotSelectedClass + selectionClass); 
			Activator.logError(String.format(Messages.AbstractQuickScanHandler_selectItemToBeScanned, selectionClass)); 
			return false;
		}
		return true;
	}


	/**
	 * Uses theProject from extractProjectData to save settings and read annotations, so that call
	 * must have succeeded first; the settings themselves are looked up by the element's own
	 * project.
	 */
	void scanElement(IResource element, IEclipseContext context)
	{		
		Activator.getDefault().asyncLogToDisplayStatusLine(null,true); //Clear the status line
		
		//Gets the sticky properties for the project (or defaults if not set)
		ProjectInfo prjInfoTmp = Activator.getProjectInfoForProject(element.getProject());
		// Without stored settings a fresh ProjectInfo supplies defaults, and saveProject then
		// records it for this element.
		prjInfo = (prjInfoTmp == null) ? new ProjectInfo()  : prjInfoTmp;
		
		//Update the sticky properties for this scan
		Activator.saveProject(theProject,prjInfo,element);

		if (prjInfo.isGenerateAnnotations()) {
			Annotations.readAnnotationsForElement(element,theProject);
		}
		
		JobBase scanJob=null;
			
		// The first match wins: a Java resource with Java scanning off falls through to the JSP
		// and JavaScript tests, the JSP test has no preference check, and when nothing matches an
		// error is logged and no job starts.
		if (QuickScanHandler.isScannableJavaResource(element) && Prefs.isJavaScanSelected()) {
			scanJob = new JavaScanJob(context,element.getAdapter(IJavaElement.class),false);
		} else if (QuickScanHandler.isScannableJSPResource(element)) {
			scanJob = new JSPScanJob(context,element,false);
		} else if (QuickScanHandler.isScannableJsResource(element) && Prefs.isJavaScriptScanSelected()) {
			scanJob = new JsScanJob(context,element,false);
		}
		else
		{
			Activator.logError(Messages.error_message_noScanLanguageSelected);
		}
			
		if (scanJob!=null)
		{			
			//Start the scan
			scanJob.addJobChangeListener(new ScanJobChangeListener(element, scanJob));
			// The listener is attached before scheduling so that no job event, even a fast finish,
			// is missed.
			scanJob.schedule();
		}	
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * A resource that adapts to a Java element takes the Java routes; otherwise folders and
	 * projects are walked down to their files, files are recorded directly, and other resource
	 * types are ignored.
	 */
	public static void addCompletedScan(IResource element,final boolean success , long startTime, long endTime) {

		IJavaElement javaElement = element.getAdapter(IJavaElement.class);
		if(javaElement != null){
			if (javaElement.getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT) {
				IPackageFragmentRoot packageFragmentRoot = javaElement.getAdapter(IPackageFragmentRoot.class);
				addCompletedScans(packageFragmentRoot, success, startTime, endTime);
			} else if (javaElement.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
				IPackageFragment packageFragment = javaElement.getAdapter(IPackageFragment.class);
				addCompletedScans(packageFragment, success, startTime, endTime);
			} else {
				addCompletedScans(javaElement, success, startTime, endTime);				
			}
		} else {
			// Folders and projects alike are walked as containers.
			if (element.getType() == IResource.FOLDER || element.getType() == IResource.PROJECT) {
				IContainer folder = element.getAdapter(IContainer.class);
				addCompletedScans(folder, success, startTime, endTime);
			} else if (element.getType() == IResource.FILE) {
				IFile file = element.getAdapter(IFile.class);
				addCompletedScans(file, success, startTime, endTime);
			}
		}

	}

	//For packageFragmentRoots
	private static void addCompletedScans(IPackageFragmentRoot packageFragmentRoot,
										  final boolean success,
										  long startTime,
										  long endTime) {
		if(packageFragmentRoot == null) {
			return;
		}

		try{
			// A root's children are its packages, each expanded on its own; a Java model error
			// skips the rest of the root.
			List<IJavaElement> fragments = Arrays.asList(packageFragmentRoot.getChildren());
			 for (IJavaElement tempFragment : fragments) {
			 	IPackageFragment tempPackageFragment = tempFragment.getAdapter(IPackageFragment.class);
				addCompletedScans(tempPackageFragment, success, startTime, endTime);
			 }
		}catch(JavaModelException e){
			// skip this root if there is JavaModel exception
		}
	}

	//For packageFragments
	private static void addCompletedScans(IPackageFragment packageFragment,
										  final boolean success,
										  long startTime,
										  long endTime) {
		if(packageFragment == null) return;

		List<IResource> packageResourceList = new ArrayList<>();
		// The package folder and every existing subfolder are collected, so a scan of package
		// com.a also records the files of com.a.b, whose folder com/a/b lies beneath it.
		addPackageResourceToList(packageFragment.getResource(), packageResourceList);

		try{
			for(IResource packageResource : packageResourceList){
				IJavaElement javaElement = packageResource.getAdapter(IJavaElement.class);
				if(javaElement != null){
					IPackageFragment packageElement = javaElement.getAdapter(IPackageFragment.class);
					if(packageElement != null){
						List<IJavaElement> children =
								Arrays.asList(packageElement.getChildren());
						for (IJavaElement element : children) {
							addCompletedScans(element, success, startTime, endTime);
						}
					}
				}
			}
		}catch(JavaModelException e){
			// skip this package fragment if there is JavaModel exception
		}

	}

	//For package fragments
	private static List<IResource> addPackageResourceToList(IResource resource,
															List<IResource> packageFragmentList) {
		// Pre-order walk: the resource itself, then each existing subfolder in turn; if a folder's
		// members cannot be read, a warning is logged and the list keeps what was already
		// collected.
		packageFragmentList.add(resource);
		IFolder folder = resource.getAdapter(IFolder.class);
		if(folder != null){
			try {
				for(IResource childResource : Arrays.asList(folder.members())){
					if (childResource.exists() && childResource.getType() == IResource.FOLDER) {
						addPackageResourceToList(childResource, packageFragmentList);
					}
				}
			} catch (CoreException e) {
				Activator.logWarning(Messages.AbstractQuickScanHandler_failedToAddPackageResource);
			}
		}
		return packageFragmentList;
	}

	//For IJavaElement
	private static void addCompletedScans(IJavaElement element, final boolean success, long startTime, long endTime) {
		if(element == null){
			return;
		}
		// The key is the full workspace path in OS form, such as /proj/src/com/a/A.java on Unix,
		// the same form the IFile route produces for that file.
		String javaElementPath = element.getResource().getFullPath().toOSString();
		CompletedScan completedScan = new CompletedScan(javaElementPath, success, startTime, endTime);
		// An entry equal to the new one is removed before appending, so the newest result ends up
		// at the end of the list.
		completedScans.remove(completedScan);
		completedScans.add(completedScan);
	}

	//For IFolder and IProject
	private static void addCompletedScans(IContainer folder,
										  final boolean success,
										  long startTime,
										  long endTime) {

		if(folder != null){
			try {
				List<IResource> files = Arrays.asList(folder.members());
				for (IResource resource : files) {
					if(resource.exists()){
						// Folders recurse; every other member is treated as a file, and the IFile
						// overload ignores a null adapter.
						if (resource.getType() == IResource.FOLDER) {
							IFolder tempFolder = resource.getAdapter(IFolder.class);
							addCompletedScans(tempFolder, success, startTime, endTime);
						} else {
							IFile file = resource.getAdapter(IFile.class);
							addCompletedScans(file, success, startTime, endTime);
						}
					}
				}
			} catch (CoreException e) {
				// If listing a container's members fails, a warning is logged and that container
				// is skipped.
				Activator.logWarning(Messages.AbstractQuickScanHandler_errorWhileGettingResourceMembers + e.getMessage());
			}
		}
	}

	//For IFile
	private static void addCompletedScans(IFile element,
										  final boolean success,
										  long startTime, 
										  long endTime) {
		if(element != null){
			String filePath = element.getFullPath().toOSString();
			CompletedScan completedScan = new CompletedScan(filePath, success, startTime, endTime);
			completedScans.remove(completedScan);
			completedScans.add(completedScan);
		}
	}
}
