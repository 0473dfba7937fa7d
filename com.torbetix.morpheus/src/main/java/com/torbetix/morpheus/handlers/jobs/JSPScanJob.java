/*
 * Scans the JSPs and script files under a selected workspace resource by finding the classes a
 * Tomcat or WebSphere server compiled from those JSPs. run first finds the folder that holds the
 * generated classes. It then walks the resource to fill the JSP and script path lists and matches
 * each JSP to one class file, cancelling if any JSP has no match. Next it starts two nested jobs
 * that run concurrently: one jars the matched classes for a Java scan, the other zips the JSP and
 * script sources for a JavaScript scan. Both upload through the inherited engine runner under a
 * class-wide lock and share the credential flag and the first-parse flag, while run polls until
 * both finish.
 */
package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.greenlight.common.ScanLanguage;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.eclipse.utils.EclipsePluginInfo;
import com.torbetix.morpheus.handlers.QuickScanHandler;
import com.torbetix.morpheus.messages.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.wst.server.core.IServer;

/**
 * Scanning job for JSPs.  Collects the server-generated class files
 * for the JSPs and scans them together with the JavaScript files.
 */
public class JSPScanJob extends AbstractScanJob {

    /**
     * True until the first sub-job builds its ParseJob. That ParseJob receives true, and the flag
     * is then set to false, so the second parse of the same scan receives false. In the sub-jobs
     * it is read and written only inside the JSPScanJob.class lock.
     */
    protected volatile boolean clearFileResult;

    /**
     * Server version string for use with the scan engine.
     */
    private String serverVersion;

    /**
     * A list of all of the scanned jsps in the module folder.
     */
    private List<IResource> scanningJSPList;
    /**
     * Absolute OS paths of every JSP plus every file QuickScanHandler accepts as script. This
     * whole list is zipped for the JavaScript upload, so JSP sources go to both scans.
     */
    private List<String> scanningJSFilePathList;
    /**
     * Absolute OS paths of the JSPs only. The Java sub-job reports these as the scanned files,
     * because the jar it uploads holds classes, not sources.
     */
    private List<String> scanningJSPFilePathList;
    /**
     * Shared by both sub-jobs. Once one sees no engine runner, cancellation, a zero response code
     * or a 401/403, the other skips its upload if it reaches the lock afterwards.
     */
    private boolean isValidCredentials = true;

