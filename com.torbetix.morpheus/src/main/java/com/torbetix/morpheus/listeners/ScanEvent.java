package com.torbetix.morpheus.listeners;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.messages.Messages;

import java.util.Vector;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the current listeners to {@link IScanEventListener} events and notifies them.
 */
public class ScanEvent
{

    /**
     * Vector so concurrent add and remove calls are individually synchronized.
     */
    private static Vector<IScanEventListener> listeners = new Vector<IScanEventListener>();

    /**
     * Method to add listeners to the event system.
     *
     * @param listener
     *            the class implementing {@link IScanEventListener} that will be called when the specified event occurs.
     */
    public static void addScanEventListener(IScanEventListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Method to remove a previously added listener from the event system.
     *
     * @param listener
     *            the previously added listener to remove.
     */
    public static void removeScanEventListener(IScanEventListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Calls the scanFinished method of interested {@link IScanEventListener} that registered.
     *
     * @param unitName
     *            Name of the unit that is completed scan.
     * @param startTime
     *            Time when the scan started in milliseconds
     */
    public static void fireScanCompleted(final String unitName, final long startTime)
    {
        // Listeners receive the same unit name and start time that were passed in.
        IWorkspaceRunnable completionOp = new IWorkspaceRunnable()
        {
            @Override
            public void run(IProgressMonitor monitor) throws CoreException
            {
                // Iterates over a copy, so a listener that removes itself during the callback does
                // not cause a ConcurrentModificationException.
                for (IScanEventListener listener : new Vector<IScanEventListener>(listeners))
                {
                    listener.scanFinished(unitName, startTime);
                }
            }
        };
        try
        {
            // Run the listeners as a workspace operation scheduled on the workspace root.
            ResourcesPlugin.getWorkspace().run(completionOp, ResourcesPlugin.getWorkspace().getRoot(),
                IWorkspace.AVOID_UPDATE, null);
        }
        catch (CoreException e)
        {
            // A failing workspace run is logged, not rethrown; some listeners may not have been
            // called.
            Activator.logException(e, Messages.ScanEvent_errorSingnalingScanComplete);
        }
    }
}
