package com.torbetix.morpheus.issues;

import com.torbetix.greenlight.common.ScanType;
import com.torbetix.greenlight.common.issues.JsonIssueElement;
import com.torbetix.greenlight.common.issues.JsonIssueParser;

/**
 * Object that parses JSON details into internal Java object representation for Eclipse plugin
 */

public class EclipseIssueJsonParser extends JsonIssueParser<EclipseIssue> {

	public EclipseIssueJsonParser(ScanType scanType, String unit)
	{
		super(scanType, unit);
	}

	@Override
	protected EclipseIssue parseIssue(JsonIssueElement issueElement)
	{
		// The base parser builds a plain BaseIssue, and wrapping it here lets callers get
		// EclipseIssue without changing the shared parsing.
		return new EclipseIssue(super.parseIssue(issueElement));
	}

}