    /**
     * CTOR.  Sets up a new job with the specified resource and context.
     *
     * @param resource The resource to be scanned.
     * @param context The calling Eclipse context.
     */
    public JSPScanJob(IEclipseContext context, IResource resource, boolean isAutoScan) {
        // The progress name is built from the resource name, so resource must not be null.
        super("Scanning '" + resource.getName() + "' for security vulnerabilities.", context);

        activator = Activator.getDefault();

        this.resource = resource;
        // startTime marks the whole scan, so the elapsed times both sub-jobs log include the
        // server lookup and file matching.
        startTime = System.currentTimeMillis();
        this.isAutoScan = isAutoScan;
        // The job is labelled a Java scan, although the JavaScript sub-job uploads with its own
        // language.
        this.scanLanguage = ScanLanguage.JAVA;
        this.clearFileResult = true;

        // Make a list of the JSPs in the module folder.
        scanningJSPList = new ArrayList<IResource>();
        // The lists start empty and are filled only by generateScanningFileList. A run that finds
        // nothing therefore fails the empty-class check in run.
        scanningJSFilePathList = new ArrayList<String>();
        scanningJSPFilePathList = new ArrayList<String>();
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        Activator.logDebug("Beginning scanning of " + resource.getName());
        monitor.beginTask("scanning " + resource.getName(), IProgressMonitor.UNKNOWN);

        // A resource deleted after the job was scheduled ends the scan before any server lookup.
        if(!resource.exists()) {
            Activator.logError("The resource '" + resource.getName() + "' no longer exists.", isAutoScan);
            return Status.CANCEL_STATUS;
        }

        // Each branch below either fills this path or returns, so later code never sees the empty
        // default from a supported server.
        String pathToClassFiles = "";

        // Tomcat needs an exact type match, while WebSphere is chosen for any type string that
        // contains the word.
        if(WorkspaceUtils.getServerType(resource).equals("Tomcat")) {
            TomcatServer tomcatServer = WorkspaceUtils.getTomcatServer(resource);

            // A missing Tomcat server and a server with no runtime base directory both end up in
            // the null check below.
            IPath serverPath = tomcatServer != null ? tomcatServer.getRuntimeBaseDirectory() : null;

            if(serverPath == null) {
                Activator.logError(Messages.JSPScanJob_errorUnableToLocateServerPath, isAutoScan);
                Activator.logDebug(Messages.JSPScan_log_failedToFindServerPath) ;
                return Status.CANCEL_STATUS;
            }

            // Locate the project's folder under the server work folder.
            String workFolderPath = WorkspaceUtils.getPathToFolder(serverPath.toFile(), "work", "");
            // The project folder under the work folder is looked up by project name, replaced by
            // the pom artifactId for Maven projects. Each lookup starts from the folder found by
            // the one before it.
            String projectFolderName = resource.getProject().getName();

            if (WorkspaceUtils.isMavenProject(resource)) {
                projectFolderName = WorkspaceUtils.getArtifactIdFromPomFile(resource);
            }

            String projectFolderPath = WorkspaceUtils.getPathToFolder(new File(workFolderPath), projectFolderName, "");

            // The folder named jsp under the project folder becomes the class root. An empty
            // result means the lookup failed and ends the scan.
            pathToClassFiles = WorkspaceUtils.getPathToFolder(new File(projectFolderPath), "jsp", "");

            if(StringUtil.isNullOrEmpty(pathToClassFiles)) {
                Activator.logError(Messages.JSPScanJob_errorJspFilesNotFoundOnServerPath, isAutoScan);
                return Status.CANCEL_STATUS;
            }

            // The runtime's display name becomes serverVersion, which both sub-jobs put into the
            // SDK version they send.
            serverVersion = tomcatServer.getServer().getRuntime().getName();
        } else if(WorkspaceUtils.getServerType(resource).contains("WebSphere")) {
        	IServer server = WorkspaceUtils.getWebsphereServer(resource);

            // A WebSphere server that is found but not running in debug mode ends the scan with a
            // message asking for debug deployment.
            if(server!= null && !server.getMode().equals("debug")) {
            	Activator.logError(Messages.JSPScanJob_errorDeployProjectInDebugMode, isAutoScan);
            	return Status.CANCEL_STATUS;
            }

            // For WebSphere the search root is the whole runtime location, and
            // getGeneratedClassList filters the candidates by name.
            pathToClassFiles = server.getRuntime().getLocation().toOSString();
            serverVersion = server.getRuntime().getName();
        }  else {
        	Activator.logError(Messages.JSPScanJob_errorUnableToLocateServerPath, isAutoScan);
        	Activator.logDebug(String.format(Messages.JSPScan_log_unSupportedServerType, WorkspaceUtils.getServerType(resource))) ;
        	        	
        	return Status.CANCEL_STATUS;
        }
            
        Activator.logDebug("Server path: " + pathToClassFiles);
        Activator.logDebug("Server: " + serverVersion);
        
        // The walk must come first: getGeneratedClassList reads scanningJSPList, and the sub-jobs
        // read the two path lists.
        generateScanningFileList(resource);
        List <File> generatedClassList = getGeneratedClassList(scanningJSPList, pathToClassFiles);
        
        // Also reached when the walk failed or found no JSPs, since nothing can then be matched.
        if (generatedClassList.isEmpty()) {
            Activator.logError(Messages.JSPScanJob_errorJspFilesNotFoundOnServerPath, isAutoScan);
            Activator.logDebug(Messages.JSPScan_log_failedToFindClassFiles);
            return Status.CANCEL_STATUS;
        }

        Activator.logDebug("java resources to scan: " + scanningJSPList.toString());
        Activator.logDebug("java resource count : " + generatedClassList.size());
        Activator.logDebug("javascript resources to scan: " + scanningJSFilePathList);
        Activator.logDebug("javascript resource count : " + scanningJSFilePathList.size());

        // Each JSP adds at most one class because the inner loops break on the first match. A
        // larger JSP count therefore means some JSP had no fresh class: with 3 JSPs and 2 matches
        // the scan stops, while equal counts let it go on.
        if (scanningJSPList.size() > generatedClassList.size()) {
            Activator.logError(Messages.JSPScanJob_errorClassFilesNotFoundForAllJspFiles, isAutoScan);
            return Status.CANCEL_STATUS;
        }

        // The Java sub-job is handed the matched classes, while the JavaScript sub-job reads
        // scanningJSFilePathList straight from this job.
        Job javaScanJob = new JSPJavaScanJob(Messages.JSPScanJob_javaScanSubJobProgressTitle, generatedClassList);
        javaScanJob.setProgressGroup(monitor, IProgressMonitor.UNKNOWN);

        Job jsScanJob = new JSPJsScanJob(Messages.JSPScanJob_jsScanSubJobProgressTitle);
        jsScanJob.setProgressGroup(monitor, IProgressMonitor.UNKNOWN);

        // Both sub-jobs are scheduled at once and may run in parallel. Their uploads and parses
        // are serialized by the JSPScanJob.class lock.
        javaScanJob.schedule();
        jsScanJob.schedule();

        // wait for both scan jobs to finish
        while (javaScanJob.getResult() == null || jsScanJob.getResult() == null) {
            try {
                // Polls once a second, since getResult stays null until a job has finished. An
                // interrupt is only logged and the wait goes on, so this job never returns before
                // both sub-jobs have.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Activator.logWarning(Messages.JSPScanJob_errorWhilewaitingForJobExecution);
            }
        }

        // The scan counts as successful if either sub-job returned OK, so a failed Java scan with
        // a good JavaScript scan still reports OK. The identity comparison works because the
        // sub-jobs return the Status.OK_STATUS constant itself.
        return javaScanJob.getResult() == Status.OK_STATUS || jsScanJob.getResult() == Status.OK_STATUS ? Status.OK_STATUS : Status.CANCEL_STATUS;

    }

