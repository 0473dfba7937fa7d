/*
 * Keeps one project's analysis issues and the annotation state of its source files. Issues given
 * to addIssue go into a per-file collection and also into a map from flaw hash to the issues that
 * share that hash. The lookups for old issues, new flaws, markers and suppression first pick that
 * hash's list and then compare the CWE id, the other match hashes, and the function name or
 * resource. Source files are registered by name, and the annotation checks find one through the
 * issue's file name stripped of its path. A flag records whether annotations are generated, and
 * SourceFile.validateAnnotations reads it through Activator.
 */
package com.torbetix.morpheus.internal;

import com.torbetix.greenlight.common.annotations.AnnotationInfo;
import com.torbetix.greenlight.common.issues.BaseIssueMatch;
import com.torbetix.greenlight.common.issues.FileIssueCollection;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;

public class ProjectInfo {
	/**
	 * Per-file issue store; SourceFile.getIssue reads it back by file name through
	 * getFileMessageCollection.
	 */
	private FileIssueCollection<EclipseIssue> fileissues;
	private boolean generateAnnotations = false;
	/**
	 * Several issues can share one flaw hash, so every lookup by hash scans the list that comes
	 * back.
	 */
	private Map<Long, List<EclipseIssue>> flawhashmap;
	private Map<String, SourceFile> srcfilesmap;

	public ProjectInfo() {
		fileissues = new FileIssueCollection<>();
		flawhashmap = new HashMap<>();
		srcfilesmap = new HashMap<>();
	}

	/**
	 * The first source file registered under a name wins, and later ones with the same name are
	 * dropped silently.
	 */
	public void addSourceFile(SourceFile psrc) {
		if (!srcfilesmap.containsKey(psrc.getName()))
			srcfilesmap.put(psrc.getName(), psrc);
	}

	public SourceFile getSourceFile(String name) {
		return srcfilesmap.get(name);
	}

	public FileIssueCollection<EclipseIssue> getFileMessageCollection() {
		return fileissues;
	}

	/**
	 * The list for a hash is created on first use; synchronized so concurrent adds cannot each
	 * create a list for the same hash and lose one.
	 */
	public synchronized void addIssue(EclipseIssue pissue, String fileName) {
		fileissues.addToFileMessageSet(pissue, fileName);
		List<EclipseIssue> lineissues = flawhashmap.get(pissue.getFlawMatch().getFlawHash());
		if (lineissues == null) {
			lineissues = new ArrayList<>();
			flawhashmap.put(pissue.getFlawMatch().getFlawHash(), lineissues);
		}
		lineissues.add(pissue);
	}

	/**
	 * Returns the first stored issue with an equal flaw match, the same CWE id and the same
	 * qualified function name, or null. For example, stored issues with hash 42 and CWE 79 and 89
	 * share one list, and a query with hash 42 and CWE 89 returns only the second.
	 */
	public EclipseIssue getOldIssue(EclipseIssue pissue) {
		List<EclipseIssue> lineissues = flawhashmap.get(pissue.getFlawMatch().getFlawHash());
		if (lineissues == null)
			return null;
		EclipseIssue abug;
		BaseIssueMatch abugMatch;
		BaseIssueMatch currMatch = pissue.getFlawMatch();
		for (Iterator<EclipseIssue> issueit = lineissues.iterator(); issueit.hasNext();) {
			abug = issueit.next();
			abugMatch = abug.getFlawMatch();
			if (abugMatch.equals(currMatch) && pissue.getCweId() == abug.getCweId()
					&& pissue.getQualifiedFunctionName().equals(abug.getQualifiedFunctionName())) {
				return abug;
			}
		}
		return null;
	}

