/*
 * Turns a byte buffer of JSON scan results for one workspace resource into Eclipse problem markers
 * and refreshes the results view. run wraps execute in a WorkspaceModifyOperation, and execute
 * runs a workspace runnable scoped to the project. That runnable parses the issues, clears old
 * issues and markers for the files named in the results, then calls annotate for each issue.
 * annotate resolves paths through resourceMap, loads documents through the shared provider into
 * docMap and connectedFiles, checks suppression and calls buildMarker. A UIJob then opens and
 * updates the view, and execute's finally disconnects the documents connected during the run.
 */
package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.greenlight.common.ScanType;
import com.torbetix.greenlight.common.issues.JsonIssueParser;
import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.models.StackDump;
import com.torbetix.greenlight.common.models.StackFrame;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.e4.UtilsE4;
import com.torbetix.morpheus.internal.ProjectInfo;
import com.torbetix.morpheus.internal.SourceFile;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.issues.EclipseIssueJsonParser;
import com.torbetix.morpheus.messages.Messages;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageDeclaration;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.texteditor.IDocumentProvider;

public class ParseJob extends JobBase {
    /**
     * Raw scan results, read once by the parser inside execute.
     */
    byte[] data;

    /**
     * Taken when the job is built, so the logged parse time leaves out the caller's time before
     * construction.
     */
    long localStartTime;

    /**
     * Caller-supplied start time, used for the total runtime log and the elapsed time passed to
     * the view.
     */
    long fullStartTime;

    /**
     * Chooses between a warning and an error when parsing fails, and is negated when showing the
     * view part.
     */
    boolean isAutoScan;

    IResource unit;

    IProject prj;

    /**
     * Null until execute sets it to the project; getFile searches under it, so getFile and
     * getDocument need execute to have started.
     */
    IResource rootResource;

    /**
     * Caches path strings to resolved files for getFile; a path that was not found is stored as
     * null, which reads back like a miss and is searched again.
     */
    HashMap<String, IFile> resourceMap = new HashMap<>();

    /**
     * Per-run document cache keyed by the issue's path string, not by IFile; emptied in execute's
     * finally.
     */
    HashMap<String, IDocument> docMap = new HashMap<String, IDocument>();

    /**
     * Shared by all getDocument calls; each successful connect is recorded in connectedFiles so it
     * can be matched by a disconnect.
     */
    IDocumentProvider provider = new TextFileDocumentProvider();

    /**
     * The files connected to the provider by getDocument, disconnected when execute ends.
     */
    List<IFile> connectedFiles = new ArrayList<>();

    /**
     * True only when the parser returned a count of zero or more.
     */
    protected boolean validResults = false;

    private Activator activator = Activator.getDefault();

    private ILogger log = GreenlightLogger.getLog();
    
    /**
     * Passed through to updateQSViewer; the shorter constructor sets it to true.
     */
    private boolean clearFileResult;

    public ParseJob(IEclipseContext baseContext, IResource unit, byte[] data,
            long startTime, boolean isAutoScan) {
        // Same as the full constructor with clearFileResult set to true.
        this(baseContext, unit, data, startTime, isAutoScan, true);
    }
    
    public ParseJob(IEclipseContext baseContext, IResource unit, byte[] data,
                    long startTime, boolean isAutoScan, boolean clearFileResult) {
        // unit must not be null: its name goes into the job title and its project is read below.
        super(Messages.ParseJob_parsing + unit.getName(), baseContext);
        this.data = data;
        this.fullStartTime = startTime;
        this.localStartTime = System.currentTimeMillis();
        this.unit = unit;
        this.prj = unit.getProject();
        this.isAutoScan = isAutoScan;
        this.clearFileResult = clearFileResult;
    }

