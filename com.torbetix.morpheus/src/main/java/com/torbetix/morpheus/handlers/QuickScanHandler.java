package com.torbetix.morpheus.handlers;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.messages.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageDeclaration;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.core.IPackageFragment;
import org.eclipse.wst.jsdt.core.JavaScriptCore;

@SuppressWarnings("restriction")
public class QuickScanHandler extends AbstractQuickScanHandler{

	private static final String OUTLINE_VIEW_TITLE = "Outline";
	private static final String SEARCH_VIEW_TITLE = "Search";
	private static final String SYNCHRONIZE = "Synchronize";
	
	//keep the last focused element
	private IEclipseContext lastFocusedContext = null;
	
	@CanExecute
	public boolean canExecute(IEclipseContext context, IWorkbenchPage workbenchPage, IPartService partService) throws ExecutionException{
		boolean isScanEnable = false;
		// No new scan while a scan is in progress
		if (scanInProgress) {
			return isScanEnable;
		}
		//do not use quick scan for the below views
		if(workbenchPage.getActivePart().getTitle().contains(SYNCHRONIZE)
			||(workbenchPage.getActivePart().getTitle().equals(SEARCH_VIEW_TITLE) ||
					(workbenchPage.getActivePart().getTitle().equals(OUTLINE_VIEW_TITLE)))){
			return isScanEnable;
		}

		ISelection selection = workbenchPage.getSelection();
		if (selection instanceof ITreeSelection) {
			ITreeSelection ts = (ITreeSelection)selection;
			if(ts.size() == 1){
				if(isScannableType(ts.getFirstElement())){
					extractProjectData(context);
					lastFocusedContext = context;
					isScanEnable = true;
				}
				else{
					lastFocusedContext = null;
					isScanEnable = false;
				}
			
			//if multi-selection in Package Explorer, make sure there are no other parts already selected
			}else if(lastFocusedContext != null){
				isScanEnable = true;
			}
		}
			
		else if((selection instanceof TextSelection) || (selection instanceof StructuredSelection)){
			
			IWorkbenchPart activePart = partService.getActivePart();
		
			if (activePart instanceof IEditorPart) {
				extractProjectData(context);
				// theResource is set as a side effect of extractProjectData.
				if(isScannableType(theResource)){
					lastFocusedContext = context;
					isScanEnable = true;
				}else{
					lastFocusedContext = null;
					isScanEnable = false;
				}

			}else if(lastFocusedContext != null){
				isScanEnable = true;
			}
		}
		
		else if(lastFocusedContext != null){
				isScanEnable = true;
		}		
		
		return isScanEnable;
	}	
	
	@Execute
	public Object execute() {
		if(lastFocusedContext != null && theResource != null && isScannableType(theResource)){
					
			//disable scan while it's already progressing
			//this will be restored once the scan has finished
    		//disable the quick scan command
			isEnabled = false;

			//redraw current editor action bars
    		if(activePage != null && activePage.getActiveEditor() != null){
    			activePage.getActiveEditor().getEditorSite().getActionBars().updateActionBars();
    		}
			
			try {
				scanElement(theResource, lastFocusedContext);				
			} catch (Exception e) {
	            // Turn the toolbar button back on if there was an error
				isEnabled = true;
				throw e;
			}			

			return null; // success, don't return error status
		} else { 
			Activator.logError(Messages.QuickScanHandler_scannedPackages);
			return null; // success, don't return error status

		}		
	}
	