    /**
     * This method is used to get the list of files under the selected resource.
     *
     * @param resource This is selected resource for scan.
     */
    private void generateScanningFileList(IResource resource) {
        try {
            // The visitor is called for the resource itself and every descendant. Returning true
            // makes it go into folders.
            resource.accept(new IResourceVisitor() {
                @Override
                public boolean visit(IResource resource) throws CoreException {
                    if(resource.getType() == IResource.FILE) {
                        // The extension test is case-sensitive, so a file ending in .JSP is not
                        // taken as a JSP and falls through to the script check.
                        if ("jsp".equals(resource.getFileExtension())) {
                            scanningJSPList.add(resource);
                            // A JSP goes into all three lists; a script file goes only into the
                            // JavaScript path list.
                            scanningJSFilePathList.add(resource.getLocation().toOSString());
                            scanningJSPFilePathList.add(resource.getLocation().toOSString());
                        } else if (QuickScanHandler.isJsSupportedFile(resource.getName()))
                            scanningJSFilePathList.add(resource.getLocation().toOSString());
                    }
                    return true;
                }
            });
        } catch (CoreException e) {
            // The failure is logged, not rethrown. The lists keep whatever was added before the
            // error, and run then works on that partial set.
            Activator.logError(Messages.JSPScanJob_errorWhileFindingJsps, isAutoScan);
        }
    }

