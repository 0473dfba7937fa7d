package com.torbetix.greenlight.common.issues;

import com.torbetix.greenlight.common.models.CWE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * This class is responsible for managing which issues are selected to display
 * 
 */
@Getter
public class BaseIssueFilter implements Serializable {
	
	private static final long serialVersionUID = -710418257569712889L;
	
	private List<CWE> ignoredCwes;
	private List<CWE> selectedCwes;
	private List<Integer> ignoredSeverities;
	private List<Integer> selectedSeverities;
	
	/**
	 * The selected lists must exist before reset, which clears and refills selectedSeverities.
	 */
	public BaseIssueFilter() {
		selectedCwes = new ArrayList<>();
		selectedSeverities = new ArrayList<>();
		
		reset();
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param filter the filter to copy
	 */
	public BaseIssueFilter(BaseIssueFilter filter) {
		this.ignoredCwes = new ArrayList<>(filter.getIgnoredCwes());
		this.selectedCwes = new ArrayList<>(filter.getSelectedCwes());
		
		this.ignoredSeverities = new ArrayList<>(filter.getIgnoredSeverities());
		this.selectedSeverities = new ArrayList<>(filter.getSelectedSeverities());
	}
	
	/**
	 * Determines if the given issue matches the current filter criteria
	 * 
	 * @param flaw the issue to check
	 * @return true if the issue is not suppressed and neither its CWE nor its severity is ignored
	 */
	public boolean matches(BaseIssue flaw) {
		// Suppressed issues are hidden whatever the CWE or severity settings.
		if (flaw.isSuppressed()) {
			return false;
		}
		
		// The lookup relies on CWE equality over the id and issue type built here.
		if (ignoredCwes.contains(new CWE(flaw.getCweId(), flaw.getIssueType()))) {
			return false;
		}
		if (ignoredSeverities.contains(flaw.getSeverity())) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Show all issues
	 */
	public void reset() {
		// Ignored lists are replaced with new ones, while selectedSeverities is refilled in place
		// with all six levels 0 to 5.
		ignoredCwes = new ArrayList<>();
		ignoredSeverities = new ArrayList<>();
		
		selectedSeverities.clear();
		selectedSeverities.addAll(Arrays.asList(0,1,2,3,4,5));
	}
	
	public void ignoreSeverity(Integer severity) {
		ignoredSeverities.add(severity);
		// Integer argument, so remove drops the matching value rather than the element at that
		// index.
		selectedSeverities.remove(severity);
	}
	
	/**
	 * The given list is stored without copying. Every level not in it is added to the ignored
	 * list; levels already ignored stay there once more, since nothing is cleared first.
	 */
	public void setSelectedSeverities(List<Integer> selectedSeverities) {
		this.selectedSeverities = selectedSeverities;
		
		ignoredSeverities.addAll(Arrays.asList(0,1,2,3,4,5));
		ignoredSeverities.removeAll(selectedSeverities);
	}
	
	public void ignoreCweid(CWE cwe) {
		if (!ignoredCwes.contains(cwe)) {
			ignoredCwes.add(cwe);
		}
		
		// Iterates over a copy so entries can be removed from selectedCwes during the loop.
		List<CWE> tempSelected = new ArrayList<>(selectedCwes);
		for (CWE cweTemp: tempSelected) {
			if (cweTemp.equals(cwe)) {
				selectedCwes.remove(cweTemp);
			}
		}
	}
	
	/**
	 * Mirror of ignoreCweid: adds to selected once and removes every equal entry from ignored.
	 */
	public void unignoreCweid(CWE cwe) {
		if (!selectedCwes.contains(cwe)) {
			selectedCwes.add(cwe);
		}
		
		List<CWE> tempIgnored = new ArrayList<>(ignoredCwes);
		for (CWE cweTemp: tempIgnored) {
			if (cweTemp.equals(cwe)) {
				ignoredCwes.remove(cweTemp);
			}
		}
	}
	
	/**
	 * Copies the argument, unlike setSelectedSeverities.
	 */
	public void setSelectedCwes(List<CWE> shownCwes) {
		this.selectedCwes = new ArrayList<>(shownCwes);
	}
	
	public void setIgnoredCwes(List<CWE> ignoredCwes) {
		this.ignoredCwes = new ArrayList<>(ignoredCwes);
	}
}
