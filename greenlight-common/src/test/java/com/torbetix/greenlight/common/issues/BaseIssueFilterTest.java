/*
 * Exercises how BaseIssueFilter decides which issues match, by ignored CWE, by selected severity
 * and by suppression, and how a copy and a reset behave.
 */
package com.torbetix.greenlight.common.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.greenlight.common.models.CWE;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BaseIssueFilterTest {

    private static BaseIssue issue(int cweId, String type, int severity) {
        BaseIssue issue = new BaseIssue();
        issue.setCweId(cweId);
        issue.setIssueType(type);
        issue.setSeverity(severity);
        return issue;
    }

    @Test
    void hidesIgnoredCwesAndShowsThemAgainWhenUnignored() {
        BaseIssueFilter filter = new BaseIssueFilter();
        BaseIssue sql = issue(89, "SQL Injection", 5);
        // Unignoring a CWE that was never ignored leaves the issue matching.
        filter.unignoreCweid(new CWE(89, "SQL Injection"));
        assertTrue(filter.matches(sql));

        filter.ignoreCweid(new CWE(89, "SQL Injection"));
        assertFalse(filter.matches(sql));
        // Ignoring the CWE also takes it out of the selected set.
        assertTrue(filter.getSelectedCwes().isEmpty());
        // Same id with another description is another CWE entry.
        assertTrue(filter.matches(issue(89, "Other", 5)));

        filter.unignoreCweid(new CWE(89, "SQL Injection"));
        assertTrue(filter.matches(sql));
        assertTrue(filter.getIgnoredCwes().isEmpty());
    }

    @Test
    void hidesUnselectedSeveritiesAndSuppressedIssuesUntilReset() {
        BaseIssueFilter filter = new BaseIssueFilter();
        // Selecting severities 4 and 5 makes the filter report 0 to 3 as ignored and reject a
        // severity-3 issue.
        filter.setSelectedSeverities(new ArrayList<>(Arrays.asList(4, 5)));
        assertTrue(filter.matches(issue(1, "a", 5)));
        assertFalse(filter.matches(issue(1, "a", 3)));
        assertEquals(Arrays.asList(0, 1, 2, 3), filter.getIgnoredSeverities());

        // The copy keeps the severity selection after the original is reset, so the two do not
        // share that state.
        BaseIssueFilter copy = new BaseIssueFilter(filter);
        filter.reset();
        assertTrue(filter.matches(issue(1, "a", 3)));
        assertFalse(copy.matches(issue(1, "a", 3)));

        BaseIssue suppressed = issue(1, "a", 5);
        suppressed.setSuppressed(true);
        // Suppression hides an issue even with a reset filter and severity 5.
        assertFalse(filter.matches(suppressed));
    }
}