    /**
     * This method is used to get the list of all server generated class file.
     *
     * @param scanningFileList This is the total list of JSPs in the module folder.
     * @param modulePath This is server work folder path.
     */
    private List<File> getGeneratedClassList(List<IResource> scanningFileList, String modulePath) {
        // serverRequestedClassList holds every candidate file found under modulePath.
        // generatedClassList holds the candidates matched to a JSP, in JSP order.
        List<File> serverRequestedClassList = new ArrayList<File>();        
        List<File> generatedClassList = new ArrayList<File>();
        
        if (!StringUtil.isNullOrEmpty(modulePath)) {
        	File serverPath = new File(modulePath);
            
        	// Candidates are collected once and reused for every JSP, so the matching cost is the
        	// JSP count times the candidate count.
        	WorkspaceUtils.addGeneratedFilesToList(serverPath.listFiles(), serverRequestedClassList);	
            for (IResource jspFile : scanningFileList) {      
            	              
                String relativePathToFile = WorkspaceUtils.getModuleRelativePath(jspFile);
                
            	// The server type is looked up again for each JSP, using the job's own resource
            	// rather than jspFile.
            	if (WorkspaceUtils.getServerType(resource).equals("Tomcat")) {
                    for (File requestedFile : serverRequestedClassList) {                        
                        // Splitting with limit 2 at the first separator-jsp-separator segment
                        // keeps everything after it, and a candidate outside any jsp folder yields
                        // one part and is skipped. For .../org/apache/jsp/admin/index_jsp.class
                        // the second part is admin/index_jsp.class.
                        String[] tempPaths = requestedFile.getAbsolutePath().split(
                        		WorkspaceUtils.getPathSeparatorRegex() + "jsp" + WorkspaceUtils.getPathSeparatorRegex(), 2); // split for first occurrence only

                        if (tempPaths.length == 2) {
                        	
                            // The class side is the name after the last separator, index_jsp.class
                            // in the example, cut at the class-file extension text from Messages.
                            // It is compared with the JSP's file name cut at the JSP extension
                            // text.
                            String absoluteFileName = tempPaths[1].substring(tempPaths[1]
                                    .lastIndexOf(File.separator) + 1)
                                    .split(Messages.JSPScanJob_serverClassFileExtension)[0];
                            String relativeFileName = relativePathToFile
                                    .substring(relativePathToFile
                                    .lastIndexOf(File.separator) + 1).split(Messages.JSPScanJob_jspFileExtension)[0];
                            
                            // A class older than the JSP's local timestamp is skipped. An edited
                            // JSP that has not been recompiled therefore finds no match, and run
                            // later cancels on the count check.
                            if ((WorkspaceUtils.compareEncodedFileName(relativeFileName, absoluteFileName)) 
                                    && (requestedFile.lastModified() >= jspFile.getLocalTimeStamp())) {
                                generatedClassList.add(requestedFile);
                                break;
                            }
                        }
                    }
                } else if (WorkspaceUtils.getServerType(resource).equals("WebSphere")) {
                    for (File requestedFile : serverRequestedClassList) {
                    	// remove all underscores in both jsp and relativePathToFile because 
                    	// websphere may remove some underscores in class file name.
                    	String absolutePathToFile = requestedFile.getAbsolutePath().replaceAll("_", "").replace(".class", ".jsp");
                        // A candidate matches if, after these edits, its path ends with the
                        // underscore-free relative path or with the JSP name. For a relative path
                        // WEB-INF/my_page.jsp, /srv/app/WEB-INF/_my_page.class becomes
                        // /srv/app/WEB-INF/mypage.jsp, which ends with WEB-INF/mypage.jsp.
                        if (absolutePathToFile.endsWith(relativePathToFile.replaceAll("_", "")) ||
                        		absolutePathToFile.endsWith(jspFile.getName())) {
                        	generatedClassList.add(requestedFile);
                        	break;
                        }
                    }
                }
            }
            
            return generatedClassList;
        } else {
            // An empty module path gives an empty list, which run reports as class files not
            // found.
            Activator.logDebug(Messages.JSPScan_log_failedToFindJSPModulePath);
            return generatedClassList;
        }       
    }

