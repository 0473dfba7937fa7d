/*
 * Holds one flaw or warning found by a scan, extending FileInfo with the issue's type, severity,
 * CWE id, fix text and suppression state. Severity is an int from 0 to 5 that the two switch
 * methods turn into display names. Lombok generates accessors, toString, equals and hashCode;
 * equality includes the FileInfo fields but skips the suppression flag, match data and stack
 * dumps.
 */
package com.torbetix.greenlight.common.issues;

import com.torbetix.greenlight.common.ScanType;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.greenlight.common.models.StackDump;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A generic object representation for flaws and warnings
 * 
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BaseIssue extends FileInfo implements Serializable {
	
	private static final long serialVersionUID = -3588553833913660432L;
	
	public static final String UNKNOWN = "UNKNOWN";

	private ScanType scanType;
	private String unit;
	private boolean isGreenlight;
	private String issueTitle;
	private String issueTypeId;
	private String issueType;
	private int severity;
	private String message;
	private String fix;
	private String references;
	private int cweId;
	private String vcId;
	private String comment = "";
	@EqualsAndHashCode.Exclude
	private boolean isSuppressed = false;
	
	@EqualsAndHashCode.Exclude
	private BaseIssueMatch flawMatch;
	
	@EqualsAndHashCode.Exclude
	private List<StackDump> stackDumps = new ArrayList<StackDump>();
	
	public static String severityToCapsuleName(int severity){
		switch(severity){
		case 0:
			return "Informational";
		case 1:
			return "Very Low";
		case 2:
			return "Low";
		case 3:
			return "Medium";
		case 4:
			return "High";
		case 5:
			return "Very High";
		// Out-of-range values such as -1 or 6 fall back to Very Low rather than failing, and
		// getSeverityName does the same.
		default:
			return "Very Low";
		}
	}
	
	public String getSeverityName(){
		switch(severity){
		case 0:
			return "Informational Issue";
		case 1:
			return "Very Low Severity Flaw";
		case 2:
			return "Low Severity Flaw";
		case 3:
			return "Medium Severity Flaw";
		case 4:
			return "High Severity Flaw";
		case 5:
			return "Very High Severity Flaw";
		default:
			return "Very Low Severity Flaw";
		}
	}
	
	public String getSeverityCapsuleName(){
		return severityToCapsuleName(this.severity);
	}
	
	public List<StackDump> getStackDumps() {
		return stackDumps;
	}
	
	public void addStackDump(final StackDump stackDump) {
		// Null dumps are dropped here, so this method never puts null into the list.
		if(stackDump!=null) stackDumps.add(stackDump);
	}
	
	public boolean isClassLevel(){
		
		// Needs non-null function name and scope; an issue counts as class-level only when both
		// equal UNKNOWN.
		if((this.getFunctionName().equals(UNKNOWN)) && (this.getScope().equals(UNKNOWN))){
			return true;
		}
		return false;
	}
}