	/**
	 * isScannableType 
	 * 
	 * @param resource Scan the element if it is a source element; otherwise, don't.
	 *                This supports Java, JavaScript and JSP files. 
	 */
	public static boolean isScannableType(Object resource){
		if (resource instanceof IProject){
			return false;
		}
		else if(isScannableJavaResource(resource) 
				|| isScannableJsResource(resource)
				|| isScannableJSPResource(resource)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * isScannableJsResource
	 * 
	 * @param resource Determine if the resource is or contains a JavaScript-like file
	 * @return true if JavaScript-like file
	 */
	public static boolean isScannableJsResource(Object resource){
	if(resource instanceof IJavaScriptUnit || resource instanceof IPackageFragment){
		return true;
	}else{
		final List<String> scanningFileList = new ArrayList<String>();
		if(resource instanceof IResource){
			try {
				IResource pResource = (IResource) resource;
				// Visits the whole subtree, so a folder counts if any file in it matches. The
				// visitor returns true to descend into every member.
				pResource.accept(new IResourceVisitor() {
					
					public boolean visit(IResource resource) throws CoreException {
						if (resource.getType() == IResource.FILE && isJsSupportedFile(resource.getName()))
							scanningFileList.add(resource.getName());
						return true;
					}
				});
			} catch (CoreException e) {
				Activator.logError(Messages.QuickScanHandler_errorFindingJavaScriptResources);
			}
		}
		return !scanningFileList.isEmpty();
	}		
}
	
	
	/**
	 * isScannableJavaResource
	 * 
	 * @param resource Determine if the resource is a java source file
	 * @return true if java source file
	 */
	public static boolean isScannableJavaResource(Object resource){
		if (resource instanceof IResource) {
			// Resources are turned into their Java element, which is null for non-Java resources.
			resource = ((IResource)resource).getAdapter(IJavaElement.class);
		}
		//is a java compilation unit or java package
		if (resource instanceof ICompilationUnit || resource instanceof org.eclipse.jdt.core.IPackageFragment) {
			return true;
			//not a java source file but is a package declaration
		}else if(resource instanceof IPackageDeclaration){
			return false;		
		}
		//a package fragment root that is neither an archive nor external
		else if (resource instanceof IPackageFragmentRoot && !((IPackageFragmentRoot) resource).isArchive()
				&& !((IPackageFragmentRoot) resource).isExternal()) {
			return true;
		}else{
			return false;		
		}
		
	}
	
	/**
	 * isScannableJSPResource
	 * 
	 * @param resource Determine if the resource is or contains a JSP file
	 * @return true if a JSP file was found
	 */
	public static boolean isScannableJSPResource(Object resource){
		final List<String> scanningFileList = new ArrayList<String>();
		if(resource instanceof IResource){
			try {
				IResource pResource = (IResource) resource;
				pResource.accept(new IResourceVisitor() {				
					public boolean visit(IResource resource) throws CoreException {
						// The extension is compared in lowercase only, so "JSP" does not match.
						if (resource.getType() == IResource.FILE && "jsp".equals(resource.getFileExtension())){
							scanningFileList.add(resource.getName());
						}
						return true;
					}
				});
			} catch (CoreException e) {
				Activator.logError(Messages.QuickScanHandler_errorWhileFindingJspFiles);
			}
		}
		return !scanningFileList.isEmpty();
	}
	

	/**
	 * Enables or disables quick scanning.
	 */
	public static void enableScanning(boolean pEnableScanning) {
		Activator pActivator = Activator.getDefault();
		if (pEnableScanning) {
			Activator.logDebug(Messages.QuickScanHandler_enablingActiveScanning);
			pActivator.quickScanCommand.setHandler(pActivator.quickScanHandler);
		} else {
			Activator.logDebug(Messages.QuickScanHandler_disablingActiveScanning);
			pActivator.quickScanCommand.setHandler(null);
			EnableAutoScanHandler.disableAutoScan();
		}
	}
	
	/**
	 * Determine if the file is of a supported type
	 * 
	 * @param resourceName The resource (file) to check
	 */
	public static boolean isJsSupportedFile(String resourceName){
		boolean jsFile = JavaScriptCore.isJavaScriptLikeFileName(resourceName);
		
		if(jsFile){
			return true;
		}else{
			//check if file has any supported extension
			Iterator<String> it = Activator.getDefault().userMetadata.getJsSupportedFileExtensionList().iterator();
			while(it.hasNext()){
				String type = it.next();
				if(resourceName.endsWith(type)){
					return true;
				}
			}
			return false;
		}
	}
	
	
}
