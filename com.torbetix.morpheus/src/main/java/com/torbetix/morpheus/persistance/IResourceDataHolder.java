package com.torbetix.morpheus.persistance;

import java.io.Serializable;

/**
 * Holds the data needed to find an IResource again after a restart: the name of its workspace
 * project and its path relative to that project, for example "/src/A.java" for "/Proj/src/A.java".
 */
public class IResourceDataHolder implements Serializable {

	/**
	 * A fixed serialVersionUID keeps previously written files readable as long as the field layout
	 * stays the same.
	 */
	private static final long serialVersionUID = 6412532741961839321L;

	private final String projectName;
	/**
	 * Starts with "/" and is resolved with IProject.findMember when the data is restored.
	 */
	private final String filePath;

	public IResourceDataHolder(String projectName, String filePath) {
		this.projectName = projectName;
		this.filePath = filePath;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getFilePath() {
		return filePath;
	}
}
