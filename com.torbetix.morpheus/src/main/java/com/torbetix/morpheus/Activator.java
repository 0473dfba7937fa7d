package com.torbetix.morpheus;

import com.torbetix.greenlight.common.errorhandler.ErrorHandler;
import com.torbetix.greenlight.common.issues.FileIssueCollection;
import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.utils.IssueLocalStorage;
import com.torbetix.greenlight.common.utils.UserMetadata;
import com.torbetix.morpheus.dialogs.CredentialErrorDialog;
import com.torbetix.morpheus.dialogs.CredentialSuccessDialog;
import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.e4.views.QSResultsViewPart;
import com.torbetix.morpheus.eclipse.utils.EclipseErrorHandler;
import com.torbetix.morpheus.handlers.jobs.UserMetadataCheckJob;
import com.torbetix.morpheus.internal.ProjectInfo;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;
import com.torbetix.morpheus.persistance.PersistDataManager;
import com.torbetix.morpheus.views.QSOutlineView;
import com.torbetix.morpheus.views.QuickScanViewResults;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * The Class Activator.
 */
public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.torbetix.morpheus"; //$NON-NLS-1$
	public static final QualifiedName SESSION_PROPERTY_FB_PROJECT = new QualifiedName(
			"com.torbetix.morpheus.sessionprops", "fbproject"); //$NON-NLS-1$ //$NON-NLS-2$
	private static Activator plugin;
	public static final boolean DEBUG = true;
	
	//pointers to perspective & views
	private static QSOutlineView poutlineView;
	private static QuickScanViewResults presultView;
	private static QSResultsViewPart pscanView;
	private static ProjectInfo pprojectInfo;
	private static IProject currentProject;
	private static IResource currentScanUnit = null;
	private static Map<IProject,ProjectInfo> projectBuilders = new HashMap<>();
	
	// Keys of the images stored in the JFace image registry
	public static final String ICON_TORBETIX_SMALL = "icon_torbetix"; //$NON-NLS-1$  
	public static final String ICON_SEVERITY_5 = "icon_severity_5"; //$NON-NLS-1$
	public static final String ICON_SEVERITY_4 = "icon_severity_4"; //$NON-NLS-1$
	public static final String ICON_SEVERITY_3 = "icon_severity_3"; //$NON-NLS-1$
	public static final String ICON_SEVERITY_2 = "icon_severity_2"; //$NON-NLS-1$
	public static final String ICON_SEVERITY_1 = "icon_severity_1"; //$NON-NLS-1$
	public static final String ICON_SEVERITY_0 = "icon_severity_0"; //$NON-NLS-1$
	public static final String ICON_BEST_PRACTICE = "icon_bestpractice"; //$NON-NLS-1$
	public static final String IMAGE_TUTORIAL_PAGE_01 = "image_tutorial_page_01"; //$NON-NLS-1$
	public static final String IMAGE_TUTORIAL_PAGE_02 = "image_tutorial_page_02"; //$NON-NLS-1$
	public static final String IMAGE_TUTORIAL_PAGE_03 = "image_tutorial_page_03"; //$NON-NLS-1$
	public static final String IMAGE_TUTORIAL_PAGE_04 = "image_tutorial_page_04"; //$NON-NLS-1$
	public static final String IMAGE_TUTORIAL_PAGE_05 = "image_tutorial_page_05"; //$NON-NLS-1$
	public static final String IMAGE_TUTORIAL_PAGE_06 = "image_tutorial_page_06"; //$NON-NLS-1$
	public static final String ICON_SUCCESS = "icon_success"; //$NON-NLS-1$

	// Bundle context
	private static BundleContext context;

	// Service context
	private static IEclipseContext serviceContext;

	// User metadata object and job
	public final UserMetadata userMetadata = new UserMetadata();
	public final UserMetadataCheckJob userMetadataCheckJob = new UserMetadataCheckJob(userMetadata);

	// Quick Scan command
	public static final String BUY_NOW_COMMAND_ID = "com.torbetix.morpheus.command.buyNow";
	public static final String QUICK_SCAN_COMMAND_ID = "com.torbetix.morpheus.e4.commands.runQuickScan";
	public Command quickScanCommand;
	public IHandler quickScanHandler;

	// Default endpoint URL
	private String endpointUrl = "https://api.torbetix.com/greenlight/v3";

	// Logger
	private static ILogger log;

	// IssueLocalStorage
	public IssueLocalStorage<EclipseIssue> issueLocalStorage;
	
	// Constructor sets the ErrorHandler
	public Activator() {
		// Setup the Eclipse specific ErrorHandler
		ErrorHandler.setErrorHandler(new EclipseErrorHandler());

		// Initialize local storage
		issueLocalStorage = new IssueLocalStorage<>();
	}

	/**
	 * Starts the bundle: sets up contexts, logging, checks temporary storage
	 * access and registers the images.
	 */
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		plugin = this;

		// Resolved once per start from the bundle context, and cleared again in stop. Callers of
		// getServiceContext get null outside the start/stop window.
		Activator.serviceContext = EclipseContextFactory.getServiceContext(context);

		// The logger is static, so every static log* helper below depends on start having run
		// first. Calling them earlier dereferences a null logger.
		log = GreenlightLogger.getLog(".gl-plugin-eclipse");
		log.setDebug(true);

		// A failed temp storage check is only reported and never aborts startup. Any exception
		// from the check is swallowed here, so the bundle still starts.
		try {
			if (!checkTempDirAccess()) {
				logError(Messages.Activator_cannotAccessTemporySorage);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Display.getCurrent() returns null when start runs off the UI thread. addImagesToDisplay
		// uses that null to choose between direct and deferred image registration.
		Display currentDisplay = Display.getCurrent();

		addImagesToDisplay(currentDisplay);
	}

	protected void addImagesToDisplay(Display currentDisplay) {
		// Images are created on the display, so registration must happen on the UI thread. Off
		// that thread it is posted with asyncExec, which means the images may not be in the
		// registry yet when start returns.
		if(currentDisplay != null) {
			addImages();
		} else {
			// Not on the UI thread, register the images asynchronously
			Display.getDefault().asyncExec(new Runnable(){
				@Override
				public void run(){
					addImages();
				}});
		}

	}

	/**
	 * Stops the bundle: persists data and releases resources.
	 */
	public void stop(BundleContext bundleContext) throws Exception {

		// Serialized data is written before the contexts and the shared instance are cleared. Code
		// reached from writeAllSerializedData may still call getDefault or getServiceContext while
		// it runs.
		PersistDataManager persistDataManager = new PersistDataManager();
		persistDataManager.writeAllSerializedData();

		Fonts.dispose();

		Activator.context = null;
		Activator.serviceContext = null;
		plugin = null;

	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * A utility method to return the current version of the plugin
	 * 
	 * @return Version in form of a string
	 */
	public String getPluginVersion() {
		Version v = FrameworkUtil.getBundle(this.getClass()).getVersion();
		// For example, version 1.2.3 with qualifier v20 gives "1.2.3 (v20)".
		String versionText = String.format("%s.%s.%s (%s)", v.getMajor(), v.getMinor(), v.getMicro(), v.getQualifier());
		return versionText;
	}

	/**
	 * Returns the bundle context for the Greenlight bundle
	 * @return The bundle context
	 */
	static BundleContext getContext() {
		return context;
	}

	/**
	 * Returns the service context for the Greenlight bundle
	 * @return The service context
	 */
	public static IEclipseContext getServiceContext() {
		return serviceContext;
	}

	public static ILogger getLog() {
		return log;
	}

	/**
	 * Create image descriptor
	 * @param path
	 * @return Returns image descriptor from resource
	 */
	public static ImageDescriptor getImageDescriptor(String path) {

		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		// FileLocator.find returns null when the path is not in the bundle. That null URL is
		// passed straight into createFromURL.
		URL url = FileLocator.find(bundle, new Path(path), null);
		
		return ImageDescriptor.createFromURL(url);
	}
	
	public static void setQSOutlineView(QSOutlineView view) {
		poutlineView = view;
	}
	
	public static QSOutlineView getQSOutlineView() {
		return poutlineView;
	}
	
	public static void setResultView(QuickScanViewResults view) {
		presultView = view;
	}
	
	public static QuickScanViewResults getResultView() {
		return presultView;
	}

	public static void setQSResultView(QSResultsViewPart view) {
		pscanView = view;
	}
	
	public static QSResultsViewPart getQSResultView() {
		return pscanView;
	}

	/**
	 * Putting an identifier into the JFace ImageRegistry a second time throws. Because of this,
	 * addImages must run at most once per registry.
	 */
	public synchronized void addImage(String identifier, String baseUrl, String fileName) {
		ImageRegistry reg = JFaceResources.getImageRegistry();
		reg.put(identifier, createImage(baseUrl, fileName));
	}

	public synchronized Image getImage(String identifier) {
		ImageRegistry reg = JFaceResources.getImageRegistry();
		return reg.get(identifier);
	}
	
	public synchronized ImageDescriptor getImageDescriptor(String baseUrl, String fileName) {
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		URL imageUrl;
		try {
			// The file name is resolved relative to the bundle entry URL. For example, "/icons/"
			// plus "success-icon.png" gives the bundle's /icons/success-icon.png. A base URL
			// without a trailing slash would replace its last segment instead of adding to it.
			imageUrl = new URL(bundle.getEntry(baseUrl), fileName);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// On a malformed URL this returns null. createImage dereferences that null without
			// checking it.
			return null;
		}

		return ImageDescriptor.createFromURL(imageUrl);
	}

	private Image createImage(String baseUrl, String fileName) {
		ImageDescriptor imageDescriptor = getImageDescriptor(baseUrl, fileName);
		return imageDescriptor.createImage();
	}

	/**
	 * Each constant registered here is looked up by the same key through getImage. A key left out
	 * of this list makes getImage return null for it.
	 */
	private void addImages() {
		addImage(ICON_TORBETIX_SMALL, "/icons/", "logo-torbetix-small.png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_SEVERITY_5, "/icons/", "flaw-marker-11x11-veryhigh.gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_SEVERITY_4, "/icons/", "flaw-marker-11x11-high.gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_SEVERITY_3, "/icons/", "flaw-marker-11x11-medium.gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_SEVERITY_2, "/icons/", "flaw-marker-11x11-low.gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_SEVERITY_1, "/icons/", "flaw-marker-11x11-verylow.gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_SEVERITY_0, "/icons/", "flaw-marker-11x11-informational.gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_BEST_PRACTICE, "/icons/", "flaw-marker-11x11-bestpractice.gif"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(IMAGE_TUTORIAL_PAGE_01, "/icons/", "tutorial-image-1.png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(IMAGE_TUTORIAL_PAGE_02, "/icons/", "tutorial-image-2.png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(IMAGE_TUTORIAL_PAGE_03, "/icons/", "tutorial-image-3.png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(IMAGE_TUTORIAL_PAGE_04, "/icons/", "tutorial-image-4.png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(IMAGE_TUTORIAL_PAGE_05, "/icons/", "tutorial-image-5.png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(IMAGE_TUTORIAL_PAGE_06, "/icons/", "tutorial-image-6.png"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addImage(ICON_SUCCESS, "/icons/", "success-icon.png");
	}

	public IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}
	
	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	public static IWorkbench getActiveWorkbench() {

		// Get the injector for a given bundle
		Bundle bundle = FrameworkUtil.getBundle(Activator.class);
		// The workbench is looked up fresh from the bundle's own service context each time, not
		// from the cached serviceContext field. It returns null when that context is not
		// available.
		IEclipseContext localContext = EclipseContextFactory.getServiceContext(bundle.getBundleContext());
		if (localContext == null) {
			return null;
		}

		return localContext.get(IWorkbench.class);
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {

		IWorkbench workbench = getActiveWorkbench();
		if (workbench == null) {
			return null;
		}

		return workbench.getActiveWorkbenchWindow();
	}

	public static Shell getShell() {

		IWorkbenchWindow window = getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}

		return window.getShell();
	}
	
	public static IWorkbenchPart getActivePart() {
		IWorkbenchPage page = getActivePage();
		return page != null ? page.getActivePart() : null;
	}
	
	public static IEditorPart getActiveEditor() {
        IWorkbenchPage page = getActivePage();
        return page!=null ? page.getActiveEditor() : null;
    }
	
	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window != null ? window.getActivePage() : null;
	}

	/**
	 * Get the active workbench window's shell
	 * @return shell or null as appropriate
	 */
	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow workBenchWindow = getActiveWorkbenchWindow();
		return workBenchWindow != null ? workBenchWindow.getShell() : null;
	}

	/**
	 * Log an exception to the default Greenlight log
	 * 
	 * @param ex
	 *            Exception to be logged
	 * @param msg
	 *            Message string
	 */
	public static void logException(Exception ex, String msg) {
		logException(ex, msg, false);
	}

	/**
	 * Log an exception to the default Greenlight log
	 * 
	 * @param ex
	 *            Exception to be logged
	 * @param msg
	 *            Message string
	 * @param isAutoScanMessage Determines whether log is an automated scan message
	 */
	public static void logException(Exception ex, String msg, boolean isAutoScanMessage) {
		if (isAutoScanMessage) {
			// In the auto-scan case the message is only logged as a warning and no dialog is
			// shown, so background scans never interrupt the user. The exception text is appended
			// on a new line when present.
			logWarning("Auto-Scan: " + msg + (ex != null ? '\n' + ex.toString() : ""));
		}
		else {
			// Outside auto-scan, every logged exception also opens an error dialog asynchronously.
			log.exception(ex, msg);
			showError(msg);
		}
	}

	/**
	 * Log an error
	 * 
	 * @param msg
	 *            informational message
	 */
	public static void logError(String msg) {
		logError(msg, false);
	}

	/**
	 * Log an error
	 * @param msg Informational message
	 * @param isAutoScanMessage Determines whether log is an automated scan message
	 */
	public static void logError(String msg, boolean isAutoScanMessage) {
		// This follows the same rule as logException: auto-scan errors become warnings with no
		// dialog.
		if (isAutoScanMessage) {
			logWarning("Auto-Scan: " + msg);
		} else {
			log.error(msg);
			showError(msg);
		}
	}
	
	/**
	 * Log a warning
	 * 
	 * @param msg
	 *            informational message
	 */
	public static void logWarning(String msg) {
		log.warning(msg);
	}

	/**
	 * Log an info message
	 * 
	 * @param msg
	 *            informational message
	 */
	public static void logInfo(String msg) {
		log.info(msg);
	}

	/**
	 * Log a debug message
	 * 
	 * @param msg
	 *            informational message
	 */
	public static void logDebug(String msg) {
		log.debug(msg);
	}

	/**
	 * Log a debug message with an exception
	 * 
	 * @param msg
	 *            informational message
	 */
	public static void logDebug(String msg, Exception ex) {
		log.debug(ex, msg);
	}

	/**
	 * Asynchronously log some information to the Display StatusLine area
	 * 
	 * @param msg
	 *            Message to be displayed
	 * @param iserror
	 *            If this is true then treat as an ERROR
	 */
	public void asyncLogToDisplayStatusLine(final String msg,
			final boolean iserror) {

		Display display = Display.getDefault();

		// asyncExec lets this be called from any thread. The status line is only touched later, on
		// the UI thread.
		display.asyncExec(new Runnable() {
			public void run() {

				uiThreadLogToStatusLine(msg, iserror);
			}
		});
	}

	/**
	 * Log some information to the Display StatusLine area
	 * 
	 * @param msg
	 *            Message to be displayed
	 * @param iserror
	 *            If this is true then treat as an ERROR
	 */
	protected void uiThreadLogToStatusLine(String msg, boolean iserror) {

		// First, get access to the StatusLine
		IWorkbenchWindow win = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// Each missing workbench level ends the call early, and the message falls back to stderr.
		// Nothing is shown in the UI in those cases.
		if (win == null) {
			System.err.println(Messages.Activator_activeWorkbenchNull + msg); //$NON-NLS-1$
			return;
		}

		IWorkbenchPage page = win.getActivePage();
		if (page == null) {
			System.err.println(Messages.Activator_activePageNull + msg); //$NON-NLS-1$
			return;
		}

		IWorkbenchPart part = page.getActivePart();
		if (part == null) {
			System.err.println(Messages.Activator_activePartNull + msg); //$NON-NLS-1$
			return;
		}

		IWorkbenchPartSite site = part.getSite();
		// Only view parts have a status line reached here. When the active part is an editor,
		// nothing is set.
		if (site instanceof IViewSite) {
			IViewSite vSite = (IViewSite) site;
			IActionBars actionBars = vSite.getActionBars();
			if (actionBars == null) {
				return;
			}
			IStatusLineManager statusLineManager = actionBars
					.getStatusLineManager();
			if (statusLineManager == null) {
				return;
			}
			// Set the requested message
			if (iserror) {
				statusLineManager.setErrorMessage(msg);
			} else {
				statusLineManager.setMessage(msg);
			}
			// Set the focus back on our part...
			part.setFocus();
		}
	}

	/**
	 * Display error message in the main user interface
	 * 
	 * @param message
	 *            Message to be displayed to the user
	 */
	public static void showError(final String message) {

		Display display = Display.getDefault();

		display.asyncExec(new Runnable() {
			public void run() {
				// Display a error dialog box
				uiShowError(message);
			}
		});
	}

	/**
	 * Display error message in the main user interface
	 * 
	 * @param message
	 *            Message to be displayed to the user
	 */
	protected static void uiShowError(String message) {

		// Get a pointer to the active bench window
		IWorkbenchWindow win = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// With no active workbench window, e.g. during start-up or shutdown, there is no shell.
		Shell pshell = (win != null) ? win.getShell() : null;

		if (pshell != null) {
			MessageDialog.openError(pshell, Messages.EclipseError_title_text,
					message);
		}
	}

	/**
	 * Display External Credential Error
	 */
	public static void showExternalCredentialError() {
		Display display = Display.getDefault();

		display.asyncExec(new Runnable() {
			public void run() {
				// Display a error dialog box
				displayExternalCredentialError();
			}
		});
	}

	/**
	 * Display External Credential Error
	 */
	protected static void displayExternalCredentialError() {

		// Get a pointer to the active bench window
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

		// With no active workbench window there is no shell.
		Shell pshell = (window != null) ? window.getShell() : null;

		if (pshell != null) {
			CredentialErrorDialog.display(pshell, Messages.EclipseCredentialError_title_text,
					Messages.EclipseCredentialError_message);
		}
	}

	/**
	 * Display External Credential success dialog
	 */
	public static void showExternalCredentialSuccess() {
		Display display = Display.getDefault();

		display.asyncExec(new Runnable() {
			public void run() {
				// The success icon comes from the image registry, so the image is only present
				// after addImages has run.
				Image image = Activator.getDefault().getImage(Activator.ICON_SUCCESS);
				displayExternalCredentialOk(image);
			}
		});
	}

	/**
	 * Display External Credential Ok using Image image
	 */
	protected static void displayExternalCredentialOk(Image image) {
		// Get a pointer to the active bench window
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Shell pshell = (window != null) ? window.getShell() : null;
		if (pshell != null) {
			CredentialSuccessDialog.display(pshell, Messages.EclipseCredentialOk_title_text,
						Messages.EclipseCredentialOk_message, image);
		}
	}

	/**
	 * Clear Results View Panel
	 */
	protected void clearQSResultsViewPart() {
		QSResultsViewPart pQSView = getQSResultView();
		if (pQSView != null) {
			// A null unit with a blank name, zero duration and both clear flags set resets the
			// results view.
			pQSView.updateViewer(null, " ", 0, true, true);
		}
	}

	/**
	 * Remove Greenlight plugin markers
	 */
	public static void clearAllMorpheusMarkers() {
		try {
			IMarker[] problems = getAllMorpheusMarkers();
			for (IMarker marker : problems) {
				marker.delete();
			}
		} catch (CoreException e) {
			logWarning(Messages.Activator_failedClearMarkers);
		}
	}

	/**
	 * Remove Greenlight plugin issues and markers for the given files
	 * 
	 * @param filesWithIssues
	 *            Set of file names whose issues and markers are removed
	 */
	public static void clearIssuesAndMarkersForFiles(Set<String> filesWithIssues) {
		
		// The collection is taken from the current ProjectInfo, which may be null if there is no
		// current project.
		ProjectInfo projectInfoForProject = getProjectInfo();
		
		FileIssueCollection<EclipseIssue> fileMessageCollection = 
				projectInfoForProject.getFileMessageCollection();

		for (String file : filesWithIssues) {
			fileMessageCollection.clearAllIssuesForFile(file);

			try {
				// All workspace markers are fetched again for every file in the set. A failure is
				// logged, and the loop then moves on to the next file.
				IMarker[] problems = getAllMorpheusMarkers();
				for (IMarker marker : problems) {
					// Matching is by the resource's simple name, the form the file names come in.
					if (marker.getResource().getName().equals(file)) {
						marker.delete();
					}
				}
			} catch (CoreException e) {
				logWarning(Messages.Activator_failedClearFileMarkers);
			}

		}
	}

	/**
	 * Retrieve all the markers present in the Eclipse workspace for Greenlight plugin
	 * 
	 * @return All currently set Greenlight markers (corresponding to Issues)
	 * @throws CoreException
	 */
	public static IMarker[] getAllMorpheusMarkers() throws CoreException {
		// The search covers the whole workspace tree and includes subtypes of the plugin marker
		// type.
		return getWorkspace().getRoot().findMarkers("com.torbetix.morpheus.marker", true, IResource.DEPTH_INFINITE);
	}

	public static MUIElement showViewPart(IEclipseContext localContext, String viewId) throws PartInitException {
		return UtilsE4.showViewPart(localContext, viewId);
	}

	/**
	 * Update QS Results viewer if active else ignore
	 */
	public static void updateQSViewer(IResource unit, String unitName, long duration, boolean clearflag, boolean clearFileResult) {
		if (getQSResultView() != null) {
			getQSResultView().updateViewer(unit, unitName, duration, clearflag, clearFileResult);
		}
	}

	/**
	 * Apply Severity decorators to viewer
	 */
	public static void updateDecorators() {
		if (getQSResultView() != null) {
			getQSResultView().applyDecorators();
		}
	}

	public static ProjectInfo getProjectInfo() {
		try {
			// An explicitly set ProjectInfo takes precedence over the current project's session
			// property. A CoreException while reading that property yields null.
			if (pprojectInfo != null) {
				return pprojectInfo;
			}
			if (currentProject == null) {
				return null;
			}
			return (ProjectInfo) currentProject
					.getSessionProperty(SESSION_PROPERTY_FB_PROJECT);
		} catch (CoreException e) {
			return null;
		}
	}

	public static void setProjectInfo(ProjectInfo prj) {
		pprojectInfo = prj;
	}

	public static IProject getCurrentProject() {
		return currentProject;
	}

	public static void setCurrentProject(IProject project) {
		currentProject = project;
	}

	/**
	 * Projects are compared by description name rather than by identity. A failure to read either
	 * description propagates as a CoreException.
	 */
	public static boolean descriptionNamesEqual(IProject project1, IProject project2) throws CoreException {
		return project1.getDescription().getName().equals(project2.getDescription().getName());
	}

	public static IResource getCurrentScanUnit() {
		return currentScanUnit;
	}

	public static void setCurrentScanUnit(IResource unit) {
		currentScanUnit = unit;
	}

	public static void setSessionProperty(IProject project, ProjectInfo pinfo) throws CoreException {
		project.setSessionProperty(SESSION_PROPERTY_FB_PROJECT, pinfo);
	}

	public static void saveProject(IProject project, ProjectInfo pinfo, IResource unit) {
		try {
			// The current project and scan unit are updated before the session property is
			// written. If the write fails, they stay changed anyway.
			setCurrentProject(project);
			setCurrentScanUnit(unit);
			setSessionProperty(project, pinfo);
			
			// Only the first ProjectInfo stored for a project is kept in the map. Later saves
			// update the session property but not this map.
			if (!projectBuilders.containsKey(project)) {
				projectBuilders.put(project, pinfo);
			}

		} catch (CoreException e) {
			logException(e, Messages.Activator_errorSavingProject);
		}
	}

	public static ProjectInfo getProjectInfoForProject(IProject project) {
		if (project == null){
			return null;
		}
		return projectBuilders.get(project);
	}
	
	public static Map<IProject, ProjectInfo> getProjectBuilderMap() {
		// The live map is returned, so changes made by callers affect the shared state.
		return projectBuilders;
	}
	
	public static void clearProjectBuilderMap() {
		projectBuilders.clear();
	}
	
	public boolean checkTempDirAccess() {

		boolean hasFullAccess = true;
		String dirToCheck = null;
		File tempFile = null;

		try {
			logInfo(Messages.Activator_tryingAccessTemporyStorage); //$NON-NLS-1$

			// Create a temp file here to ensure we have the right
			// access in this directory
			tempFile = File.createTempFile("greenlight_test", "txt");
			dirToCheck = tempFile.getParent();
		} catch (IOException e) {
			logWarning(Messages.Activator_unableToAccessTemporaryStorage //$NON-NLS-1$
					+ dirToCheck + "\n" + "Exception: " + e.toString() //$NON-NLS-1$
					+ ": " + e.getMessage());
			hasFullAccess = false;
		}

		if (tempFile != null) {
			try {
				// Temp file can be written?
				if (tempFile.exists()) {
					logInfo(Messages.Activator_writeAccessAllowed + dirToCheck); //$NON-NLS-1$
				} else {
					logWarning(Messages.Activator_unableToWrite + dirToCheck); //$NON-NLS-1$
					hasFullAccess = false;
				}

				// Temp file can be read?
				if (tempFile.canRead()) {
					logInfo(Messages.Activator_readAccessAllowed + dirToCheck); //$NON-NLS-1$
				} else {
					logWarning(Messages.Activator_unableToRead + dirToCheck); //$NON-NLS-1$
					hasFullAccess = false;
				}

				// Temp file can be deleted?
				if (tempFile.delete()) {
					logInfo(Messages.Activator_deleteAccessAllowed + dirToCheck); //$NON-NLS-1$
				} else {
					logWarning(Messages.Activator_unableToDelete + dirToCheck); //$NON-NLS-1$
					hasFullAccess = false;
				}
			} catch (SecurityException e) {
				logWarning(Messages.Activator_securityPermissionDisallow
						+ dirToCheck);
				hasFullAccess = false;
			}
		}

		if (!hasFullAccess) {
			logWarning(Messages.Activator_cannotAccessTemporySorage); //$NON-NLS-1$
		}

		return hasFullAccess;
	}
	
	public void storeQuickScanHandler() {

		// This requires an active workbench. If none is available, getActiveWorkbench returns null
		// and this line throws.
		quickScanCommand = getActiveWorkbench().getService(ICommandService.class).getCommand(QUICK_SCAN_COMMAND_ID);

		quickScanHandler = quickScanCommand.getHandler();

	}

	public static void refreshActionBars() {

		new UIJob("refreshActionBars") {

			public IStatus runInUIThread(IProgressMonitor monitor) {

				IWorkbenchPage activePage = getActivePage();

				if (activePage != null) {
					IEditorPart activeEditor = activePage.getActiveEditor();
					if (activeEditor != null) {
						IEditorSite editorSite = activeEditor.getEditorSite();
						if (editorSite != null) {
							IActionBars actionBars = editorSite.getActionBars();

							if (actionBars != null) {
								actionBars.updateActionBars();
							}
						}
					}
				}
				return Status.OK_STATUS;
			}

		}.schedule();

	}

	/**
	 * Execute command
	 * 
	 * @param commandId Command Id
	 */
	public static void executeCommand(String commandId) {
		try {
			// A missing workbench surfaces as a NullPointerException here. It is caught and
			// reported together with the other command failures.
			IHandlerService handlerService = getActiveWorkbench().getService(IHandlerService.class);
			handlerService.executeCommand(commandId, null);
		} catch (NullPointerException | ExecutionException | NotDefinedException | NotEnabledException
				| NotHandledException ex) {
			logException(ex, String.format(Messages.ErrorExecutingCommand, commandId));
		}
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}
}
