/*
 * Feeds JSON scan results to JsonIssueParser and checks the BaseIssue fields it fills, including
 * hashes given as strings or numbers, a missing flaw match, and the -1 result of a failed scan.
 */
package com.torbetix.greenlight.common.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.greenlight.common.ScanType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JsonIssueParserTest {

    @Test
    void parsesFlawsAndBestPracticesWithLocationsHashesAndStackDumps() {
        JsonIssueParser<BaseIssue> parser = new JsonIssueParser<>(ScanType.FILE, "Foo.java");
        // parseIssueStream returns the number of issues read from the bundled results.json, two
        // here.
        assertEquals(2, parser.parseIssueStream(getClass().getResourceAsStream("/results.json")));

        BaseIssue flaw = parser.getParsedIssues().get(0);
        assertFalse(flaw.isGreenlight());
        assertEquals(ScanType.FILE, flaw.getScanType());
        assertEquals(78, flaw.getCweId());
        assertEquals(5, flaw.getSeverity());
        assertEquals("com/example/Foo.java", flaw.getFile());
        assertEquals(42, flaw.getLine());
        assertEquals(43, flaw.getEndLine());
        // Issue type, message and fix are expected with trailing spaces, so the parser must not
        // trim them.
        assertEquals("OS Command Injection: Improper Neutralization of Special Elements used in an OS Command  ", flaw.getIssueType());
        assertEquals("Runtime.exec runs a command built from input. ", flaw.getMessage());
        assertEquals("Validate the command. ", flaw.getFix());
        assertEquals("References: CWE 78", flaw.getReferences());
        assertEquals(3, flaw.getFlawMatch().getFlawHash());
        assertEquals(4, flaw.getFlawMatch().getCauseHash());
        assertEquals(42, flaw.getStackDumps().get(0).get(0).getLine());

        BaseIssue practice = parser.getParsedIssues().get(1);
        // The second issue is flagged Greenlight, keeps its markup in the message and has a zero
        // cause hash.
        assertTrue(practice.isGreenlight());
        assertEquals("OK: <span>A PreparedStatement is used.</span>", practice.getMessage());
        assertEquals("OK: Parameterized query", practice.getIssueType());
        assertEquals(0, practice.getFlawMatch().getCauseHash());
        // Two distinct files are recorded as having issues.
        assertEquals(2, parser.getFilesWithIssues().size());
    }

    private static BaseIssue parseOneIssue(String issue) {
        JsonIssueParser<BaseIssue> parser = new JsonIssueParser<>(ScanType.FILE, "Foo.java");
        // Wraps one issue in the smallest envelope the parser reads: results, TestResults, Issues,
        // then the Issue array.
        String json = "{\"results\":{\"TestResults\":{\"Issues\":{\"Issue\":[" + issue + "]}}}}";
        assertEquals(1, parser.parseIssueStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
        return parser.getParsedIssues().get(0);
    }

    @Test
    void issueWithoutFlawMatchGetsZeroHashes() {
        // An issue without FlawMatch still gets a flaw match object, with hash zero.
        assertEquals(0, parseOneIssue("{\"CWEId\":\"78\"}").getFlawMatch().getFlawHash());
    }

    @Test
    void hashesPastLongMaxAndHashesGivenAsNumbersAreKept() {
        BaseIssue issue = parseOneIssue("{\"FlawMatch\":{\"FlawHash\":\"18446744073709551615\",\"CauseHash\":4}}");
        // 18446744073709551615 is 2^64 - 1, past Long.MAX_VALUE; held in a long it is -1, and
        // Long.toUnsignedString reads it back unchanged.
        assertEquals("18446744073709551615", Long.toUnsignedString(issue.getFlawMatch().getFlawHash()));
        // CauseHash here is a JSON number rather than a string.
        assertEquals(4, issue.getFlawMatch().getCauseHash());
    }

    @Test
    void failedScanYieldsNoIssues() {
        JsonIssueParser<BaseIssue> parser = new JsonIssueParser<>(ScanType.FILE, "Foo.java");
        String failure = "{\"scan_status\":\"failure\"}";
        // A scan_status of failure makes parseIssueStream return -1 and leaves the issue list
        // empty.
        assertEquals(-1, parser.parseIssueStream(new ByteArrayInputStream(failure.getBytes(StandardCharsets.UTF_8))));
        assertTrue(parser.getParsedIssues().isEmpty());
    }
}
