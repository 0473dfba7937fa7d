/*
 * Holds one source file's annotation records, found by the name given at construction. It also
 * keeps counts of annotations per method name and at class level. addAnnotation only appends to
 * the list, so the counters change only through the increment and decrement calls or through
 * removeAnnotationInfo(int, long), which updates them as it removes. validateAnnotations compares
 * each annotation with the project's current issues for this file name and passes those with no
 * issue left to Annotations.removeSourceAnnotation.
 */
package com.torbetix.morpheus.internal;

import com.torbetix.greenlight.common.annotations.AnnotationInfo;
import com.torbetix.morpheus.Activator;
import com.torbetix.morpheus.annotations.Annotations;
import com.torbetix.morpheus.issues.EclipseIssue;
import com.torbetix.morpheus.messages.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SourceFile {
	private String filename;
	private List<AnnotationInfo> annotList;
	/**
	 * Method name to annotation count; a name with no entry counts as zero.
	 */
	private Map<String, Integer> methodMap;
	private int numAnnotationsForClass;

	public SourceFile(String name) {
		filename = new String(name);
		annotList = new ArrayList<>();
		methodMap = new HashMap<>();
		numAnnotationsForClass = 0;
	}

	public String getName() {
		return filename;
	}

	public synchronized void addAnnotation(AnnotationInfo annotation) {
		annotList.add(annotation);
	}

	/**
	 * Returns the list itself, not a copy, which is why ProjectInfo copies it before removing
	 * entries by position.
	 */
	public List<AnnotationInfo> getAnnotations() {
		return annotList;
	}

	/**
	 * The index is a position in the current list, and List.remove shifts every later entry down
	 * by one.
	 */
	public synchronized void removeAnnotationInfo(int index) {
		annotList.remove(index); // FIXME: we need to validate if index is valid
	}

	/**
	 * A name that was never counted is ignored, and no entry is created for it.
	 */
	public void decrementNumAnnotations(String functionName) {
		if (functionName == null) {
			Activator.logError(Messages.SourceFile_errorNoMethodName);
			return;
		}
		if (methodMap.containsKey(functionName)) {
			int numAnnotations = methodMap.get(functionName);
			numAnnotations--;
			methodMap.put(functionName, numAnnotations);
		}
	}

	/**
	 * The first increment for a name stores 1; later ones add to it.
	 */
	public void incrementNumAnnotationsForMethod(String methodName) {
		if (methodName == null) {
			Activator.logError(Messages.SourceFile_errorNoMethodName);
			return;
		}
		if (methodMap.containsKey(methodName)) {
			int numAnnotations = methodMap.get(methodName);
			numAnnotations++;
			methodMap.put(methodName, numAnnotations);
		} else {
			methodMap.put(methodName, 1);
		}
	}

	public int getAnnotationsForFunction(String name) {
		if (name == null) {
			Activator.logError(Messages.SourceFile_errorNoMethodName);
			return 0;
		}
		if (methodMap.containsKey(name)) {
			return methodMap.get(name);
		}
		return 0;
	}

	public synchronized AnnotationInfo getAnnotationInfo(EclipseIssue pissue) {
		for (AnnotationInfo pannot : annotList) {
			if (pannot.getFlawHash() == pissue.getFlawMatch().getFlawHash() && pannot.getCweId() == pissue.getCweId())
				return pannot;
		}
		return null;
	}

	public synchronized AnnotationInfo getAnnotationInfo(long flawhash, int cweid) {
		for (AnnotationInfo pannot : annotList) {
			if (pannot.getFlawHash() == flawhash && pannot.getCweId() == cweid)
				return pannot;
		}
		return null;
	}

	public int totalAnnotations() {
		return annotList.size();
	}

	public int getAnnotationsForClass() {
		return numAnnotationsForClass;
	}

	public void incrementClassAnnotation() {
		numAnnotationsForClass++;
	}

	public void decrementClassAnnotation() {
		numAnnotationsForClass--;
	}

	/**
	 * Reads the shared project's issues under this file's name and returns the first issue that
	 * has both the flaw hash and the CWE id.
	 */
	public EclipseIssue getIssue(int cweid, long flawhash) {
		List<EclipseIssue> issuesList = Activator.getProjectInfo().getFileMessageCollection().getIssues(filename);
		if (issuesList == null || issuesList.isEmpty()) {
			return null;
		}
		for (EclipseIssue pissue : issuesList) {
			if (flawhash != pissue.getFlawMatch().getFlawHash())
				continue;
			// Check that CWE IDs are the same
			if (cweid != pissue.getCweId())
				continue;

			return pissue;
		}
		return null;
	}

	/*
	 * synchronized can lock the process. So, see if you can avoid doing that.
	 */
	public synchronized void validateAnnotations() {
		// No need to validate if we are not generating annotations
		if (!Activator.getProjectInfo().isGenerateAnnotations())
			return;

		// Skips every annotation whose flaw hash and CWE id still match a current issue of this
		// file.
		for (AnnotationInfo pannot : annotList) {
			EclipseIssue pissue = getIssue(pannot.getCweId(), pannot.getFlawHash());
			if (pissue == null) {
				// Annotation with this flaw hash does not exist anymore
				Annotations.removeSourceAnnotation(pannot, this);
			}
		}
	}

	/*
	 * synchronized can lock the process. So, see if you can avoid doing that.
	 */
	public synchronized void removeAnnotationInfo(int cweid, long flawhash) {
		// Removes every matching annotation, not only the first. iterator.remove lets the list
		// shrink during the walk without a ConcurrentModificationException. The counters use each
		// annotation's own class-level flag and name.
		Iterator<AnnotationInfo> iterator = annotList.iterator();
		while (iterator.hasNext()) {
			AnnotationInfo pannot = iterator.next();
			if (pannot.getFlawHash() == flawhash && pannot.getCweId() == cweid) {
				if (pannot.isClassLevel())
					decrementClassAnnotation();
				else
					decrementNumAnnotations(pannot.getName());
				iterator.remove();
			}
		}
	}
}
