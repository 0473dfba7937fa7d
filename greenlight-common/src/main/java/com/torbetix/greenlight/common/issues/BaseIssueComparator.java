package com.torbetix.greenlight.common.issues;

/**
 * Compares issues in a standard way for sorting.
 * We first compare on severity (descending), then on CWE id,
 * then on line number.
 * 
 */
public class BaseIssueComparator {
	/**
	 * Same instance short-circuits to 0; otherwise higher severity sorts first, then lower CWE id,
	 * then lower line.
	 */
	public int compare(BaseIssue issue1, BaseIssue issue2){
		
		
		if(issue1 == issue2){
			return 0;
		}
		//Sorting by severity descending
		int rc = Integer.compare(issue2.getSeverity(), issue1.getSeverity());
		if(rc != 0){
			return rc;
		}
		else{
			//then by CWE id ascending
			rc = Integer.compare(issue1.getCweId(), issue2.getCweId());
			
			if(rc!=0)  {
				return rc;
			}
			else {
				return Integer.compare(issue1.getLine(), issue2.getLine());
			}
			
		}
	}
}