    /**
     * Pulls the class files for the JSP out of the server and creates a Jar
     * file for scanning.
     *
     * @param toCreate The Jar file to be created.
     * @param fileList List of Generated Files that need to add into Jar file.
     */
    private void createJarArchive(File toCreate, List<File> fileList) {
        // Both streams close in reverse order when the block ends, and closing the jar stream
        // finishes the archive. A copy that failed midway can leave an incomplete jar on disk.
        try(
                FileOutputStream stream = new FileOutputStream(toCreate);
                JarOutputStream out = new JarOutputStream(stream, new Manifest());
        ) {
            byte data[] = new byte[1024];
            int count;

            for (int i = 0; i < fileList.size(); i++) {
                // Null entries and files that no longer exist are skipped instead of failing the
                // whole jar.
                if (fileList.get(i) != null && fileList.get(i).exists()) {
                    // Entries are flat and named by file name alone with every _jsp removed, so
                    // index_jsp.class is stored as index.class. Two classes with the same
                    // resulting name make putNextEntry throw a duplicate-entry ZipException, which
                    // lands in the catch below.
                    JarEntry jarAdd = new JarEntry(fileList.get(i).getName().replaceAll("_jsp", ""));
                    // Each entry keeps the class file's modification time.
                    jarAdd.setTime(fileList.get(i).lastModified());
                    out.putNextEntry(jarAdd);

                    try (FileInputStream in = new FileInputStream(fileList.get(i))) {
                        while ((count = in.read(data, 0, data.length)) > 0) {
                            out.write(data, 0, count);
                        }
                    }
                }
            }
        } catch (IOException error) {
            // Errors are logged, not thrown. The caller goes on to inspect whatever jar exists and
            // cancels if it holds no class entry.
            Activator.logInfo("Exception making jar file " + error.getMessage());
            Activator.logInfo("Cause: " + error.getCause());
            Activator.logException(error, Messages.JavaScanJob_errorCreatingTemporaryFile, isAutoScan);
        }
    }

    /**
     * Create a zip file to use for JS analysis.
     *
     * @param zipfile path to the zip file to create.
     * @param srcFiles List of source files that have to add in zip file.
     * @return false if the zip file could not be written in full.
     */
    private boolean createZip(String zipfile, List<String> srcFiles) {
        // Entry names are made relative by dropping the project location's length plus one
        // separator character, so /ws/app/WebContent/a.js under project /ws/app is stored as
        // WebContent/a.js. Every source path is expected to start with the project location.
        String projectPath = resource.getProject().getLocation().toString();
        byte[] buffer = new byte[1024];
        try (
                FileOutputStream fos = new FileOutputStream(zipfile);
                ZipOutputStream zos = new ZipOutputStream(fos);
        ) {
            for (String file : srcFiles) {
                ZipEntry ze = new ZipEntry(file.substring(projectPath.length() + 1, file.length()));
                zos.putNextEntry(ze);
                try (FileInputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                }
                // Closing each entry before the next one ends that entry's data in the archive.
                zos.closeEntry();
            }
        } catch (IOException ex) {
            Activator.logException(ex,Messages.JsScanJob_errorGeneratingZipFile, isAutoScan);
            // Any read or write failure stops the zip and returns false, and the caller then
            // deletes the temporary file.
            return false;
        }
        return true;
    }

    /**
     * Nested sub-job that packs the matched classes into a temporary jar, uploads it through the
     * Java engine runner and parses the reply. It works on the outer job's state: resource,
     * serverVersion, both shared flags and the inherited runner fields.
     */
    class JSPJavaScanJob extends  Job{

        // This is the class/jar list contains the necessary servlet files.
        private List<File> generatedClassList;

