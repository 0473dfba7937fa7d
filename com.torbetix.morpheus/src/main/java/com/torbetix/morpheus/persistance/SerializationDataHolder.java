package com.torbetix.morpheus.persistance;

import com.torbetix.greenlight.common.issues.BaseIssueFilter;
import com.torbetix.greenlight.common.models.CompletedScan;
import com.torbetix.morpheus.decorators.DecoratorManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the data points that need to be
 * serialized, including the filesToBeDecorated
 * map.
 *
 */
public class SerializationDataHolder implements Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 972681083984911124L;

	/**
	 * All fields start as empty values, so a reader sees an empty value rather than null unless a
	 * setter is given null.
	 */
	private ArrayList<IResourceDataHolder> autoScanQueue = new ArrayList<>();

	/**
	 * Completed scans stored after filtering to those whose file is still queued or decorated.
	 */
	private CopyOnWriteArrayList<CompletedScan> completedScans = new CopyOnWriteArrayList<>();

	//Holds list of ignored issues along with the IResource's projectName and file path to eventually load the IResource object.
	private ArrayList<BaseIssueDataHolder> ignoredIssueList = new ArrayList<>();

	//Holds list of filtered issues along with the IResource's projectName and file path to eventually load the IResource object.
	private ArrayList<BaseIssueDataHolder> filteredIssueList = new ArrayList<>();

	//Holds list of hidden issues along with the IResource's projectName and file path to eventually load the IResource object.
	private ArrayList<BaseIssueDataHolder> hiddenIssueList = new ArrayList<>();

	//Holds list of Best Practices issues along with the IResource's projectName and file path to eventually load the IResource object.
	private ArrayList<BaseIssueDataHolder> bestPracticesList = new ArrayList<>();

	//Holds the filesToBeDecorated map from {@link DecoratorManager}
	private Map<String, DecoratorManager.FileState> filesToBeDecorated = new HashMap<>();

	/**
	 * Resources the DecoratorManager had scanned, re-added to it on load when they still resolve.
	 */
	private ArrayList<IResourceDataHolder> allScannedResources = new ArrayList<>();

    // Persisted filter that was last set in the QS View
	private BaseIssueFilter baseIssueFilter = new BaseIssueFilter();
	/**
	 * Get the list of serializable resources
	 * @return
	 */
	public ArrayList<IResourceDataHolder> getAutoScanQueue() {
		return autoScanQueue;
	}

	/**
	 * Set a list of serializable resources
	 * @param autoScanQueue
	 */
	public void setAutoScanQueue(ArrayList<IResourceDataHolder> autoScanQueue) {
		this.autoScanQueue = autoScanQueue;
	}

	/**
	 * Get a list of completed scans
	 * @return
	 */
	public CopyOnWriteArrayList<CompletedScan> getCompletedScans() {
		return completedScans;
	}

	/**
	 * Set a list of completed scans
	 * @param completedScans
	 */
	public void setCompletedScans(CopyOnWriteArrayList<CompletedScan> completedScans) {
		// Stores the given list itself, not a copy. During writing, this is the handler's own
		// filtered list.
		this.completedScans = completedScans;
	}

	/**
	 * Get a list of serializable issues
	 * @return
	 */
	public ArrayList<BaseIssueDataHolder> getIgnoredIssueList() {
		return ignoredIssueList;
	}

	/**
	 * Set a list of serializable issues
	 * @param ignoredIssueList
	 */
	public void setIgnoredIssueList(ArrayList<BaseIssueDataHolder> ignoredIssueList) {
		this.ignoredIssueList = ignoredIssueList;
	}

	/**
	 * Get a list of filtered issues
	 * @return
	 */
	public ArrayList<BaseIssueDataHolder> getFilteredIssueList() {
		return filteredIssueList;
	}

	/**
	 * Set a list of filtered issues
	 * @param filteredIssueList
	 */
	public void setFilteredIssueList(ArrayList<BaseIssueDataHolder> filteredIssueList) {
		this.filteredIssueList = filteredIssueList;
	}

	/**
	 * Get a list of hidden issues
	 * @return
	 */
	public ArrayList<BaseIssueDataHolder> getHiddenIssueList() {
		return hiddenIssueList;
	}

	/**
	 * Set a list of hidden issues
	 * @param hiddenIssueList
	 */
	public void setHiddenIssueList(ArrayList<BaseIssueDataHolder> hiddenIssueList) {
		this.hiddenIssueList = hiddenIssueList;
	}

	/**
	 * get a list of Best Practices issues
	 * @return
	 */
	public ArrayList<BaseIssueDataHolder> getBestPracticesList() {
		return bestPracticesList;
	}

	/**
	 * set a list of best practices issues
	 * @param bestPracticesList
	 */
	public void setBestPracticesList(ArrayList<BaseIssueDataHolder> bestPracticesList) {
		this.bestPracticesList = bestPracticesList;
	}

	/**
	 * Get the persisted filesToBeDecorated map
	 * @return
	 */
	public Map<String, DecoratorManager.FileState> getFilesToBeDecorated() {
		return filesToBeDecorated;
	}

	/**
	 * Set the filesToBeDecorated map to persist
	 * @param filesToBeDecorated
	 */
	public void setFilesToBeDecorated(Map<String, DecoratorManager.FileState> filesToBeDecorated) {
		this.filesToBeDecorated = filesToBeDecorated;
	}

	public ArrayList<IResourceDataHolder> getAllScannedResources() {
		return allScannedResources;
	}

	public void setAllScannedResources(ArrayList<IResourceDataHolder> allScannedResources) {
		this.allScannedResources = allScannedResources;
	}

    public BaseIssueFilter getBaseIssueFilter() {
        return baseIssueFilter;
    }

    public void setBaseIssueFilter(BaseIssueFilter baseIssueFilter) {
        this.baseIssueFilter = baseIssueFilter;
    }
}