    /**
     * Exceptions thrown inside the operation are logged and reported as CANCEL_STATUS rather than
     * as an error status; execute catches its own exceptions, so those failures end in OK_STATUS
     * unless the monitor was canceled.
     */
    @Override
    public IStatus run(final IProgressMonitor monitor) {
        try {
            WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
                @Override
                protected void execute(IProgressMonitor monitor) {
                    ParseJob.this.execute(monitor);
                }
            };
            operation.run(monitor);
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
        } catch (InvocationTargetException e) {
            Activator.logException(e, Messages.ParseJob_errorWhileParsing);
            return Status.CANCEL_STATUS;
        } catch (InterruptedException e) {
            Activator.logException(e, Messages.ParseJob_errorWhileParsing);
            return Status.CANCEL_STATUS;
        }
        return Status.OK_STATUS;
    }

    /**
     * The finally block runs even when parsing or marker creation throws, so every document
     * connected through getDocument is released once per run.
     */
    private void execute(final IProgressMonitor monitor) {
        try {
            // Must be set before any issue is annotated, because getFile searches from
            // rootResource; it is also the scheduling rule passed to workspace().run below.
            rootResource = unit.getProject();

            String projdir = WorkspaceUtils.getProjectDirectory(prj);
            ProjectInfo projectInfoForProject = Activator.getProjectInfoForProject(prj);
            // Ignored flaws are read from local storage only when project info exists and
            // annotations are off, which is the same mode in which annotate asks issueLocalStorage
            // about suppression.
            if (projectInfoForProject != null && !projectInfoForProject.isGenerateAnnotations()) {
                activator.issueLocalStorage.readIgnoredFlaws(projdir);
            }
            IWorkspaceRunnable workspaceRun = new IWorkspaceRunnable() {
                public void run(IProgressMonitor progressMonitor) throws CoreException {
                    // Start and track progress
                    monitor.beginTask(Messages.ParseJob_parsingIssues, IProgressMonitor.UNKNOWN);

                    // parse results returned to json
                    EclipseIssueJsonParser issueParser =
                            new EclipseIssueJsonParser(getScanType(unit), unit.getName());
                    // A negative count marks results that could not be parsed; zero is still a
                    // valid, empty result.
                    int parsedIssueCount = issueParser.parseIssueStream(new ByteArrayInputStream(data));

                    if (parsedIssueCount >= 0) {
                        validResults = true;

                        Activator
                                .logInfo(new StringBuilder("Parsed ").append(parsedIssueCount)
                                        .append(" issues from results data.").toString());

                        // Clear out all existing issues and markers
                        Activator.clearIssuesAndMarkersForFiles(issueParser.getFilesWithIssues());

                        // Visit issues to finish parsing and show markers
                        issueParser.visitIssues(new JsonIssueParser.OnIssueHandler<EclipseIssue>() {
                            // monitor.worked receives the running count, so the amounts grow 1, 2,
                            // 3; the task total was given as UNKNOWN.
                            int issuesVisited = 0;
                            @Override
                            public void visitIssue(EclipseIssue issue) {
                                // Annotate issues
                                monitor.worked(++issuesVisited);
                                annotate(issue);
                            }
                        });

                        // View updates run on the UI thread in a separate job, scheduled only
                        // after every issue has been annotated, so the view reads the finished
                        // project state.
                        UIJob job = new UIJob(Messages.ParseJob_showView) {

                            @Override
                            public IStatus runInUIThread(IProgressMonitor monitor) {
                                // Measured when the UI job actually runs, so it includes the time
                                // the job waited to be scheduled.
                                long endTime = System.currentTimeMillis() - fullStartTime;

                                // Open QS view
                                if (baseContext != null) {
                                    UtilsE4.showViewPart(baseContext,
                                            "com.torbetix.morpheus.e4.views.QSResultsViewPart", //$NON-NLS-1$
                                            !isAutoScan);
                                }

                                Activator.updateQSViewer(unit, unit.getName(), endTime, false, clearFileResult);

                                ProjectInfo projectInfo = Activator.getProjectInfoForProject(prj);
                                // The view has already been updated at this point; a missing
                                // project info only skips annotation validation and turns the
                                // result into CANCEL_STATUS.
                                if (projectInfo == null) {
                                    Activator.logInfo(Messages.ParseJob_nullProjectInfo);
                                    return Status.CANCEL_STATUS;
                                }

                                if (projectInfo.isGenerateAnnotations()) {
                                    String srcFilename = unit.getName();
                                    // Project info is fetched again here rather than reused, and
                                    // the source file is looked up by the unit's name.
                                    SourceFile psrcFile = Activator.getProjectInfoForProject(prj).getSourceFile(srcFilename);

                                    // validate that annotations still exist
                                    // for this file and remove if they do not
                                    // exist
                                    if (psrcFile != null) {
                                        psrcFile.validateAnnotations();
                                    }
                                }

                                return Status.OK_STATUS;
                            }

                        };

                        job.schedule();

                        long now = System.currentTimeMillis();
                        log.info(String.format("Data parsed in %d ms.  Total runtime %d ms", //$NON-NLS-1$
                                now - localStartTime, now - fullStartTime));
                    } else {
                        // On a failed parse no markers are cleared or built and the view job is
                        // not scheduled.
                        validResults = false;

                        // there were problems with the scan -- show user any
                        // errors
                        if (isAutoScan) {
                            GreenlightLogger.getLog().warning(Messages.ParseJob_errorCompletingAutoScan);
                        } else {
                            GreenlightLogger.getLog().error(Messages.ParseJob_errorCompletingScan);
                        }
                    }

                }
            };

            // Runs as one atomic workspace operation locked on the project, so the marker
            // deletions and creations above are reported together when it ends.
            ResourcesPlugin.getWorkspace().run(workspaceRun, rootResource, 0, monitor);
            
        } catch (Exception e) {
            // Exceptions are logged and printed but not rethrown, so run does not see them.
            Activator.logException(e, Messages.ParseJob_errorShowingResults);
            e.printStackTrace(System.out);
        } finally {
            // The markers are built by now, so the documents connected for them are released.
            for (IFile connectedFile : connectedFiles) {
                provider.disconnect(connectedFile);
            }
            connectedFiles.clear();
            docMap.clear();
        }
    }

    /**
     * The greenlight flag wins over severity; severities 0 to 5 get their own marker type and any
     * other value, such as 7 or -1, falls back to the severity1 type.
     */
    public static String markerForSeverity(int severity, boolean isGreenlightMarker) {
        if (isGreenlightMarker)
        {
            return "com.torbetix.morpheus.marker.bestpractice"; //$NON-NLS-1$
        }

        switch (severity) {
            case 0:
                return "com.torbetix.morpheus.marker.severity0"; //$NON-NLS-1$
            case 1:
                return "com.torbetix.morpheus.marker.severity1"; //$NON-NLS-1$
            case 2:
                return "com.torbetix.morpheus.marker.severity2"; //$NON-NLS-1$
            case 3:
                return "com.torbetix.morpheus.marker.severity3"; //$NON-NLS-1$
            case 4:
                return "com.torbetix.morpheus.marker.severity4"; //$NON-NLS-1$
            case 5:
                return "com.torbetix.morpheus.marker.severity5"; //$NON-NLS-1$
            default:
                return "com.torbetix.morpheus.marker.severity1"; //$NON-NLS-1$
        }
    }

    /**
     * The file is resolved from the path string through getFile and its cache.
     */
    public IDocument getDocument(String file) {
        return getDocument(null, file);
    }

    /**
     * Returns the cached document if one exists; otherwise connects the provider, records the file
     * in connectedFiles and caches the document. A failed connect returns null with nothing
     * recorded, and an unresolved file returns null.
     */
    public IDocument getDocument(IFile aFile, String file) {
        if (aFile == null) {
            aFile = getFile(file);
        }

        IDocument doc = docMap.get(file);
        if (doc == null && aFile != null) {
            try {
                provider.connect(aFile);
            } catch (CoreException e) {
                return null;
            }
            connectedFiles.add(aFile);
            doc = provider.getDocument(aFile);
            docMap.put(file, doc);
        }
        return doc;
    }

    /**
     * The string is read as an OS path and searched under rootResource, and the result, found or
     * not, is stored in resourceMap.
     */
    public IFile getFile(String file) {
        IFile aFile = resourceMap.get(file);
        if (aFile == null) {
            IPath filePath = Path.fromOSString(file);
            aFile = WorkspaceUtils.findSourceFile(rootResource, filePath);
            resourceMap.put(file, aFile);
        }
        return aFile;
    }

    /**
     * Maps scan severities to marker severities: 0 and 1 to INFO, 2 to WARNING, and 3 to 5 to
     * ERROR; any other value, such as -1 or 9, stays INFO.
     */
    public static int mapSeverity(int severity) {
        // match severities with Java or XML markers
        int newSev = IMarker.SEVERITY_INFO;

        switch (severity) {
            case 0:
                newSev = IMarker.SEVERITY_INFO;
                break;
            case 1:
                newSev = IMarker.SEVERITY_INFO;
                break;
            case 2:
                newSev = IMarker.SEVERITY_WARNING;
                break;
            case 3:
                newSev = IMarker.SEVERITY_ERROR;
                break;
            case 4:
                newSev = IMarker.SEVERITY_ERROR;
                break;
            case 5:
                newSev = IMarker.SEVERITY_ERROR;
                break;
        }

        return newSev;
    }

    public String getFrameText(StackFrame frame) {
        int startOffset, endOffset;
        String result = ""; //$NON-NLS-1$

        // open the file and get the lines around the entry line
        IDocument document = getDocument(frame.getFile());
        if (document != null) {
            try {

                int maxLine = document.getNumberOfLines();
                IRegion regionBegin = document
                        .getLineInformation(Math.max(frame.getLine() - 1 - 3, 0));
                IRegion regionEnd = document
                        .getLineInformation(Math.min(frame.getLine() - 1 + 5, maxLine - 1));
                startOffset = regionBegin.getOffset();
                endOffset = regionEnd.getOffset() + regionEnd.getLength();

                result = document.get(startOffset, endOffset - startOffset);
            } catch (BadLocationException e) {
                Activator.logException(e, Messages.ParseJob_errorGettingFrameText);
            }

        }

        return result;
    }

    /**
     * Resolves the file, logs stack dumps, records the issue in the project, applies suppression,
     * and builds a marker only for issues that are not suppressed. Issues whose file cannot be
     * resolved are dropped before they are recorded.
     */
    public void annotate(final EclipseIssue issue) {

        issue.setScannedElement(unit);

        IFile aFile = getFile(issue.getFile()); // get by File name

        if (aFile == null) {
            return;
        }

        // For these issues the file is rewritten to the project-relative path, so the later
        // getDocument call uses that string as its docMap key.
        if (issue.getQualifiedFunctionName().contains("jsp")) {
            issue.setFile(aFile.getProjectRelativePath().toString());
        }

        try {
            // Each stack dump is written to the log with the source lines around every frame,
            // which also loads each frame's document into docMap.
            for (StackDump stackDump : issue.getStackDumps()) {
                StringBuilder sb = new StringBuilder();
                sb.append("===================================== stack dump ===================================" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
                for (StackFrame frame : stackDump) {
                    String frameText = getFrameText(frame);

                    sb.append("-------- frame ").append(frame.getFrameId()); //$NON-NLS-1$
                    sb.append(":").append(frame.getFunctionPrototype()); //$NON-NLS-1$
                    sb.append("-----------------------"); //$NON-NLS-1$
                    sb.append("\n"); //$NON-NLS-1$
                    sb.append(frameText);
                    sb.append("\n"); //$NON-NLS-1$
                    sb.append("------------------------------------------------------------------------------------------------------"); //$NON-NLS-1$
                    sb.append("\n"); //$NON-NLS-1$
                    sb.append("                                               ..."); //$NON-NLS-1$
                    sb.append("\n"); //$NON-NLS-1$
                }
                sb.append("=====================================================================================");//$NON-NLS-1$
                sb.append("\n"); //$NON-NLS-1$

                Activator.logInfo(sb.toString());
            }

            boolean newIssueFlag = true;
            ProjectInfo project = Activator.getProjectInfoForProject(prj);

            // Both lookups run before addIssue records this issue, so they compare it with what
            // the project held before this scan's entry.
            EclipseIssue oldIssue = project.getOldIssue(issue);

            newIssueFlag = project.isItNewFlaw(issue);

            project.addIssue(issue, aFile.getName());

            // A known flaw with no matching old issue is logged and gets no marker; otherwise the
            // old issue's line is moved to the new line.
            if (!newIssueFlag) {
                if (oldIssue == null) {
                    Activator.logError(Messages.ParseJob_internalProblem);
                    return;
                }else if(oldIssue.getLine() != issue.getLine()){
                    oldIssue.setLine(issue.getLine());
                }
            	
            }
            
            // In annotation mode suppression comes from source annotations; otherwise it comes
            // from local storage, which was loaded in execute.
            if(project.isGenerateAnnotations()){
            	if(project.checkIfIssueHasAnnotation(issue)){
            		issue.setSuppressed(true);
            		return;
            	}
            }else if (activator.issueLocalStorage.checkIssueIsSuppressed(issue)) {
                issue.setSuppressed(true);

                // A suppressed issue never reaches buildMarker, so its resource is set here from
                // the file instead.
                if (issue.getResource() == null) {
                    if (aFile instanceof IAdaptable) {
                        IResource res = aFile.getAdapter(IResource.class);
                        issue.setResource(res);
                    }
                }
                return; // don't create markers for suppressed issues
            }

            // Skips issues that were already marked suppressed before this scan.
            if (!issue.isSuppressed()) {
                IDocument document = getDocument(aFile, issue.getFile());
                buildMarker(issue, aFile, document);
            }
        } catch (Exception e) {
            Activator.logException(e, Messages.ParseJob_errorCreatingMarker);
        }
    }

    /**
     * Standalone path for building one marker outside a job, with its own provider connected and
     * disconnected around buildMarker. Returns null for a null or suppressed issue, a missing or
     * nonexistent resource, or any exception, which is logged.
     */
    public static IMarker createMarker(final EclipseIssue issue) {
        if (issue == null) {
            return null;
        }

        IMarker marker = null;
        try {

            if (issue.isSuppressed()) { // don't create markers for suppressed
                return marker; // issues
            }

            IResource res = issue.getResource();

            if (res == null) {
                Activator.logError(new StringBuilder("Problem creating marker for file ") //$NON-NLS-1$
                        .append(issue.getFile()).append(" at line ") //$NON-NLS-1$
                        .append(issue.getLine()).toString());
                return null;
            }
            if (res.exists()) {
                IFile file = res.getAdapter(IFile.class);

                IDocument doc = null;
                if (file != null) {
                    IDocumentProvider provider = new TextFileDocumentProvider();

                    try {
                        // If connect fails, getDocument may return null, and buildMarker then
                        // places the marker by line only.
                        provider.connect(file);
                    } catch (CoreException e) {
                        // Ignored
                    }

                    try {
                        doc = provider.getDocument(file);
                        marker = buildMarker(issue, file, doc);
                    } finally {
                        provider.disconnect(file);
                    }
                }

            } else {
                Activator.logWarning(
                        new StringBuilder(String.valueOf(Messages.ParseJob_resourceNotExists)).append(res.getName())
                                .toString());
                return null;
            }
        } catch (Exception e) {
            Activator.logException(e, Messages.ParseJob_errorCreatingMarker);
        }
        return marker;
    }

    /**
     * The marker spans the issue's 1-based line with leading whitespace and control characters
     * dropped: a line at offset 100 reading "    foo();" (length 10) gives offset 104 and length
     * 6, so CHAR_END is 110. An all-blank line keeps its full span. Without a document, character
     * positions are not set and only the line number is recorded.
     */
    public static IMarker buildMarker(EclipseIssue issue, IFile file, IDocument doc)
            throws CoreException {
        int offset = -1;
        int len = -1;
        if (doc != null) {
            try {
                IRegion reg = doc.getLineInformation(issue.getLine() - 1);
                offset = reg.getOffset();
                len = reg.getLength();

                // if there are white spaces in the beginning exclude them

                String str = doc.get(offset, len);
                int i;
                for (i = 0; i < str.length(); i++) {
                    if (str.charAt(i) > ' ') {
                        break;
                    }
                }

                if (i < len) {
                    offset = offset + i;
                    len = len - i;
                }

            } catch (BadLocationException e) {
                // line is out of bounds; keep the offset from the line lookup
            }
        }

        IMarker marker = file.createMarker(markerForSeverity(issue.getSeverity(),
                issue.isGreenlight()));
        // Attributes are written only when the newly created marker exists.
        if (marker.exists()) {
            marker.setAttribute(IMarker.SEVERITY, mapSeverity(issue.getSeverity()));
            marker.setAttribute("com.torbetix.morpheus.markers.attr.severity", //$NON-NLS-1$
                    issue.getSeverity());

            if (offset != -1 && len != -1) {
                marker.setAttribute(IMarker.CHAR_START, offset);
                marker.setAttribute(IMarker.CHAR_END, offset + len);
            }
            marker.setAttribute(IMarker.LINE_NUMBER, issue.getLine());
            marker.setAttribute(IMarker.LOCATION, new StringBuilder("Line ") //$NON-NLS-1$
                    .append(issue.getLine()).toString());
            marker.setAttribute(IMarker.PROBLEM, issue.getIssueType());
            marker.setAttribute("com.torbetix.morpheus.markers.attr.issuetype", //$NON-NLS-1$
                    issue.getIssueType());
            // The message shows the description, a blank line, then the fix text; a null
            // description appears as "null".
            marker.setAttribute(IMarker.MESSAGE, new StringBuilder(String.valueOf(issue.getMessage()))
                    .append("\n\n").append(issue.getFix()).toString()); //$NON-NLS-1$
            marker.setAttribute("com.torbetix.morpheus.markers.attr.description", //$NON-NLS-1$
                    issue.getMessage());
            marker.setAttribute("com.torbetix.morpheus.markers.attr.fix", //$NON-NLS-1$
                    issue.getFix());
            marker.setAttribute("com.torbetix.morpheus.markers.attr.refs", //$NON-NLS-1$
                    issue.getReferences());
            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
            marker.setAttribute("com.torbetix.morpheus.markers.attr.cweid", //$NON-NLS-1$
                    issue.getCweId());
            marker.setAttribute("com.torbetix.morpheus.markers.attr.vcid", //$NON-NLS-1$
                    issue.getVcId());

            // Hashes are stored as decimal strings.
            if (issue.getFlawMatch() != null) {
                long val = issue.getFlawMatch().getFlawHash();
                marker.setAttribute("com.torbetix.morpheus.markers.attr.flawhash", //$NON-NLS-1$
                        Long.toString(val));
                val = issue.getFlawMatch().getCauseHash();
                marker.setAttribute("com.torbetix.morpheus.markers.attr.causehash", //$NON-NLS-1$
                        Long.toString(val));
                val = issue.getFlawMatch().getPrototypeHash();
                marker.setAttribute("com.torbetix.morpheus.markers.attr.prototypehash", //$NON-NLS-1$
                        Long.toString(val));
                val = issue.getFlawMatch().getProcedureHash();
                marker.setAttribute("com.torbetix.morpheus.markers.attr.procedurehash", //$NON-NLS-1$
                        Long.toString(val));
            }

            // Links the issue to the marker's file, so later createMarker calls find a resource to
            // use.
            IResource presource = marker.getResource();
            issue.setResource(presource); // update resource in EclipseIssue

        }
        
        return marker;
    }
    
    /**
     * Folders that adapt to a Java package declaration, fragment or fragment root scan as PACKAGE,
     * and other folders as FOLDER; every non-folder resource, projects included, scans as FILE.
     */
    private ScanType getScanType(IResource resource) {
        if (resource.getType() == IResource.FOLDER) {
            IJavaElement javaElement = resource.getAdapter(IJavaElement.class);

            if (javaElement instanceof IPackageDeclaration
                    || javaElement instanceof IPackageFragment
                    || javaElement instanceof IPackageFragmentRoot) {
                // If folder is a Java package folder
                return ScanType.PACKAGE;
            } else {
                return ScanType.FOLDER;
            }
        } else {
            return ScanType.FILE;
        }
    }
}