        public JSPJavaScanJob(String name, List<File> generatedClassList) {
            super(name);
            this.generatedClassList = generatedClassList;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            File tempFile;

            try {
                // File names come from Messages. Once creation succeeds, the finally block below
                // deletes the file on every exit path.
                tempFile = File.createTempFile(Messages.JavaScanJob_tempFileName, Messages.JavaScanJob_tempFileExtention);

                Activator.logDebug("Building temporary file '" + tempFile.getPath() + "' to be uploaded.");
            } catch (IOException ioe) {
                Activator.logException(ioe, Messages.JavaScanJob_errorCreatingTemporaryFile, isAutoScan);
                return Status.CANCEL_STATUS;
            }

            // Jar write failures are only logged, so the class-entry check below is what catches
            // an empty or broken archive.
            createJarArchive(tempFile, generatedClassList);

            String locationOSString = tempFile.getAbsolutePath();

            try {
                // fis is opened before the checks and is the same stream uploaded later. It stays
                // open through the upload.
                try (FileInputStream fis = new FileInputStream(locationOSString)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    File theFile = new File(locationOSString);

                    try(JarFile jarFile = new JarFile(theFile)){
                        Enumeration<JarEntry> allEntries = jarFile.entries();

                        boolean flg = false;// Checking valid jar content

                        while(allEntries.hasMoreElements()) {
                            JarEntry nextElement  = allEntries.nextElement();

                            // Any entry whose name contains "class" counts, and a single one is
                            // enough to accept the jar.
                            if(nextElement.getName().contains("class")) {
                                flg = true;
                                break;
                            }
                        }

                        if(!flg) {
                            Activator.logError(Messages.JSPScanJob_errorJarFileDoesNotContainsClassFiles,isAutoScan);
                            return Status.CANCEL_STATUS;
                        }
                    }

                    // After this log line, an archive above MAX_FILE_SIZE_BYTES is refused before
                    // getEngineRunner is ever called.
                    Activator.logInfo("Sending " + theFile.length() + " bytes to the server for analysis.");

                    // verify jar file size
                    if (theFile.length() > MAX_FILE_SIZE_BYTES) {
                        Activator.logError(String.format(Messages.error_message_overSizePackageScan,
                                FileInfo.bytesToMegabytes(theFile.length()),
                                FileInfo.bytesToMegabytes(MAX_FILE_SIZE_BYTES)), isAutoScan);

                        return Status.CANCEL_STATUS;
                    }

                    // The lock is on the class, so it serializes both sub-jobs and every other
                    // JSPScanJob instance too. It guards the inherited httpEngineRunner and
                    // scanningFilePathSet, which both sub-jobs overwrite, as well as the shared
                    // flags.
                    synchronized (JSPScanJob.class) {
                        // When the sibling sub-job has already hit a credential failure, this
                        // upload is skipped and the sub-job is cancelled.
                        if (isValidCredentials) {
                            // The anonymous plugin info appends ",JSP," and the server runtime
                            // name to the default SDK version string sent with this upload.
                            httpEngineRunner = getEngineRunner(new EclipsePluginInfo() {
                                @Override
                                public String getSdkVersion() {
                                    return  super.getSdkVersion() + ",JSP," + serverVersion;
                                }
                            }, ScanLanguage.JAVA);

                            // A missing runner or a cancelled job marks credentials invalid, so
                            // the sibling sub-job also stops at its check.
                            if (httpEngineRunner == null || cancelled) {
                       		 	isValidCredentials = false;
                            	return Status.CANCEL_STATUS;
                            }
                            httpEngineRunner.setAutoScan(isAutoScan);
                            httpEngineRunner.setProjectName(resource.getProject().getName());
                            // Only the JSP paths, made relative to the resource, are reported as
                            // scanned. The same set is stored in the shared scanningFilePathSet.
                            httpEngineRunner.setFilesToScan(getScanningFileRelativePathSet(resource, scanningJSPFilePathList));
                            scanningFilePathSet = getScanningFileRelativePathSet(resource, scanningJSPFilePathList);

                            // The jar is streamed from fis and the raw reply is gathered in baos.
                            // The returned HTTP status 0 is handled below as a failed request.
                            int responseCode = httpEngineRunner.analyzeData(fis, baos);

                            Activator.logDebug("Received " + responseCode + " response code for java scan");

                            if (responseCode == 0) {
                                isValidCredentials = false;
                                return Status.CANCEL_STATUS;
                            } else {
                                // The cases fall through. 401 marks credentials invalid, disables
                                // auto scan for now and clears decorations; 403 does the same; 404
                                // and 405 only clear decorations. Each of these, like any other
                                // non-zero code, still goes on to parse the reply.
                                switch (responseCode) {
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                        isValidCredentials = false;
                                        // fallthrough
                                    case HttpURLConnection.HTTP_FORBIDDEN:
                                        EnableAutoScanHandler.tempForceDisableAutoScan();
                                        isValidCredentials = false;
                                        // fallthrough
                                    case HttpURLConnection.HTTP_NOT_FOUND:
                                        //fallthrough
                                    case HttpURLConnection.HTTP_BAD_METHOD:
                                        DecoratorManager.clearResources();
                                    default:
                                        // do nothing
                                        break;
                                }
                            }

                            // cancelled can be set while the upload runs, so it is checked again
                            // before parsing.
                            if (cancelled) {
                                return Status.CANCEL_STATUS;
                            } else {
                                Activator.logInfo("Java analyzed: got " + baos.size() + " bytes in return in " + ((System.currentTimeMillis() - startTime)) + "ms");
                                Activator.logDebug("Java: " + baos.toString());

                                // The parse runs on this thread and inside the lock. Only the
                                // first sub-job to arrive passes true, and it then resets the
                                // shared flag.
                                ParseJob parseJob = new ParseJob(baseContext, resource, baos.toByteArray(), startTime, isAutoScan, clearFileResult);
                                clearFileResult = false;

                                IStatus parseResult = parseJob.run(monitor);

                                // A failed parse cancels this sub-job; the outer job can still
                                // report OK if the JavaScript sub-job succeeded.
                                if (!parseResult.isOK()) {
                                    return Status.CANCEL_STATUS;
                                } else {
                                    Activator.logInfo("Data parsed");
                                }
                            }
                        } else {
                            return Status.CANCEL_STATUS;
                        }
                    }
                } catch (FileNotFoundException fnfe) {
                    Activator.logInfo("Unable to find " + locationOSString);
                    Activator.logException(fnfe, "Unable to find " + locationOSString, isAutoScan);

                    return Status.CANCEL_STATUS;
                } catch (IOException ioe) {
                    Activator.logInfo("IOException: " + ioe.getMessage());
                    Activator.logException(ioe, ioe.getMessage(), isAutoScan);

                    return Status.CANCEL_STATUS;
                }
            } finally {
                // The temporary jar is removed on every exit after creation, including the early
                // returns inside the try.
                WorkspaceUtils.deleteTemporaryFile(tempFile.getAbsolutePath());
            }

            // At this point the upload and parse succeeded, but a cancelled progress monitor still
            // turns the result into CANCEL_STATUS.
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }
    }
    
