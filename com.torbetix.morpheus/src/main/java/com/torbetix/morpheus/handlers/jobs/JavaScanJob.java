/*
 * Scans a selected Java file or package by checking that it still exists, maps to a workspace
 * resource and has no problem markers. It then gathers the compiled class files for it and writes
 * them into a temporary jar. The jar is checked for a class entry and for size, then streamed
 * through the engine runner, and the response bytes are handed to a ParseJob that runs on this
 * same thread. While walking the element, addGeneratedResourcesToList also fills
 * scanningJavaFilePathList as a side effect, so it must run before the relative path set is built
 * for the engine.
 */
package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.ScanLanguage;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
import com.torbetix.morpheus.messages.Messages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.jarpackager.JarPackageData;

/**
 * The job delegated to a background thread to perform the Java scan upload
 */
@SuppressWarnings("restriction")
public class JavaScanJob extends AbstractScanJob {

	/**
	 * Bytes read per step when copying each class file into the jar.
	 */
	private static final int WRITE_BUFFER_SIZE = 1024;
	private static final String JAVA_FILE_EXTENTION = ".java";

	/**
	 * Static, so one lock is shared by every JavaScanJob instance; it is taken just before the
	 * shared path set is written and held through analysis and parsing.
	 */
	private static final ReentrantLock SCANNING_FILE_PATH_LOCK = new ReentrantLock();
	private IJavaElement javaElement;
	/**
	 * Absolute OS paths of the source files found under the element; later turned into the
	 * project-relative set sent with the upload.
	 */
	private List<String> scanningJavaFilePathList;

	/**
	 * The element must be non-null, since its name is read while building the job title; startTime
	 * feeds the elapsed-time log lines.
	 */
	public JavaScanJob(IEclipseContext context, final IJavaElement javaElement, boolean isAutoScan) {
		super("Scanning '" + javaElement.getElementName() + "' for security vulnerabilities.", context);
		activator = Activator.getDefault();
		this.javaElement = javaElement;
		resource = this.javaElement.getResource();
		startTime = System.currentTimeMillis();
		this.isAutoScan = isAutoScan;
		scanLanguage = ScanLanguage.JAVA;

		scanningJavaFilePathList = new ArrayList<>();

	}

