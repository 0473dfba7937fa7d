/*
 * Turns an EclipseIssue into a storable BaseIssue by copying its issue fields and adding three
 * strings that locate its project, resource and scanned element. These strings take the place of
 * the workspace objects, which are not copied. The persistence manager uses them to find the
 * resources again when the data is loaded.
 */
package com.torbetix.morpheus.persistance;

import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.morpheus.issues.EclipseIssue;

/**
 * Holds BaseIssue data that needs to be saved.
 * Simply extends BaseIssue and adds a projectName, filePath and scannedElementPath to be used
 * on reconstructing an EclipseIssue object.
 *
 */
public class BaseIssueDataHolder extends BaseIssue {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = -3783959808236113042L;

	private String projectName;
	/**
	 * Project-relative path as written by PersistDataManager.getPathToFile: with full path
	 * "/demo/src/A.java" and project "demo", it cuts 5 characters and keeps "/src/A.java".
	 */
	private String filePath;
	private String scannedElementPath;

	/**
	 * Leaves every added field null; PersistDataManager.getEclipseIssueList then finds no resource
	 * and drops the issue.
	 */
	public BaseIssueDataHolder() {}
	/**
	 * Copies each field one by one, so a field later added to BaseIssue is lost here unless it is
	 * copied too.
	 */
	public BaseIssueDataHolder(EclipseIssue base, String projectName, String filePath, String scannedElementPath) {
		this.setScanType(base.getScanType());
		this.setUnit(base.getUnit());
		this.setFileId(base.getFileId());
		this.setFile(base.getFile());
		this.setLine(base.getLine());
		this.setEndLine(base.getEndLine());
		this.setRelativeLocation(base.getRelativeLocation());
		this.setFunctionLine(base.getFunctionLine());
		this.setFunctionName(base.getFunctionName());
		this.setQualifiedFunctionName(base.getQualifiedFunctionName());
		this.setFunctionPrototype(base.getFunctionPrototype());
		this.setScope(base.getScope());
		this.setGreenlight(base.isGreenlight());
		this.setSuppressed(base.isSuppressed());
		this.setComment(base.getComment());
		this.setCweId(base.getCweId());
		this.setFix(base.getFix());
		this.setIssueTitle(base.getIssueTitle());
		this.setIssueTypeId(base.getIssueTypeId());
		this.setIssueType(base.getIssueType());
		this.setSeverity(base.getSeverity());
		this.setMessage(base.getMessage());
		this.setReferences(base.getReferences());
		this.setVcId(base.getVcId());
		this.setFlawMatch(base.getFlawMatch());
		this.setStackDumps(base.getStackDumps());
		this.setProjectName(projectName);
		this.setFilePath(filePath);
		this.setScannedElementPath(scannedElementPath);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getScannedElementPath() {
		return scannedElementPath;
	}

	public void setScannedElementPath(String scannedElementPath) {
		this.scannedElementPath = scannedElementPath;
	}

}
