/*
 * Orders Eclipse issues by the base issue ordering, then by each resource's portable workspace
 * path, then by line number.
 */
package com.torbetix.morpheus.issues;

import com.torbetix.greenlight.common.issues.BaseIssueComparator;

import java.util.Comparator;

public class EclipseIssueComparator extends BaseIssueComparator implements Comparator<EclipseIssue> {

	@Override
	public int compare(EclipseIssue issue1, EclipseIssue issue2) {

		int rc = super.compare(issue1, issue2);

		if (rc != 0) return rc;

		// Paths compare as plain strings, so "/p/B.java" sorts before "/p/a.java".
		rc = issue1.getResource().getFullPath().toPortableString().compareTo(issue2.getResource().getFullPath().toPortableString());

		if (rc != 0) return rc;

		rc = Integer.compare(issue1.getLine(), issue2.getLine());

		return rc;

	}
}
