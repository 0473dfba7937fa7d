package com.torbetix.morpheus.handlers.jobs;

import com.torbetix.greenlight.common.ScanLanguage;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.WorkspaceUtils;
import com.torbetix.morpheus.decorators.DecoratorManager;
import com.torbetix.morpheus.e4.handlers.EnableAutoScanHandler;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * The JsScanJob is the Job that is responsible coordinating all aspects of
 * scanning and return of results from the local JavaScript location.
 */
public class JsScanJob extends AbstractScanJob
{
	/**
	 * Basic Constructor.
	 */
	public JsScanJob(IEclipseContext context, IResource resource, boolean isAutoScan)
	{
		super("Scanning '" + resource.getName() + "' for security vulnerabilities.", context); //$NON-NLS-1$ //$NON-NLS-2$
		activator = Activator.getDefault();
		this.resource = resource;
		startTime = System.currentTimeMillis();
		this.isAutoScan = isAutoScan;
		// Fixes this job to JavaScript, so every later step filters files with the JavaScript
		// support check.
		scanLanguage = ScanLanguage.JAVASCRIPT;
	}

	/**
	 * The actual work of scanning is done here.
	 */
	@Override
	public IStatus run(IProgressMonitor monitor)
	{
		Activator.logDebug("Beginning scanning of " + resource.getName()); //$NON-NLS-1$
		monitor.beginTask(Messages.JsScanJob_scanning + resource.getName(), IProgressMonitor.UNKNOWN);

		if (!resource.exists())
		{
			Activator.logError("The resource '" + resource.getName() //$NON-NLS-1$
							+ "' no longer exists.", isAutoScan); //$NON-NLS-1$
			return Status.CANCEL_STATUS;
		}

		// Any problem marker on the resource stops the scan before a temporary file is created, so
		// nothing needs deleting on this path.
		IMarker[] markers = WorkspaceUtils.findResourceProblemMarkers(resource);
		if (markers != null && markers.length > 0)
		{
			Activator.logError(Messages.JsScanJob_errorScanningJavaScriptCode, isAutoScan);
			return Status.CANCEL_STATUS;
		}

		IPath tempFilelocation;
		File tempFile;

		try
		{
			tempFile = File.createTempFile(Messages.JsScanJob_tempFileName, Messages.JsScanJob_tempFileExtention); // $NON-NLS-1$
			Activator.logDebug("Building temporary file '" + tempFile.getPath() //$NON-NLS-1$
							+ "' to be uploaded."); //$NON-NLS-1$
		}
		catch (IOException ioe)
		{
			Activator.logException(ioe, Messages.JsScanJob_unableToCreateTemporaryFile, isAutoScan);
			return Status.CANCEL_STATUS;
		}
		tempFilelocation = new Path(tempFile.getAbsolutePath());
		IPath sourceLocation = resource.getLocation();

		List<String> scanningFileList = new ArrayList<String>();
		// The list is filled in place by the recursion; the returned reference is the same list.
		scanningFileList = generateJsResourceList(sourceLocation.toFile(), scanningFileList);

		Activator.logInfo("Unit added at " //$NON-NLS-1$
						+ (System.currentTimeMillis() - startTime));
		Activator.logDebug("Resource count : " + scanningFileList.size()); //$NON-NLS-1$
		Activator.logDebug("Resources to scan: " + scanningFileList); //$NON-NLS-1$

		// create a zip file from the List of files; a partial archive is not sent
		if (!createZip(tempFile.getAbsolutePath(), scanningFileList))
		{
			WorkspaceUtils.deleteTemporaryFile(tempFile.getAbsolutePath());
			return Status.CANCEL_STATUS;
		}

		// The zip is read back from disk before it is checked and sent.
		String locationOSString = tempFilelocation.toString();
		try (FileInputStream fis = new FileInputStream(locationOSString);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();)
		{
			File theFile = new File(locationOSString);
			try (ZipFile zipfile = new ZipFile(theFile))
			{
				Activator.logInfo("Files in the zip: " + zipfile.size()); //$NON-NLS-1$
				Enumeration<? extends ZipEntry> entries = zipfile.entries();
				boolean containsJsFile = false; // check for supported files

				while (entries.hasMoreElements())
				{
					ZipEntry nextElement = entries.nextElement();

					// One supported entry is enough to continue; the loop stops at the first
					// match.
					if (QuickScanHandler.isJsSupportedFile(nextElement.getName()))
					{
						containsJsFile = true;
						break;
					}
				}
				if (!containsJsFile)
				{
					Activator.logError(Messages.JsScanJob_errorBuildingJavaScript, isAutoScan);
					return Status.CANCEL_STATUS;
				}
			}
			monitor.subTask(Messages.JsScanJob_runningAnalysisRemotely);
			Activator.logInfo("Sending " + theFile.length() + " bytes to the server for analysis."); //$NON-NLS-1$ //$NON-NLS-2$

			// check for over file size limit
			if (theFile.length() > MAX_FILE_SIZE_BYTES)
			{
				Activator.logError(
								String.format(Messages.error_message_overSizePackageScan,
												FileInfo.bytesToMegabytes(theFile.length()),
												FileInfo.bytesToMegabytes(AbstractScanJob.MAX_FILE_SIZE_BYTES)),
								isAutoScan);
				return Status.CANCEL_STATUS;
			}

			httpEngineRunner = getEngineRunner();
			// The flag is checked again here because canceling() may run while the archive is
			// being built.
			if (httpEngineRunner == null || cancelled)
			{
				return Status.CANCEL_STATUS;
			}
			httpEngineRunner.setAutoScan(isAutoScan);
			httpEngineRunner.setProjectName(resource.getProject().getName());

			// sets the files to be scanned
			httpEngineRunner.setFilesToScan(getScanningFileRelativePathSet(resource, scanningFileList));
			// The same relative paths are also stored in a shared static field, so a later scan
			// replaces this value.
			AbstractScanJob.scanningFilePathSet = getScanningFileRelativePathSet(resource, scanningFileList);

			int responseCode = httpEngineRunner.analyzeData(fis, baos);
			Activator.logDebug("Received the " + responseCode + " response code."); //$NON-NLS-1$ //$NON-NLS-2$

			// Handle responses if needed
			if (responseCode != 0)
			{
				switch (responseCode)
				{
					// The cases fall through. 401 and 403 disable auto-scan and then also clear
					// decorators, like 404 and 405. Every nonzero code, including errors, still
					// goes on to parsing.
					case HttpURLConnection.HTTP_UNAUTHORIZED:

					case HttpURLConnection.HTTP_FORBIDDEN:

						EnableAutoScanHandler.tempForceDisableAutoScan();

					case HttpURLConnection.HTTP_NOT_FOUND:

					case HttpURLConnection.HTTP_BAD_METHOD:

						DecoratorManager.clearResources();

					default:

						break;
				}

				if (cancelled)
				{
					return Status.CANCEL_STATUS;
				}

				monitor.subTask(Messages.JsScanJob_analysisFinished); // $NON-NLS-1$
				Activator.logInfo("Analyzed: got " + baos.size() + " bytes in return in " //$NON-NLS-1$ //$NON-NLS-2$
								+ (System.currentTimeMillis() - startTime) + "ms"); //$NON-NLS-1$
				Activator.logDebug(baos.toString());
				// Call the parse job.

				ParseJob parseJob = new ParseJob(baseContext, this.resource, baos.toByteArray(), startTime,
								isAutoScan);

				// Parsing runs on this thread with the same monitor instead of being scheduled, so
				// its failure cancels this job.
				if (!parseJob.run(monitor).isOK())
				{
					return Status.CANCEL_STATUS;
				}
				Activator.logInfo(Messages.JavaScanJob_dataParsed); // $NON-NLS-1$
			}
			else
			{
				return Status.CANCEL_STATUS;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			Activator.logException(fnfe, Messages.JsScanJob_unableToFind + locationOSString, isAutoScan);
			return Status.CANCEL_STATUS;
		}
		catch (IOException ioe)
		{
			Activator.logException(ioe, ioe.getMessage(), isAutoScan);
			return Status.CANCEL_STATUS;
		}
		finally
		{
			// delete temporary zip file
			WorkspaceUtils.deleteTemporaryFile(tempFile.getAbsolutePath());
		}

		// User cancellation is honoured only after parsing, so results that are already parsed may
		// still have been applied.
		if (monitor.isCanceled())
		{
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;
	}

	/**
	 * cancel all scanning job engines you can
	 */
	@Override
	protected void canceling()
	{
		Activator.logDebug(Messages.JsScanJob_cancellingScanJob + getName());
		// The flag is set before the runner is cancelled so that run() sees it at its next check
		// even if the runner is created just after this.
		this.cancelled = true;
		if (this.httpEngineRunner != null)
		{
			this.httpEngineRunner.cancel();
		}
	}

	/**
	 * Create zip file from item list.
	 *
	 * @param outPath the zip file path
	 * @param itemPath the List to be zipped
	 * @return false if the zip file could not be written in full
	 */
	private boolean createZip(String outPath, List<String> itemPath)
	{
		// Every path in the list must lie under this project location, or the substring below
		// produces a wrong name or throws.
		String projectPath = resource.getProject().getLocation().toString();
		byte[] buffer = new byte[1024];

		try (FileOutputStream fos = new FileOutputStream(outPath);
						ZipOutputStream zos = new ZipOutputStream(fos);)
		{

			// open zip stream
			for (String file : itemPath)
			{
				// Entry names are relative to the project, and the +1 skips the separator: with
				// project "/ws/p" and file "/ws/p/src/a.js" the entry is "src/a.js".
				ZipEntry ze = new ZipEntry(file.substring(projectPath.length() + 1, file.length()));
				zos.putNextEntry(ze);

				try (FileInputStream in = new FileInputStream(file);)
				{

					int len;

					while ((len = in.read(buffer)) > 0)
					{
						zos.write(buffer, 0, len);
					}
				}

				zos.closeEntry();
			}

		}
		catch (IOException ex)
		{
			
			Activator.logException(ex, Messages.JsScanJob_errorGeneratingZipFile, isAutoScan);
			return false;
		}
		return true;
	}

	/**
	 * Generate JavaScript Resource List.
	 * @param file location of repository
	 * @param fileList List to place resources in
	 * @return List of the absolute paths of the javascript resources found
	 */
	private List<String> generateJsResourceList(File file, List<String> fileList)
	{

		if (file.isFile() && QuickScanHandler.isJsSupportedFile(file.getName()))
		{
			fileList.add(file.getAbsolutePath());
		}
		else if (file.isDirectory())
		{
			// Directories are walked depth-first without filtering, so hidden and build folders
			// are included when they hold supported files.
			for (String filename : file.list())
			{
				File nodefile = new File(file, filename);
				generateJsResourceList(nodefile, fileList);
			}
			return fileList;
		}
		return fileList;
	}

}
