/*
 * Static helpers that map Eclipse workspace resources to what a scan needs: source files, Java
 * compilation units, error markers, the hosting Tomcat or WebSphere server, Maven artifact ids and
 * module-relative paths. Some helpers walk the disk instead: they find a named folder and collect
 * generated class files, keeping the newest copy of each path. Lookup failures are logged and
 * turned into null or an empty string rather than thrown, so callers must check for those values.
 * The source-file search depends on the file set held by AbstractScanJob, so it finds only files
 * that are part of a running scan.
 */
package com.torbetix.morpheus;

import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.greenlight.common.utils.StringUtil;
import com.torbetix.morpheus.handlers.jobs.AbstractScanJob;
import com.torbetix.morpheus.messages.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.wst.jsdt.core.IJavaScriptElement;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerCore;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class WorkspaceUtils {

	public static final String TOMCAT_SERVER = "Tomcat";
	public static final String WEBSPHERE_SERVER = "WebSphere";
	public static final String CLASS_EXTENSION = "class";
	public static final String JSP_EXTENSION = "jsp";
	public static final String JSP_CLASS_SUFFIX = "_jsp";
	public static final String HEX_STRING_PREFIX = "_00";

	private  static final String DISALLOW_DTD_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
	private  static final String EXTERNAL_GENERAL_ENTITIES_DTD_FEATURE = "http://xml.org/sax/features/external-general-entities";
	private  static final String EXTERNAL_PARAMETER_ENTITIES_DTD_FEATURE = "http://xml.org/sax/features/external-parameter-entities";
    private  static final String XML_ARTIFACT_ID_TAG_NAME = "artifactId";
    private static final String MAVEN_PROJECT_NATURE_ID = "org.eclipse.m2e.core.maven2Nature";
	
	/**
	 * Breadth-first search from the given resource, so a match in a shallower folder wins over a
	 * deeper one. Each container except the workspace root resolves the relative path beneath
	 * itself. The file is returned only if its project-relative path occurs as a substring of some
	 * entry in the scanning file set. Null input or an empty path gives null.
	 */
	public static IFile findSourceFile(IResource workspaceResource, IPath filePathRelativeToSrc) {
		if (workspaceResource == null || filePathRelativeToSrc == null || filePathRelativeToSrc.isEmpty()) {
			return null;
		}

		Queue<IResource> bfsQueue = new LinkedList<>();
		bfsQueue.add(workspaceResource);
		
		// bfs workspace for containers and check its children
		IResource item;
		while (bfsQueue.size() > 0) {
			item = bfsQueue.remove();
			if (item instanceof IContainer) {
				IContainer container = (IContainer) item;
				//Workspace Level 
				if(!(container instanceof IWorkspaceRoot)) {
					// Check for full relative path match file match 
					IFile fileResource = container.getFile(filePathRelativeToSrc);
					if (fileResource != null && fileResource.exists()) {
						for(String file: AbstractScanJob.scanningFilePathSet) {
							if(file.contains(fileResource.getProjectRelativePath().toOSString())) {
							   return fileResource;
							}
						 }
					}
				}
				
				// add children to bfs
				try {
					// Derived members are left out, so the search never descends into build
					// output; a member listing that fails is logged and the search goes on with
					// the queued items.
					for (IResource r: container.members(IContainer.EXCLUDE_DERIVED)) {
						bfsQueue.add(r);
					}
				} catch (CoreException e) {
					Activator.logException(e, Messages.WorkspaceUtils_cannotFindSourceFile);
				}
			}
		}	
		return null;
	}

	
	/**
	 * Matches on the simple file name only, so the first source compilation unit with that name in
	 * any package of the resource's project is returned. Projects without the Java nature give
	 * null.
	 */
	public static ICompilationUnit findCompilationUnit(IResource fileResource)
	{
		if (fileResource == null)
			return null;
		
		IProject thisProject = fileResource.getProject();
		
		try {
			if (thisProject.isNatureEnabled(Messages.WorkspaceUtils_javaNature))
			{
				IJavaProject javaProject = JavaCore.create(thisProject);
				IPackageFragment[] packages = javaProject.getPackageFragments();
				for (IPackageFragment apackage: packages)
				{
					if (apackage.getKind() == IPackageFragmentRoot.K_SOURCE)
					{
						for (ICompilationUnit cu: apackage.getCompilationUnits())
						{
							if (cu.getElementName().equals(fileResource.getName()))
							{
								return cu;
							}						
						}
					}
				}				
			}
		} catch (CoreException e) {
			Activator.logException(e, Messages.WorkspaceUtils_resourceCompilationUnitNotFound);
		}
		return null;
	}
	
	/**
	 * Same search as the resource overload, but in the current project and after stripping any
	 * directory from the name; for example "src/a/Foo.java" is matched as "Foo.java".
	 */
	public static ICompilationUnit findCompilationUnit(String filename)
	{
		if (filename == null)
			return null;
		
		String fileNameNoDir = FileInfo.getFilenameWithoutPath(filename);
		
		IProject thisProject = Activator.getCurrentProject();
		
		try {
			if (thisProject.isNatureEnabled(Messages.WorkspaceUtils_javaNature))
			{
				IJavaProject javaProject = JavaCore.create(thisProject);
				IPackageFragment[] packages = javaProject.getPackageFragments();
				for (IPackageFragment apackage: packages)
				{
					if (apackage.getKind() == IPackageFragmentRoot.K_SOURCE)
					{
						for (ICompilationUnit cu: apackage.getCompilationUnits())
						{
							if (cu.getElementName().equals(fileNameNoDir))
							{
								return cu;
							}						
						}
					}
				}				
			}
		} catch (CoreException e) {
			Activator.logException(e, Messages.WorkspaceUtils_fileCompilationUnitNotFound + filename);
		}
		return null;
	}

	/**
	 *  Get the project directory by the project
	 *  @param  aproject the project
	 *  @return String, the project directory
	 */
	public static String getProjectDirectory(IProject aproject) {		
		try {
			String projectdir = null;
			IPath location = aproject.getLocation();
			// A project with no local location gives null, as does any exception.
			if (location == null) 
				return projectdir;
			projectdir = location.toOSString();
			return projectdir; 
		} catch (Exception e) {
			//We log a message but do not display, because
			//this is not a user initiated action
			Activator.logException(e, Messages.WorkspaceUtils_errorGettingProjectDirectory);
			return null;
		}
	}

	/**
	 * Returns the list of problem markers found in the resource. 
	 * This method finds the list of markers that have severity: ERROR
	 * @param res - The resource whose markers are to be examined
	 * @return An array of IMarker instances matching the search solution, possibly of zero length.
	 */
	public static IMarker[] findResourceProblemMarkers(IResource res) {
		try {
			IMarker[] markers = null;
			ArrayList<IMarker> result = new ArrayList<IMarker>();
			// The marker type is picked by what the resource adapts to, with Java checked before
			// JavaScript; a resource that adapts to neither gives an empty array. A CoreException
			// gives null, not an empty array.
			if (res.getAdapter(IJavaElement.class) != null ) {
				markers = res.findMarkers("org.eclipse.jdt.core.problem",
						true, IResource.DEPTH_INFINITE);
			} else if (res.getAdapter(IJavaScriptElement.class) !=null ) {
				markers = res.findMarkers("org.eclipse.wst.jsdt.core.problem",
						true, IResource.DEPTH_INFINITE);
			}
			
			if (markers != null) {
				for(IMarker marker : markers) {
					Integer severityType = (Integer) marker.getAttribute(IMarker.SEVERITY);
					if(severityType == IMarker.SEVERITY_ERROR) {
						result.add(marker);
					} 
				}
			}
			return result.toArray(new IMarker[result.size()]);
		} catch (CoreException ce) {
			Activator.logException(ce, Messages.WorkspaceUtils_errorGettingResourceProblemMarkers);
			return null;
		}
	}
		   
	/**
	 * Delete temporary file on device
	 * @param pathString
	 */
	public static void deleteTemporaryFile(String pathString) {
		Path path = Paths.get(pathString);
		try {
			Activator.logDebug("Deleting temporary file: '" + path.toString() + "'.");
			
			// A missing file is not an error; an IOException is only logged as a warning.
			Files.deleteIfExists(path);
		} catch (IOException e) {
			Activator.logWarning("Failed to delete temporary file '" + pathString + "'." +
								"Check the permissions of '" + path.getParent() + 
								"' to allow writing and deleting. " +
								"Exception: " + e.getMessage());
		}
	}

	
	/**
	 * Returns the first server that hosts a module of the resource's project, adapted to
	 * TomcatServer; the server's name and type are not checked.
	 */
	public static TomcatServer getTomcatServer(IResource resource)
	{
		IServer[] servers = ServerCore.getServers();
		for(IServer server: servers)
		{
		  // get all modules - a module is a web app project + tomcat server
		  IModule[] m = server.getModules();
		  
		  for(IModule im: m)
		  {		  
			  // make sure this module maps to our project
			  if (im.getProject().equals(resource.getProject()))
			  {
			      return (TomcatServer)server.loadAdapter(TomcatServer.class, null);
			  }
		  }

		}	
		
		return null;
	}
	
	public static IServer getWebsphereServer(IResource resource)
	{

		IServer[] servers = ServerCore.getServers();
		for (IServer server : servers) {
			
			// A server whose name contains "WebSphere" is returned at once, even if it hosts none
			// of the resource's modules; other servers match by module project name.
			if(server.getName().contains(WEBSPHERE_SERVER)) {
				return server;
			}
			// get all modules - a module is a web app project + websphere
			// server
			IModule[] m = server.getModules();

			for (IModule im : m) {
				// make sure this module maps to our project
				if (im.getProject().getName().equals(resource.getProject().getName())) {
					return server;
				}
			}

		}
		return null;
	}
	
	public static String getServerType(IResource resource){
		
		IServer[] servers = ServerCore.getServers();
		String serverName = "";

		// The first non-null module decides: its server gives "Tomcat" if it hosts this project
		// and is named Tomcat, or "WebSphere" if named WebSphere. Otherwise the loop goes on, and
		// the result is the last server name seen, or "" when there are no modules.
		for(IServer s: servers){
			IModule[] m = s.getModules();
			
			for(IModule im: m){
				
				if(im != null){
					serverName = s.getName();
					
					if(im.getProject().getName().equals(resource.getProject().getName()) && serverName.contains(TOMCAT_SERVER))
						return TOMCAT_SERVER;
					else if(serverName.contains(WEBSPHERE_SERVER))
						return WEBSPHERE_SERVER;
				}
				
			}
		}	
		
		return serverName;
	}
	
	/**
	 * Recursive depth-first search for a directory whose name contains searchItem; a matching
	 * directory is returned only when nothing deeper matches. With an empty start value and the
	 * tree a/classes/x/classes, searching "classes" returns the inner a/classes/x/classes. An
	 * unreadable folder gives back pathToFolder unchanged.
	 */
	public static String getPathToFolder(File folder, String searchItem, String pathToFolder){
		File[] files = folder.listFiles();
		
		if(files == null){
			return pathToFolder;
		}
		
		for(File file: files){
			if(file.isDirectory()){
				if(file.getName().contains(searchItem)){
					//Make sure that it returns the path to the lowest leaf directory
					if(StringUtil.isNullOrEmpty(getPathToFolder(file, searchItem, pathToFolder))){
						return file.getAbsolutePath();
					}else{
						pathToFolder = getPathToFolder(file, searchItem, pathToFolder);
					}
					
				}else{
					pathToFolder = getPathToFolder(file, searchItem, pathToFolder);
				}
			}
		}

		return pathToFolder;
	}
	
	public static  boolean isMavenProject(IResource resource) {
		try {
			return (resource.getProject().getNature(MAVEN_PROJECT_NATURE_ID) != null );
		} catch (CoreException e) {
			Activator.logDebug(Messages.JSPScan_log_FailedToReadXmlFile);
			return false;
		}
	}

	public static String getArtifactIdFromPomFile(IResource resource) {
		try {
			String filePath = resource.getProject().getFile("pom.xml").getRawLocation().toOSString();

			File file = new File(filePath);
			// DOCTYPE declarations and external entities are turned off, so a pom.xml that
			// contains a DOCTYPE fails to parse and the method returns "".
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(DISALLOW_DTD_FEATURE, true);
			dbf.setFeature(EXTERNAL_GENERAL_ENTITIES_DTD_FEATURE, false);
			dbf.setFeature(EXTERNAL_PARAMETER_ENTITIES_DTD_FEATURE, false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();
			NodeList artifactIdNode = doc.getElementsByTagName(XML_ARTIFACT_ID_TAG_NAME);
			// Takes the project's own artifactId, a child of the root, not one of a parent or
			// dependency block; an empty string means none was found or the file could not be read.
			for (int i = 0; i < artifactIdNode.getLength(); i++) {
				if (artifactIdNode.item(i).getParentNode() == doc.getDocumentElement()) {
					return artifactIdNode.item(i).getTextContent();
				}
			}
			return "";
		} catch (Exception e) {
			Activator.logDebug(Messages.JSPScan_log_FailedToReadXmlFile);
			return "";
		}
	}

	/**
	 * Returns the path below the top-level folder of the project; for project-relative path
	 * src/main/webapp/a.jsp the root is "src" and the result is main/webapp/a.jsp. An empty root
	 * name or no split gives "".
	 */
	public static String getModuleRelativePath(IResource resource) {
		String projectRootName = getProjectRootName(resource);
		if (!StringUtil.isNullOrEmpty(projectRootName)) {
			String[] splittedPathsByRoot = resource.getProjectRelativePath().toOSString()
					.split(projectRootName + getPathSeparatorRegex(), 2);
			if (splittedPathsByRoot.length == 2) {
				return splittedPathsByRoot[1];
			} else {
				Activator.logDebug(Messages.JSPScan_log_failedToFindModuleRelativePath);
			}
		}else {
			Activator.logDebug(Messages.JSPScan_log_failedToGetRootFolderName);
		}
		return "";
	}

	/**
	 * Walks the directories recursively and adds each .class file. A file whose absolute path is
	 * already listed is not added twice; the copy with the later modification time is kept.
	 */
	public static void addGeneratedFilesToList(File[] files, List<File> generatedClassList) {
		if(files == null){
			return;
		}
		for(File f: files){
			if(f.isDirectory()){
				addGeneratedFilesToList(f.listFiles(), generatedClassList);
			} else if (f.isFile() && f.getName().endsWith("." + CLASS_EXTENSION)) {
				if (!hasClassFile(f, generatedClassList)) {
					generatedClassList.add(f);
				}
			}
		}
	}

	private static boolean hasClassFile(File childFile, List<File> generatedClassList) {
		for (File generatedFile : generatedClassList) {
			if (generatedFile.getAbsolutePath().equals(childFile.getAbsolutePath())) {
				// The newer file replaces the older entry; returning right after the removal ends
				// the loop before the changed list is iterated again.
				if (generatedFile.lastModified() < childFile.lastModified()) {
					generatedClassList.remove(generatedFile);
					generatedClassList.add(childFile);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Climbs parents until the parent is the project and returns that ancestor's name, so
	 * /proj/src/main/A.java gives "src". A resource placed directly in the project gives its own
	 * name.
	 */
	public static String getProjectRootName (IResource resource) {
		IResource tempResource = resource;
		do {
			if (tempResource.getParent().getType() == IResource.PROJECT) {
				return tempResource.getName();
			} else {
				tempResource = tempResource.getParent();
			}
		} while(tempResource != null);
		return (tempResource != null) ? tempResource.getName() : "";
	}

	public static String getPathSeparatorRegex() {
		// Quoting makes the Windows separator "\" a literal in split patterns instead of an
		// escape.
		return Pattern.quote(File.separator);
	}

	/**
	 * Strips every non-alphanumeric character from the relative name and removes its "_00"+hex
	 * form from the absolute name, then compares the two. For example, "a-b" becomes "ab" with
	 * "_002d" recorded, so "a_002db" also becomes "ab" and the result is true.
	 */
	public static boolean compareEncodedFileName(String relativeFileName, String absoluteFileName ) {
		List<String> hexStringList = new ArrayList<>();
		for(char ch :relativeFileName.toCharArray()){
			 if(!Character.isLetterOrDigit(ch)) {
				relativeFileName = relativeFileName.replace(String.valueOf(ch), "");
			 	hexStringList.add(HEX_STRING_PREFIX.concat(Integer.toHexString(ch)));
			 } 
		}

		for (String hexString : hexStringList) {
			absoluteFileName = absoluteFileName.replace(hexString, "");
		}

		return relativeFileName.equals(absoluteFileName);
	}
}
