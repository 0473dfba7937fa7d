/*
 * Tests that ignored flaws survive a round trip through the project folder. The first test writes
 * one suppressed and one unsuppressed issue. It then expects a new storage to report suppression
 * only after readIgnoredFlaws, and only for an issue with the same file and flaw hash as the
 * suppressed one. The second test expects a cut-off flaws file to leave nothing suppressed,
 * without an exception escaping.
 */
package com.torbetix.greenlight.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.greenlight.common.issues.BaseIssueMatch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IssueLocalStorageTest {

    /**
     * Issues built here differ only in file, flaw hash and suppressed flag; the CWE, comment,
     * cause hash and count are fixed.
     */
    private static BaseIssue issue(String file, long flawHash, boolean suppressed) {
        BaseIssue issue = new BaseIssue();
        issue.setFile(file);
        issue.setCweId(78);
        issue.setComment("checked by hand");
        BaseIssueMatch match = new BaseIssueMatch();
        match.setFlawHash(flawHash);
        match.setCauseHash(7);
        match.setFlawHashCount(1);
        issue.setFlawMatch(match);
        issue.setSuppressed(suppressed);
        return issue;
    }

    @Test
    void ignoredFlawsWrittenToFlawsJsonAreSuppressedWhenReadBack(@TempDir Path project) {
        BaseIssue ignored = issue("com/example/Foo.java", 3, true);
        new IssueLocalStorage<BaseIssue>().writeIgnoredFlaws(project.toString(),
                Arrays.asList(ignored, issue("com/example/Foo.java", 4, false)));
        assertTrue(Files.exists(project.resolve(IssueLocalStorage.FLAW_STORAGE_FILENAME)));

        IssueLocalStorage<BaseIssue> storage = new IssueLocalStorage<>();
        // Before reading, the new storage has nothing loaded, so the same issue is not yet
        // suppressed.
        assertFalse(storage.checkIssueIsSuppressed(issue("com/example/Foo.java", 3, false)));
        storage.readIgnoredFlaws(project.toString());
        assertTrue(storage.checkIssueIsSuppressed(issue("com/example/Foo.java", 3, false)));
        assertFalse(storage.checkIssueIsSuppressed(issue("com/example/Foo.java", 4, false)));
        assertFalse(storage.checkIssueIsSuppressed(issue("com/example/Bar.java", 3, false)));
    }

    @Test
    void truncatedFlawsJsonIsLoggedNotThrown(@TempDir Path project) throws Exception {
        Files.writeString(project.resolve(IssueLocalStorage.FLAW_STORAGE_FILENAME), "{\"IgnoredFlaws\":[");
        IssueLocalStorage<BaseIssue> storage = new IssueLocalStorage<>();
        storage.readIgnoredFlaws(project.toString());
        assertFalse(storage.checkIssueIsSuppressed(issue("com/example/Foo.java", 3, false)));
    }
}