    /**
     * Nested sub-job that zips the JSP and script sources, uploads the archive through the
     * JavaScript engine runner and parses the reply. Its upload steps mirror JSPJavaScanJob under
     * the same lock and shared flags.
     */
    class JSPJsScanJob extends  Job{

        public JSPJsScanJob(String name) {
            super(name);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            File tempFile;

            try {
                tempFile = File.createTempFile(Messages.JsScanJob_tempFileName, Messages.JsScanJob_tempFileExtention);

                Activator.logDebug("Building temporary file '" + tempFile.getPath() + "' to be uploaded.");
            } catch (IOException ioe) {
                Activator.logException(ioe, Messages.JsScanJob_unableToCreateTemporaryFile, isAutoScan);
                return Status.CANCEL_STATUS;
            }

            IPath tempFilelocation = new Path(tempFile.getAbsolutePath());
            // The zip is written before the try-finally, so a failed zip has to delete the
            // temporary file here itself.
            if (!createZip(tempFile.getAbsolutePath(), scanningJSFilePathList)) {
                WorkspaceUtils.deleteTemporaryFile(tempFile.getAbsolutePath());
                return Status.CANCEL_STATUS;
            }

            String locationOSString = tempFilelocation.toString();

            try {
                try(FileInputStream fis = new FileInputStream(locationOSString)) {
                    // fis is the stream uploaded later; baos gathers the reply.
                    try(ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        File theFile = new File(locationOSString);

                        try(ZipFile zipfile = new ZipFile(theFile)){
                            Enumeration<? extends ZipEntry> entries = zipfile.entries();
                            boolean flg = false;// Checking valid js extention

                            while(entries.hasMoreElements()) {
                                ZipEntry entry = entries.nextElement();
                                // The archive is accepted if any entry name contains the
                                // JavaScript extension text from Messages.
                                if(entry.getName().contains(Messages.JsScanJob_jsExtention)){
                                    flg = true;
                                    break;
                                }
                            }

                            if(!flg) {
                                Activator.logError(Messages.JsScanJob_errorBuildingJavaScript, isAutoScan);

                                return Status.CANCEL_STATUS;
                            }
                        }

                        // verify zip file size
                        if (theFile.length() > MAX_FILE_SIZE_BYTES) {
                            // Same size limit as the jar, checked before any runner is requested.
                            Activator.logError(String.format(Messages.error_message_overSizePackageScan,
                                    FileInfo.bytesToMegabytes(theFile.length()),
                                    FileInfo.bytesToMegabytes(MAX_FILE_SIZE_BYTES)), isAutoScan);

                            return Status.CANCEL_STATUS;
                        }

                        synchronized (JSPScanJob.class) {
                            if (isValidCredentials) {
                                // Unlike the Java sub-job, this replaces the SDK version outright
                                // with "JSP," and the server runtime name.
                                httpEngineRunner = getEngineRunner(new EclipsePluginInfo() {
                                    @Override
                                    public String getSdkVersion() {
                                        return "JSP,"+serverVersion;
                                    }
                                }, ScanLanguage.JAVASCRIPT);

                                if (httpEngineRunner == null || cancelled) {
                           		 	isValidCredentials = false;
                                	return Status.CANCEL_STATUS;
                                }
                                httpEngineRunner.setAutoScan(isAutoScan);
                                httpEngineRunner.setProjectName(resource.getProject().getName());
                                // The full script path list, JSPs included, is reported as scanned
                                // and stored in scanningFilePathSet. This overwrites the set the
                                // Java sub-job stored if it ran first.
                                httpEngineRunner.setFilesToScan(getScanningFileRelativePathSet(resource, scanningJSFilePathList));
                                scanningFilePathSet = getScanningFileRelativePathSet(resource, scanningJSFilePathList);
                                int responseCode = httpEngineRunner.analyzeData(fis, baos);

                                Activator.logDebug("Received " + responseCode + " response code for javascript scan");

                                if (responseCode == 0) {
                                    isValidCredentials = false;

                                    return Status.CANCEL_STATUS;
                                } else {
                                    // Same fall-through handling of 401, 403, 404 and 405 as in
                                    // the Java sub-job, with parsing still following.
                                    switch (responseCode) {
                                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                                            isValidCredentials = false;
                                            // fallthrough
                                        case HttpURLConnection.HTTP_FORBIDDEN:
                                            EnableAutoScanHandler.tempForceDisableAutoScan();
                                            isValidCredentials = false;
                                            // fallthrough
                                        case HttpURLConnection.HTTP_NOT_FOUND:
                                            //fallthrough
                                        case HttpURLConnection.HTTP_BAD_METHOD:
                                            DecoratorManager.clearResources();
                                        default:
                                            // do nothing
                                            break;
                                    }
                                }

                                if (cancelled) {
                                    return Status.CANCEL_STATUS;
                                } else {
                                    Activator.logInfo("Javascript analyzed: got " + baos.size() + " bytes in return in " + ((System.currentTimeMillis() - startTime)) + "ms");
                                    Activator.logDebug("Javascript: " + baos.toString());
                                    // If the Java sub-job parsed first, this passes false because
                                    // the shared flag was already reset.
                                    ParseJob parseJob = new ParseJob(baseContext, resource, baos.toByteArray(), startTime, isAutoScan, clearFileResult);
                                    clearFileResult = false;

                                    IStatus parseResult = parseJob.run(monitor);

                                    // A failed parse cancels only this sub-job.
                                    if (!parseResult.isOK()) {
                                        return Status.CANCEL_STATUS;
                                    } else {
                                        Activator.logInfo("Data parsed");
                                    }
                                }
                            } else {
                                return Status.CANCEL_STATUS;
                            }
                        }
                    }
                } catch (FileNotFoundException fnfe) {
                    Activator.logException(fnfe, Messages.JsScanJob_unableToFind + locationOSString, isAutoScan);

                    return Status.CANCEL_STATUS;
                } catch (IOException ioe) {
                    Activator.logException(ioe, ioe.getMessage(), isAutoScan);

                    return Status.CANCEL_STATUS;
                }
            } finally {
                // The temporary zip is removed on every exit once the try is entered.
                WorkspaceUtils.deleteTemporaryFile(tempFile.getAbsolutePath());
            }

            // A cancelled progress monitor overrides an otherwise successful upload and parse.
            if (monitor.isCanceled()) {
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }
    }
}
