/*
 * Queues files for automatic scanning as editors open in the workbench. Of the part callbacks,
 * only partOpened acts, and only for editor references. It hands them to addToAutoScanQueue, which
 * checks the auto-scan-on-open preference and resolves the editor input to a workspace resource.
 * It then passes that resource to the cached AutoScanListener if the resource qualifies. One
 * shared instance is created lazily by getInstance, and the constructor fetches the
 * AutoScanListener once.
 */
package com.torbetix.morpheus.listeners;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.handlers.QuickScanHandler;
import com.torbetix.morpheus.preferences.Prefs;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.wst.jsdt.core.IJavaScriptElement;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;

public class FileOpenListener implements IPartListener2
{
    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static FileOpenListener instance = null;

    /**
     * Receiver of qualifying resources, fetched once in the private constructor.
     */
    private AutoScanListener autoScanListener;

    public static FileOpenListener getInstance()
    {
        if (instance == null)
        {
            instance = new FileOpenListener();
        }
        return instance;
    }

    private FileOpenListener()
    {
        this.autoScanListener = AutoScanListener.getInstance();
    }

    @Override
    public void partActivated(IWorkbenchPartReference part)
    {
    }

    @Override
    public void partBroughtToTop(IWorkbenchPartReference part)
    {

    }

    @Override
    public void partClosed(IWorkbenchPartReference part)
    {
    }

    @Override
    public void partDeactivated(IWorkbenchPartReference part)
    {
    }

    @Override
    public void partHidden(IWorkbenchPartReference part)
    {
    }

    @Override
    public void partInputChanged(IWorkbenchPartReference part)
    {
    }

    @Override
    public void partOpened(IWorkbenchPartReference partRef)
    {
        // Views and other non-editor parts are ignored.
        if (partRef instanceof IEditorReference)
        {
            // With restore false, getEditor returns null for an editor that has not been
            // instantiated, so such editors are skipped at the null check below.
            addToAutoScanQueue((IEditorReference) partRef, false);
        }
    }

    @Override
    public void partVisible(IWorkbenchPartReference part)
    {

    }

    /**
     * Queues the editor's resource only when the preference is on, the editor and its input exist,
     * and the input maps to a workspace resource. The resource must also be a Java or JavaScript
     * element whose structure is known, or carry a supported JS file name, or have a name
     * containing "jsp".
     */
    public void addToAutoScanQueue(IEditorReference editorReference, boolean restore)
    {

        if (Prefs.isAutoScanOpenSelected())
        {
            IEditorPart editor = editorReference.getEditor(restore);
            if (editor != null)
            {
                IEditorInput editorInput = editor.getEditorInput();
                if (editorInput != null)
                {
                    // ResourceUtil returns null for inputs not backed by a workspace resource,
                    // such as files opened from outside the workspace, and those are skipped.
                    IResource resource = ResourceUtil.getResource(editorInput);
                    // Used only in the debug message below.
                    String fileName = editorInput.getName();
                    if (resource != null)
                    {
                        // Either adapter may be null when the resource has no element in that
                        // model, so each is null-checked before use.
                        IJavaElement javaElement = resource.getAdapter(IJavaElement.class);
                        IJavaScriptElement jsElement = resource.getAdapter(IJavaScriptElement.class);
                        boolean isJavaElement = javaElement != null;
                        boolean isJavaScriptElement = jsElement != null;

                        try
                        {
                            // The && short-circuits keep isStructureKnown from being called on a
                            // null element. Name matching is a plain substring test, so
                            // "index.jsp" qualifies even without any model element.
                            if ((isJavaElement && javaElement.isStructureKnown())
                                || (isJavaScriptElement && jsElement.isStructureKnown())
                                || QuickScanHandler.isJsSupportedFile(resource.getName()) || resource.getName().contains("jsp"))
                            {
                                Activator.logDebug(String.format("Adding '%s' to AutoScan Queue", fileName));
                                this.autoScanListener.addScannableResourceToQueue(resource);
                            }
                        }
                        catch (JavaModelException | JavaScriptModelException e)
                        {
                            // A model exception is logged and the resource is not queued.
                            Activator.logError(e.getMessage(), true);
                        }
                    }
                }
            }
        }
        else
        {
            // Records the millisecond timestamp of each open that was not queued because the
            // preference is off.
            Activator.logInfo(String.format("Decline the Scan at FILE_OPEN %d", System.currentTimeMillis()));
        }

    }

}