	/**
	 * Every failure path returns CANCEL_STATUS; OK_STATUS is returned only after the parse
	 * succeeds and the monitor was not cancelled.
	 */
	@Override
	public IStatus run(IProgressMonitor monitor) {

		Activator.logDebug("Beginning scanning of " + this.javaElement.getElementName());
		monitor.beginTask("scanning " + this.javaElement.getElementName(), IProgressMonitor.UNKNOWN);

		if (!this.javaElement.exists()) {
			// The parent directory has either been deleted or renamed since it
			// was set for scanning.
			Activator.logError("The resource '" + this.javaElement.getElementName() + "' no longer exists.", isAutoScan);
			return Status.CANCEL_STATUS;
		}

		/*
		 * Check if the selected element has a corresponding resource, this will
		 * be the file for a compilation unit or the folder for a package.
		 */
		IResource resource;

		try {
			resource = this.javaElement.getCorrespondingResource();
		} catch (JavaModelException modelException) {
			Activator.logException(modelException, Messages.JavaScanJob_errorGettingResource, isAutoScan);
			return Status.CANCEL_STATUS;
		}

		if (resource == null) {
			Activator.logError(Messages.JavaScanJob_selectAFileOrPackageToScan, isAutoScan);
			return Status.CANCEL_STATUS;
		}

		// Log the Java build output location
		try {
			// Used only for the debug log. The project directory is split on the separator plus
			// the project name and the part before the first match is kept, then the
			// workspace-relative output path is appended: "/ws/app" gives "/ws", and adding
			// "/app/bin" gives "/ws/app/bin".
			String projectOutputLocation = this.javaElement.getJavaProject().getOutputLocation().toOSString();
			String outputLocation = WorkspaceUtils.getProjectDirectory(resource.getProject())
					.split(Pattern.quote(File.separator + resource.getProject().getName()))[0];
			outputLocation += projectOutputLocation;
			Activator.logDebug("Build output location: " + outputLocation);
		} catch (JavaModelException e) {
			Activator.logInfo("Failed to get the project build output location");
		}

		/*
		 * Check for problem markers. If there are any then we can't create a
		 * scan package... there will not be valid class files.
		 */
		IMarker[] markers = WorkspaceUtils.findResourceProblemMarkers(resource);

		// If there was an error just exit.
		if (markers == null) {
			return Status.CANCEL_STATUS;
		}

		// Any problem marker at all, not only errors in this element's own code, stops the scan.
		if (markers.length > 0) {
			Activator.logError(Messages.JavaScanJob_scanIsNotPossible, isAutoScan);
			return Status.CANCEL_STATUS;
		}

		/* Find the generated classes for each compilation unit. */
		List<IResource> generatedResources = new ArrayList<IResource>();
		// The method appends into and returns the same list; it also fills
		// scanningJavaFilePathList.
		generatedResources = addGeneratedResourcesToList(javaElement.getResource(), generatedResources);

		Activator.logInfo("Unit added at " + (System.currentTimeMillis() - startTime));
		Activator.logDebug("Resource count : " + generatedResources.size());
		Activator.logDebug("Resources to scan: " + generatedResources.toString());

		// Zero generated resources also happens when the folder walk hit a CoreException, because
		// that path clears the list.
		if (generatedResources.size() == 0) {
			Activator.logError(Messages.JavaScanJob_cleanAndRebuildProject, isAutoScan);
			return Status.CANCEL_STATUS;

		}

		/*
		 * Export the generated class files to a jar file.
		 */
		JarPackageData jarPackageData = new JarPackageData();

		File uploadFile;
		try {

			// deleteOnExit is only a fallback; the finally block below deletes the file explicitly
			// once analysis ends.
			uploadFile = File.createTempFile(Messages.JavaScanJob_tempFileName, Messages.JavaScanJob_tempFileExtention);
		} catch (IOException ioe) {
			Activator.logException(ioe, Messages.JavaScanJob_errorCreatingTemporaryFile, isAutoScan);
			return Status.CANCEL_STATUS;
		}

		String uploadFilePath = uploadFile.getAbsolutePath();

		Activator.logInfo(String.format("Adding class files to upload file: %s.", uploadFilePath));

		uploadFile.deleteOnExit();

		// Nested resources close in reverse order, so the jar stream writes its trailing data
		// before the file stream is flushed and closed.
		try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(uploadFile))) {
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

			// Write the class files into the upload zip
			try (JarOutputStream jos = new JarOutputStream(stream, manifest)) {
				int fileCount = 0;

				for (IResource generatedResource : generatedResources) {
					File genFile = generatedResource.getLocation().toFile();

					try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(genFile))) {
						String classFilePath = genFile.getPath();
						Activator.logDebug(String.format("Reading class file: %s", classFilePath));
						// The entry name is the class file's full absolute path, such as
						// "/ws/app/bin/com/x/A.class", not a package-relative name.
						JarEntry entry = new JarEntry(classFilePath);
						entry.setTime(genFile.lastModified());
						jos.putNextEntry(entry);
						byte[] buffer = new byte[WRITE_BUFFER_SIZE];
						int len;
						while ((len = in.read(buffer)) != -1) {
							jos.write(buffer, 0, len);
						}
					}

					// An IOException while reading any single class file aborts the whole jar and
					// cancels the job.
					jos.closeEntry();

					fileCount++;
					Activator.logInfo(String.format("Added '%s' to upload file.", genFile.getPath()));
				}

				Activator.logInfo(String.format("Added %s files to upload file.", fileCount));
			}

		} catch (IOException e) {
			Activator.logException(e, "Error creating upload file.");
			return Status.CANCEL_STATUS;
		}

		Activator.logInfo(String.format("Completed upload file %s", uploadFilePath));

		// This stream is opened here but consumed only by analyzeData; the checks before that use
		// a separate JarFile on the same path.
		try (FileInputStream fis = new FileInputStream(uploadFilePath)) {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Check that the upload file contains class files
			File theFile = new File(uploadFilePath);
			Activator.logInfo(String.format("Checking upload file %s", uploadFilePath));
			try (JarFile jarFile = new JarFile(theFile)) {
				// One is subtracted for the manifest entry that JarOutputStream writes first.
				Activator.logDebug(String.format("Expected class file count: %d", jarFile.size() - 1));
				Enumeration<JarEntry> e = jarFile.entries();
				boolean containsClass = false;

				while (e.hasMoreElements()) {
					JarEntry je = e.nextElement();

					// Stops at the first entry whose name contains the class marker; one match is
					// enough.
					if (je.getName().contains(Messages.JavaScanJob_class)) {
						containsClass = true;
						Activator.logDebug(String.format("Found class file: %s", je.getName()));
						break;
					}
				}

				if (!containsClass) {
					Activator.logError(Messages.JavaScanJob_compilationFailedRebuildProject, isAutoScan);
					return Status.CANCEL_STATUS;
				}
			} catch (IOException e) {
				Activator.logException(e, "Error in the created upload file", isAutoScan);
				return Status.CANCEL_STATUS;

			}

			// The size check runs on the finished jar, after the class check has passed.
			if (theFile.length() > MAX_FILE_SIZE_BYTES) {
				Activator.logError(String.format(Messages.error_message_overSizePackageScan,
						FileInfo.bytesToMegabytes(theFile.length()), FileInfo.bytesToMegabytes(MAX_FILE_SIZE_BYTES)),
						isAutoScan);
				return Status.CANCEL_STATUS;
			}

			Activator.logInfo("Upload file successfully checked.");

			monitor.subTask(Messages.JavaScanJob_runningAnalysisRemotely);

			Activator.logInfo("Sending " + theFile.length() + " bytes to the server for analysis.");

			httpEngineRunner = getEngineRunner();

			// No upload happens when no engine runner is available or the job was cancelled before
			// sending.
			if (httpEngineRunner == null || this.cancelled) {
				return Status.CANCEL_STATUS;
			}
			this.httpEngineRunner.setAutoScan(isAutoScan);
			IPath projectLocation = this.javaElement.getJavaProject().getProject().getLocation().makeAbsolute();

			Path projectPath = Paths.get(projectLocation.toOSString()).normalize();
			this.httpEngineRunner.setProjectName(Config.makeProjectName(projectPath));

			this.httpEngineRunner.setFilesToScan(
					getScanningFileRelativePathSet(resource, this.scanningJavaFilePathList));

			// The set is shared by all jobs, so Java scans take turns from here until their results
			// are parsed; the lock is released in the finally block below.
			SCANNING_FILE_PATH_LOCK.lock();
			// The same relative set passed to setFilesToScan is rebuilt here, under the lock, into
			// the field that is shared across jobs.
			scanningFilePathSet = getScanningFileRelativePathSet(resource, this.scanningJavaFilePathList);

			// The jar bytes are streamed from fis and the server response is collected in baos; a
			// code of 0 takes the else branch and cancels.
			int responseCode = this.httpEngineRunner.analyzeData(fis, baos);

			Activator.logDebug("Received the " + responseCode + " response code.");

			if (responseCode != 0) {
				// Cases fall through: 401 or 403 disable auto-scan and also clear decorator
				// resources, 404 or 405 only clear them, and any other code, such as 200, does
				// neither. Every non-zero code then goes on to parsing.
				switch (responseCode) {
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_FORBIDDEN:
					EnableAutoScanHandler.tempForceDisableAutoScan();
				case HttpURLConnection.HTTP_NOT_FOUND:
				case HttpURLConnection.HTTP_BAD_METHOD:
					DecoratorManager.clearResources();
				default:
					break;
				}

				if (this.cancelled) {
					return Status.CANCEL_STATUS;
				}

				monitor.subTask(Messages.JavaScanJob_analysisFinished);
				Activator.logInfo(
						"Analyzed: got " + baos.size() + " bytes in return in " + (System.currentTimeMillis() - startTime) + "ms");

				// Treat the received data as a debugging output...
				Activator.logDebug(baos.toString());

				// The parse job is run directly rather than scheduled, so the lock stays held
				// until its results are handled.
				ParseJob parsingJob = new ParseJob(baseContext, javaElement.getResource(), baos.toByteArray(),
						startTime, isAutoScan);

				IStatus resultsStatus = parsingJob.run(monitor);

				if (resultsStatus.isOK()) {
					Activator.logInfo(Messages.JavaScanJob_dataParsed);
				} else {
					return Status.CANCEL_STATUS;
				}
			} else {
				return Status.CANCEL_STATUS;
			}

		} catch (FileNotFoundException fnfe) {
			Activator.logInfo(Messages.JavaScanJob_unableToFind + uploadFilePath);
			Activator.logException(fnfe, Messages.JavaScanJob_unableToFind + uploadFilePath, isAutoScan);
			return Status.CANCEL_STATUS;

		} catch (IOException ioe) {
			Activator.logInfo(Messages.JavaScanJob_errorIOException + ioe.getMessage());
			Activator.logException(ioe, ioe.getMessage(), isAutoScan);
			return Status.CANCEL_STATUS;
		} finally {
			// Runs on every exit once the temp file exists. The lock is released only when this
			// thread holds it, because several returns happen before lock() is called.
			WorkspaceUtils.deleteTemporaryFile(uploadFilePath);
			if (SCANNING_FILE_PATH_LOCK.isHeldByCurrentThread()) {
				SCANNING_FILE_PATH_LOCK.unlock();
			}
		}

		// A cancel requested during parsing still turns an otherwise successful run into
		// CANCEL_STATUS.
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;

	}

	/**
	 * Adds the JDT-generated resources for the element that the resource adapts to, and records
	 * source paths in scanningJavaFilePathList. A resource that does not adapt to a Java element
	 * adds nothing. A source root is listed from disk for .java files only, while a package folder
	 * is walked through the workspace, recursing into subfolders so that their generated resources
	 * are added too.
	 */
	private List<IResource> addGeneratedResourcesToList(IResource resource, List<IResource> resourceList) {
		IJavaElement jele = resource.getAdapter(IJavaElement.class);

		if (jele != null) {
			IRegion region = JavaCore.newRegion();
			region.add(jele);

			resourceList.addAll(Arrays.asList(JavaCore.getGeneratedResources(region, true)));

			if (jele.getElementType() != IJavaElement.PACKAGE_FRAGMENT_ROOT) {
				if (resource.getType() != IResource.FOLDER) {
					// A compilation unit records its own path; a package folder records only its
					// members below.
					scanningJavaFilePathList.add(resource.getLocation().toOSString());
				}

				IFolder folder = resource.getAdapter(IFolder.class);

				if (folder != null) {
					try {
						for (IResource childResource : Arrays.asList(folder.members())) {
							if (childResource.exists()) {
								if (childResource.getType() == IResource.FOLDER) {
									addGeneratedResourcesToList(childResource, resourceList);
								} else {
									// Every existing non-folder member is recorded, whatever its
									// extension.
									scanningJavaFilePathList.add(childResource.getLocation().toOSString());
								}
							}
						}
					} catch (CoreException e) {
						// Clearing the list makes the caller report an empty result instead of
						// scanning a partial set.
						resourceList.clear();
						Activator.logWarning(Messages.JavaScanJob_generatedResourcesNotFound);
					}
				}
			} else {
				// The raw URI path is still percent-encoded, so it is decoded before it is used as
				// a file path. For example, "my%20src" becomes "my src", and a "+" stays a "+".
				String javaElementPathStr = resource.getLocationURI().getRawPath();

				try {
					String decodedPathStr = URLDecoder.decode(javaElementPathStr.replace("+", "%2B"), StandardCharsets.UTF_8.name());
					// listFiles returns null when the decoded path is not a readable directory,
					// and the callee ignores a null array.
					addJavaScanFilesToList((new File(decodedPathStr)).listFiles());
				} catch (UnsupportedEncodingException e) {
					Activator.logWarning(Messages.JavaScanJob_unsupportedEncoding);
				}

			}

		}

		return resourceList;

	}

	/**
	 * Walks the files depth-first and records each regular file ending in ".java"; a null array,
	 * as listFiles gives for a non-directory, adds nothing.
	 */
	public void addJavaScanFilesToList(File[] files) {
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					addJavaScanFilesToList(file.listFiles());
				} else {
					if (file.isFile() && file.getName().endsWith(JAVA_FILE_EXTENTION)) {
						scanningJavaFilePathList.add(file.toString());
					}
				}
			}
		}
	}

}
