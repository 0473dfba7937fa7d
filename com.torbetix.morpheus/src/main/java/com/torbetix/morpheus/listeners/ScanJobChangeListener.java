/*
 * Follows one scan job for one resource and keeps file decorations and handler flags in step with
 * it. aboutToRun marks the resource as scanning, and for a folder also its qualifying descendants,
 * collecting each in resourceList. running records the start time. done uses the job result to
 * mark every collected resource as passing, removed or failed. It then clears the in-progress
 * flag, records the completed scan and fires a scan-completed event. The listener must be attached
 * before the job runs, because done relies on the state the earlier callbacks fill in.
 */
package com.torbetix.morpheus.listeners;

import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.decorators.FileDecorator;
import com.torbetix.morpheus.handlers.AbstractQuickScanHandler;
import com.torbetix.morpheus.handlers.QuickScanHandler;
import com.torbetix.morpheus.handlers.jobs.JobBase;
import com.torbetix.morpheus.messages.Messages;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.JavaCore;

public class ScanJobChangeListener extends JobChangeAdapter
{
    /**
     * The scanned resource; its name is reported in the completion event.
     */
    private final IResource element;
    /**
     * The job being watched; done detaches this listener from it.
     */
    private final JobBase scanJob;
    /**
     * Stays 0 until running fires.
     */
    private long startTime;
    /**
     * Every resource marked as scanning by this listener; the HashSet keeps a resource added twice
     * only once.
     */
    HashSet<IResource> resourceList = new HashSet<IResource>();

    public ScanJobChangeListener(IResource element, JobBase scanJob)
    {
        this.element = element;
        this.scanJob = scanJob;
    }

    @Override
    public void aboutToRun(IJobChangeEvent event)
    {
        // Set before any decorator work so the flag covers the whole run.
        AbstractQuickScanHandler.scanInProgress = true;
        IResource resource = this.element;

        // A resource that no longer exists gets no scanning mark, though the folder check below
        // still runs on its type.
        if (resource.exists())
        {
            DecoratorManager.addResource(resource);
            DecoratorManager.addScanningFiles(resource.getFullPath().toString());
            this.resourceList.add(resource);
            // Clears decorations on each ancestor up to the current project.
            removeParentDecorators(resource);
        }

        // Only a folder's members are walked; a single file is marked alone.
        if (resource.getType() == IResource.FOLDER)
        {
            Activator.logInfo(Messages.ScanJobChangeListener_textFolder + resource);
            addDecorators(resource);
        }

        // Refreshes once after all marks are added so the scanning state appears together.
        FileDecorator.refresh();
        Activator.refreshActionBars();

    }

    /**
     * Recursively marks existing members: every non-file, plus files with Java-like names,
     * supported JS names or names containing "jsp". For src holding A.java, notes.txt and sub/,
     * A.java and sub are marked and sub is walked, while notes.txt is skipped.
     */
    private void addDecorators(IResource resource)
    {
        IFolder folder = resource.getAdapter(IFolder.class);

        if (folder != null)
        {
            try
            {
                for (IResource member : Arrays.asList(folder.members()))
                {
                    if (member.exists())
                    {
                        if (member.getType() != IResource.FILE || JavaCore.isJavaLikeFileName(member.getName())
                            || QuickScanHandler.isJsSupportedFile(member.getName()) || member.getName().contains("jsp"))
                        {
                            DecoratorManager.addResource(member);
                            DecoratorManager.addScanningFiles(member.getFullPath().toString());
                            this.resourceList.add(member);
                            if (member.getType() == IResource.FOLDER)
                            {
                                addDecorators(member);
                            }
                        }
                    }
                }
            }
            catch (CoreException e)
            {
                // Members already marked before the failure stay in resourceList.
                Activator.logWarning(Messages.ScanJobChangeListener_errorGettingMembersOfFolder + e);
            }
        }
    }

    @Override
    public void running(IJobChangeEvent event)
    {
        // Taken when the job actually begins running, not when it was scheduled.
        this.startTime = System.currentTimeMillis();
        super.running(event);
    }

    @Override
    public void done(IJobChangeEvent event)
    {
        // Did the scan job finish with an OK status?
        boolean success = event.getResult().equals(Status.OK_STATUS);
        // Captured before the decorator loop, so the recorded duration leaves that work out.
        long doneTime = System.currentTimeMillis();

        // The result is matched with equals against the two shared constants: OK marks a resource
        // passing, CANCEL drops its decoration, and any other result marks it failed.
        for (Iterator<IResource> resourceIterator = this.resourceList.iterator(); resourceIterator.hasNext();)
        {
            IResource resource = resourceIterator.next();
            if (resource != null && resource.exists())
            {
                IStatus result = event.getResult();
                if (result.equals(Status.OK_STATUS))
                {
                    Activator.logDebug(Messages.ScanJobChangeListener_scanJobOkStatus);
                    DecoratorManager.addPassingFiles(resource.getFullPath().toString());
                }
                else if (result.equals(Status.CANCEL_STATUS))
                {
                    Activator.logDebug(Messages.ScanJobChangeListener_scanJobCancelStatus);
                    DecoratorManager.removeResource(resource);
                }
                else
                {
                    Activator.logDebug(Messages.ScanJobChangeListener_scanJobUnknownStatus);
                    DecoratorManager.addFailedFiles(resource.getFullPath().toString());
                }
            }
            else
            {
                // Null or deleted resources are removed through the iterator, which avoids a
                // ConcurrentModificationException during the loop.
                resourceIterator.remove();
            }
        }

        // Re-enables the handler and clears the flag set in aboutToRun.
        AbstractQuickScanHandler.isEnabled = true;
        AbstractQuickScanHandler.scanInProgress = false;
        this.scanJob.removeJobChangeListener(this);

        // Add event which can be used for analysing the scan jobs
        AbstractQuickScanHandler.addCompletedScan(this.element, success, this.startTime, doneTime);
        this.scanJob.removeJobChangeListener(this);

        // Refreshes after the final states are set.
        FileDecorator.refresh();
        Activator.refreshActionBars();
        Activator.updateDecorators();
        // Notifies registered IScanEventListener instances, passing the element's name and the
        // start time taken in running.
        ScanEvent.fireScanCompleted(this.element.getName(), this.startTime);
    }


    /*
     * remove decorators from the parents of the resource, up to the current project
     */
    private void removeParentDecorators(IResource resource)
    {
        // Stops at a null parent or at a parent whose name matches the current project, comparing
        // by name only. For /proj/src/a/B.java it clears a and src, then stops at proj.
        IContainer parentResource = resource.getParent();
        if (parentResource != null && !parentResource.getName().equals(Activator.getCurrentProject().getName()))
        {
            DecoratorManager.removeResource(parentResource);
            removeParentDecorators(parentResource);
        }
    }

}