	/**
	 * Uses the same three-way comparison as getOldIssue; a hash never added gives true without
	 * scanning.
	 */
	public boolean isItNewFlaw(EclipseIssue pissue) {
		boolean newflag = true;
		List<EclipseIssue> lineissues = flawhashmap.get(pissue.getFlawMatch().getFlawHash());
		if (lineissues == null)
			return true;
		EclipseIssue abug;
		BaseIssueMatch abugMatch;
		BaseIssueMatch currMatch = pissue.getFlawMatch();
		for (Iterator<EclipseIssue> issueit = lineissues.iterator(); issueit.hasNext();) {
			abug = issueit.next();
			abugMatch = abug.getFlawMatch();
			if (abugMatch.equals(currMatch) && pissue.getCweId() == abug.getCweId()
					&& pissue.getQualifiedFunctionName().equals(abug.getQualifiedFunctionName())) {
				newflag = false;
				break;
			}
		}
		return newflag;
	}

	/**
	 * Every missing or invalid hash attribute logs a message with the line and resource name, then
	 * returns without suppressing anything. A cause hash of 0 is accepted, but the procedure and
	 * prototype hashes must be positive. The flaw hash is only checked for being non-empty.
	 */
	public void markSuppressed(IMarker marker) {
		if (marker == null) {
			return;
		}

		try {
			IResource resource = marker.getResource();
			// getAttribute returns the given default when the attribute is absent, so a missing
			// line or CWE id becomes -1 instead of an error.
			int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
			int cweid = marker.getAttribute("com.torbetix.morpheus.markers.attr.cweid", -1);
			String flawhashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.flawhash", "");
			if (flawhashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_invalidFlawHash + line
						+ Messages.ProjectInfo_inLine + resource.getName());
				return;
			}
			String causehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.causehash", "");
			if (causehashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_emptyCauseHash + line
						+ Messages.ProjectInfo_inLine + resource.getName());
				return;
			}
			// A non-numeric attribute throws NumberFormatException, which the catch at the end
			// logs.
			long causeHash = Long.parseLong(causehashStr);
			if (causeHash < 0) {
				Activator.logError(Messages.ProjectInfo_invalidCauseHash + line
						+ Messages.ProjectInfo_inLine + resource.getName());
				return;
			}
			String procedurehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.procedurehash", "");
			if (procedurehashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_emptyProcedureHash + line
						+ Messages.ProjectInfo_inLine + resource.getName());
				return;
			}
			long procedureHash = Long.parseLong(procedurehashStr);
			if (procedureHash <= 0) {
				Activator.logError(Messages.ProjectInfo_invalidProcedureHash + line
						+ Messages.ProjectInfo_inLine + resource.getName());
				return;
			}
			String prototypehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.prototypehash", "");
			if (prototypehashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_emptyPrototypeHash + line
						+ Messages.ProjectInfo_inLine + resource.getName());
				return;
			}
			long prototypeHash = Long.parseLong(prototypehashStr);
			if (prototypeHash <= 0) {
				Activator.logError(Messages.ProjectInfo_invalidPrototypeHash + line
						+ Messages.ProjectInfo_inLine + resource.getName());
				return;
			}

			// Null means no issue was ever added with this hash, so the method returns without
			// logging. An existing but empty list skips the loop and reaches the log call below.
			List<EclipseIssue> issuesList = getIssuesForFlawHash(Long.parseLong(flawhashStr));
			if (issuesList == null) {
				return;
			}
			for (EclipseIssue pissue : issuesList) {
				// First check that CWE ID matches
				if (pissue.getCweId() != cweid)
					continue;

				// Next check that the causehash matches
				if (pissue.getFlawMatch().getCauseHash() != causeHash)
					continue;

				// Next check that the procedure hash matches
				if (pissue.getFlawMatch().getProcedureHash() != procedureHash)
					continue;

				// Next check that the prototype hash matches
				if (pissue.getFlawMatch().getPrototypeHash() != prototypeHash)
					continue;

				// Compares resources with equals, as handles to one file may be distinct objects.
				if (marker.getResource().equals(pissue.getResource())) {
					// Only the first issue that matches every field is suppressed.
					pissue.setSuppressed(true);
					return;
				}
			}

			Activator.logError(Messages.ProjectInfo_problemFindingIssueToSuppress + line
					+ Messages.ProjectInfo_inLine + resource.getName());

		} catch (Exception e) {
			Activator.logException(e, Messages.ProjectInfo_problemWhileConvertingString);
		}
	}

	/**
	 * Applies the same checks as markSuppressed but returns the issue. It also rejects a flaw hash
	 * of 0 or below and rechecks each candidate's flaw hash. It returns null on any missing
	 * attribute, bad number or lack of a match, and logs fixed messages that carry no line or
	 * resource.
	 */
	public EclipseIssue getIssueForMarker(IMarker marker) {
		try {
			if (marker == null) {
				return null;
			}

			int cweid = marker.getAttribute("com.torbetix.morpheus.markers.attr.cweid", -1);
			String causehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.causehash", "");
			if (causehashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_emptyCauseHashErrorGettingIssue);
				return null;
			}
			long causeHash = Long.parseLong(causehashStr);
			if (causeHash < 0) {
				Activator.logError(Messages.ProjectInfo_invalidCauseHashErrorGettingIssue);
				return null;
			}
			String flawhashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.flawhash", "");
			if (flawhashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_emptyFlawHashErrorGettingIssue);
				return null;
			}
			long flawHash = Long.parseLong(flawhashStr);
			if (flawHash <= 0) {
				Activator.logError(Messages.ProjectInfo_invalidFlawHashErrorGettingIssue);
				return null;
			}
			String procedurehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.procedurehash", "");
			if (procedurehashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_emptyProcedureHashErrorGettingIssue);
				return null;
			}
			long procedureHash = Long.parseLong(procedurehashStr);
			if (procedureHash <= 0) {
				Activator.logError(Messages.ProjectInfo_invalidProcedureHashErrorGettingIssue);
				return null;
			}
			String prototypehashStr = marker.getAttribute("com.torbetix.morpheus.markers.attr.prototypehash", "");
			if (prototypehashStr.isEmpty()) {
				Activator.logError(Messages.ProjectInfo_emptyPrototypeHashErrorGettingIssue);
				return null;
			}
			long prototypeHash = Long.parseLong(prototypehashStr);
			if (prototypeHash <= 0) {
				Activator.logError(Messages.ProjectInfo_invalidPrototypeHashErrorGettingIssue);
				return null;
			}

			List<EclipseIssue> issuesList = getIssuesForFlawHash(flawHash);
			if (issuesList == null) {
				Activator.logError(Messages.ProjectInfo_errorMappingIssueForTheMarker);
				return null;
			}
			for (EclipseIssue pissue : issuesList) {

				// First check that CWE ID matches
				if (pissue.getCweId() != cweid)
					continue;

				if (pissue.getFlawMatch().getFlawHash() != flawHash)
					continue;

				// next check that causehash matches
				if (pissue.getFlawMatch().getCauseHash() != causeHash)
					continue;

				// Next check that the prototype hash matches
				if (pissue.getFlawMatch().getPrototypeHash() != prototypeHash)
					continue;

				// Next check that the procedure hash matches
				if (pissue.getFlawMatch().getProcedureHash() != procedureHash)
					continue;

				// Finally check the resource matches
				if (marker.getResource().equals(pissue.getResource()))
					return pissue;
			}
		} catch (Exception e) {
			Activator.logException(e, Messages.ProjectInfo_errorGettingIssueForTheMarker);
			return null;
		}
		return null;
	}

	/**
	 * The key is boxed. The method returns the stored list itself, or null for a hash never added.
	 */
	public List<EclipseIssue> getIssuesForFlawHash(Long flawhash) {
		return flawhashmap.get(flawhash);
	}

	/**
	 * Iterates over the map's own key set, which addIssue can extend.
	 */
	public Iterator<Long> flawhashIterator() {
		return this.flawhashmap.keySet().iterator();
	}

	public boolean isFlawhashMapEmpty() {
		return flawhashmap.isEmpty();
	}

	/**
	 * Empties each list but keeps every key. After a clear, isFlawhashMapEmpty stays false and
	 * getIssuesForFlawHash returns an empty list instead of null. markSuppressed then logs that it
	 * found nothing to suppress.
	 */
	public synchronized void clearFlawHashCollection() {
		List<EclipseIssue> plist;
		for (Long flawhash : flawhashmap.keySet()) {
			plist = flawhashmap.get(flawhash);
			if (plist != null && !plist.isEmpty()) {
				plist.clear();
			}
		}
	}

	/**
	 * Builds one log entry: each key followed by the string form of every flaw match under it.
	 */
	public synchronized void printFlawHashCollection() {
		List<EclipseIssue> plist;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Print of FlawHash collection\n");
		for (Long flawhash : flawhashmap.keySet()) {
			plist = flawhashmap.get(flawhash);
			stringBuilder.append("FlawHash key: ");
			stringBuilder.append(flawhash);
			if (plist != null && !plist.isEmpty()) {
				for (EclipseIssue pissue : plist) {
					stringBuilder.append(pissue.getFlawMatch().toString() + '\n');
				}
			}
		}

		Activator.logInfo(stringBuilder.toString());
	}

	/**
	 * An annotation counts if its flaw hash and CWE id match; the cause, procedure and prototype
	 * hashes are not compared.
	 */
	public boolean checkIfIssueHasAnnotation(EclipseIssue pissue) {
		String filename = pissue.getFile();
		String filenameWithoutPath = FileInfo.getFilenameWithoutPath(filename);
		// Get the SourceFile for this filename

		SourceFile psrc = getSourceFile(filenameWithoutPath);
		if (psrc != null) {
			// make a copy of the list to avoid side effects
			List<AnnotationInfo> plist = new ArrayList<>(psrc.getAnnotations());
			for (AnnotationInfo pannot : plist) {
				if (pannot.getFlawHash() == pissue.getFlawMatch().getFlawHash()
						&& pannot.getCweId() == pissue.getCweId())
					return true;
			}
		}
		return false;
	}

	/**
	 * The loop walks over a copy while removing from the real list by position; the position
	 * advances only past entries that stay, so it keeps pointing into the real list.
	 */
	public void removeAnnotationInfo(EclipseIssue pissue) {
		// Example: the copy is [a, b, c] and a and c match. Removing at 0 leaves [b, c]. b stays,
		// so the index becomes 1. c is then removed at 1, which leaves [b].
		String filename = pissue.getFile();
		String filenameWithoutPath = FileInfo.getFilenameWithoutPath(filename);

		// Get the SourceFile for this filename
		SourceFile psrc = getSourceFile(filenameWithoutPath);
		if (psrc != null) {
			int index = 0;
			// make a copy of the list to avoid side effects
			List<AnnotationInfo> plist = new ArrayList<>(psrc.getAnnotations());
			for (AnnotationInfo pannot : plist) {
				if (pannot.getFlawHash() == pissue.getFlawMatch().getFlawHash()
						&& pannot.getCweId() == pissue.getCweId()) {
					psrc.removeAnnotationInfo(index); // FIXME: we need to
														// validate if index is
														// valid
					if (pissue.isClassLevel()) {
						psrc.decrementClassAnnotation();
					} else {
						psrc.decrementNumAnnotations(pissue.getFunctionName());
					}
					continue;
				}
				index++;
			}
		}
	}

	/**
	 * Defaults to false, so validateAnnotations does nothing until this is set.
	 */
	public boolean isGenerateAnnotations() {
		return generateAnnotations;
	}

	public void setGenerateAnnotations(boolean value) {
		generateAnnotations = value;
	}

	public void printIssues() {
		fileissues.printFileIssues();
	}
}
