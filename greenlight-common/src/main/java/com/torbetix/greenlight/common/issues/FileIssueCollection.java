package com.torbetix.greenlight.common.issues;

import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.models.FileInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Map from file names to issues contained in that file
 * 
 * @param <IssueT>
 */
public class FileIssueCollection<IssueT extends BaseIssue> {
	/**
	 * Linked map, so files keep the order in which they were first added.
	 */
	private Map<String, List<IssueT>> fileissuemap = new LinkedHashMap<String, List<IssueT>>();
	
	/**
	 * The file name is used as given here, while getIssues and clearIssues look up by name without
	 * path, so the two must agree for lookups to hit.
	 */
	public void addToFileMessageSet(IssueT abug, String fileName) {
		List<IssueT> issueList = fileissuemap.get(fileName);
		
		if(issueList == null) {
			issueList = new ArrayList<IssueT>();
			fileissuemap.put(fileName, issueList);
		}
		
		// Removes an equal issue first so the list holds at most one copy, now at the end;
		// equality ignores suppression, match and stack dumps.
		issueList.remove(abug);

		// Re-add the flaw at the end of the list so that only one copy is kept.
		issueList.add(abug);
	}

	/**
	 * Remove all issues from a given file
	 * 
	 * @param fileName
	 */
	public void clearAllIssuesForFile(String fileName)
	{
		List<IssueT> issueList = fileissuemap.get(fileName);
		if(issueList != null) {
			// The entry is kept with an empty list, so isEmpty still reports false afterwards.
			issueList.clear();
		}
	}

	/**
	 * Remove all issues from all files in the collection
	 */
	public void clearAllIssues()
	{
		Iterator<Entry<String, List<IssueT>>> it = fileissuemap.entrySet().iterator();
		while(it.hasNext())
		{
			Entry<String, List<IssueT>> entry =it.next();
			List<IssueT> list = entry.getValue();
			if(list != null)
				list.clear();
		}
	}
	
	/**
	 * Get all issues for a given file
	 * 
	 * @param filename
	 * @return the issues of the file, or null if the file is unknown
	 */
	public List<IssueT> getIssues(String filename) {
		// The path is stripped before lookup; entries stored under a full path are not found.
		String filenameWithoutPath = FileInfo.getFilenameWithoutPath(filename);
		return (fileissuemap.get(filenameWithoutPath));
	}
	
	/**
	 * Clear all issues for a given file
	 * 
	 * @param filename
	 */
	public void clearIssues(String filename) {

		String filenameWithoutPath = FileInfo.getFilenameWithoutPath(filename);
		List<IssueT> issueList = fileissuemap.get(filenameWithoutPath);
		if(issueList != null) {
			issueList.clear();
		}
	}

	/**
	 * Get all issues for a given file for a specific line number
	 * 
	 * @param filename
	 * @param linenum
	 */
	public List<IssueT> getIssuesForLine(String filename, int linenum) {
		List<IssueT> list = new ArrayList<IssueT>();

		// Unlike getIssues, the name is used as given, with no path stripping.
		final List<IssueT> lineList = fileissuemap.get(filename);
		
		if(lineList != null && !lineList.isEmpty()) {
			final Iterator<IssueT> it = lineList.iterator();
			while(it.hasNext())
			{
				IssueT pissue = it.next();
				if(pissue.getLine() == linenum) {
					list.add(pissue);
				}
			}
		}
		// Never null; an unknown file gives an empty list.
		return list;
	}

	/**
	 * @return true if the collection contains no files
	 */
	public boolean isEmpty() {
		return fileissuemap.isEmpty();
	}

	public void printFileIssues()
	{
		Iterator<Entry<String, List<IssueT>>> it = fileissuemap.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String, List<IssueT>> fileEntry = it.next();
			List<IssueT> lineList = fileEntry.getValue();
			if(lineList != null && !lineList.isEmpty()) {
				Iterator<IssueT> it2 = lineList.iterator();
				while(it2.hasNext()) {
					IssueT pissue = it2.next();
					GreenlightLogger.getLog().info(pissue.toString());
				}
			}
		}
	}
	
	/**
	 * Issues come out in file insertion order, then per-file list order, in a new list.
	 */
	public List<IssueT> getAllIssues()
	{
		List<IssueT> issueList = new ArrayList<IssueT>();
		Iterator<Entry<String, List<IssueT>>> it = fileissuemap.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String, List<IssueT>> fileEntry = it.next();
			List<IssueT> lineList = fileEntry.getValue();
			if(lineList != null && !lineList.isEmpty()) {
				issueList.addAll(lineList);
			}
		}
		return issueList;
	}
	
	public Set<String> getAllFileNames()
	{
		// Returns the live key set of the map, not a copy.
		return fileissuemap.keySet();
	}

}
