/*
 * Reads a JSON scan report and turns each object in its Issues and GLIssues arrays into an issue,
 * keeping the issues in a list and the path-free names of their files in a set. parseIssueStream
 * is the entry point: it checks scan_status, finds the TestResults object, and hands each array to
 * parseIssueArray. For each entry, parseIssueArray calls parseIssue, which fills base fields, file
 * info, the flaw match and stack dumps, and then cleanupIssue, which rewrites the type and splits
 * the message. The list and set are never cleared, so repeated parseIssueStream calls on one
 * instance accumulate into them, and visitIssues and the getters read the result.
 */
package com.torbetix.greenlight.common.issues;

import com.torbetix.greenlight.common.ScanType;
import com.torbetix.greenlight.common.models.FileInfo;
import com.torbetix.greenlight.common.models.StackDump;
import com.torbetix.greenlight.common.models.StackFrame;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class JsonIssueParser<IssueT extends BaseIssue> {
    
    /**
     * Filled in report order, Issues entries before GLIssues entries; the getter hands out this
     * live list.
     */
    private final List<IssueT> parsedIssues = new ArrayList<>();

    /**
     * Duplicates collapse, so two issues in one file add a single name; an issue with no Files or
     * SourceFile node contributes "Unknown".
     */
    private final Set<String> filesWithIssues = new HashSet<>();

    private ScanType scanType;

    private String unit;

    public JsonIssueParser(ScanType scanType, String unit) {
        super();
        this.scanType = scanType;
        this.unit = unit;
    }

    private static final String SCAN_STATUS_KEY = "scan_status";

    /**
     * True only when the key exists, is not JSON null and equals FAILURE ignoring case, e.g.
     * "failure"; getString throws if the value is a non-string such as a number.
     */
    private boolean isScanStatusFailure(JsonObject root) {

        return root.containsKey(SCAN_STATUS_KEY) && !root.isNull(SCAN_STATUS_KEY) && root.getString(SCAN_STATUS_KEY).equalsIgnoreCase("FAILURE");
    }

    public List<IssueT> getParsedIssues() {
        return parsedIssues;
    }

    public Set<String> getFilesWithIssues() {
        return filesWithIssues;
    }

    /**
     * Returns null only for a null node; missing text fields become "" and a missing FrameId
     * becomes -1. File fields are read with the Source prefix (SourceFile, SourceLine, ...) and a
     * missing line defaults to the frame's current value plus one.
     */
    StackFrame parseStackFrame(JsonIssueElement frame) {
        StackFrame stackFrame = null;
        
        if (frame != null) {
            stackFrame = new StackFrame();
            stackFrame.setComment(frame.getValue("Comment"));
            stackFrame.setFrameId(frame.getIntValue("FrameId", -1));
            stackFrame.setStatementText(frame.getValue("StatementText"));
            stackFrame.setVarNames(frame.getValue("VarNames"));
            parseFileInfo(stackFrame, frame, true, true);
        }

        return stackFrame;
    }

    /**
     * The StackDump is created lazily on the first frame, so a node with no Frame entries yields
     * null rather than an empty dump.
     */
    StackDump parseStackDump(JsonIssueElement stackDumpNode) {
        StackDump stackDump = null;
        
        if (stackDumpNode != null) {
            for (JsonIssueElement frameNode : stackDumpNode.getElementsByName("Frame")) {
                StackFrame stackFrame = parseStackFrame(frameNode);
                if (stackFrame != null) {
                    if (stackDump == null) {
                        stackDump = new StackDump();
                    }
                    stackDump.addStackFrame(stackFrame);
                }
            }
        }
        
        return stackDump;
    }

    /**
     * Adds one entry per StackDump node in order; an empty node passes null to addStackDump.
     */
    void parseStackDumps(IssueT issue, JsonIssueElement stackDumps) {
        
        if (stackDumps != null) {
            for (JsonIssueElement stackDumpNode : stackDumps.getElementsByName("StackDump")) {
                issue.addStackDump(parseStackDump(stackDumpNode));
            }
        }
    }
    
    void parseFileInfo(FileInfo fileInfo, JsonIssueElement fileNode, boolean bPrefixSource, boolean bAdjustLine) {
        String prefix = bPrefixSource ? "Source" : "";
        int lineAdj = bAdjustLine ? 1 : 0;
        
        if (fileNode != null) {
            fileInfo.setFile(fileNode.getValue(prefix+"File"));

            fileInfo.setLine(fileNode.getIntValue(prefix+"Line", fileInfo.getLine() + lineAdj));
            fileInfo.setEndLine(fileNode.getIntValue(prefix+"EndLine", fileInfo.getLine() + lineAdj));
            fileInfo.setRelativeLocation(fileNode.getIntValue(prefix+"RelativeLocation", fileInfo.getRelativeLocation() + lineAdj));
            fileInfo.setFunctionLine(fileNode.getIntValue(prefix+"FunctionLine", fileInfo.getFunctionLine() + lineAdj));
            // A missing or non-numeric FileId becomes -1, independent of the earlier value.
            fileInfo.setFileId(fileNode.getIntValue(prefix+"FileId", -1));
            fileInfo.setFunctionName(fileNode.getValue("FunctionName"));
            fileInfo.setQualifiedFunctionName(fileNode.getValue("QualifiedFunctionName"));
            fileInfo.setFunctionPrototype(fileNode.getValue("FunctionPrototype"));
            fileInfo.setScope(fileNode.getValue("Scope"));
        }
    }
    
    /**
     * Builds a plain BaseIssue and casts it to IssueT; the cast is unchecked. Missing Severity
     * gives 0 and missing CWEId gives -1.
     */
    protected IssueT parseIssue(JsonIssueElement issueElement) {
        IssueT issue = (IssueT)new BaseIssue();
        
        // Base information
        issue.setScanType(scanType);
        issue.setUnit(unit);
        issue.setIssueTitle(issueElement.getValue("Title"));
        issue.setIssueTypeId(issueElement.getValue("IssueTypeId"));
        issue.setIssueType(issueElement.getValue("IssueType"));
        issue.setSeverity(issueElement.getIntValue("Severity", 0));
        issue.setMessage(issueElement.getValue("DisplayText"));
        issue.setCweId(issueElement.getIntValue("CWEId", -1));
        issue.setVcId(issueElement.getValue("VCId"));
        // This placeholder survives only when Files or SourceFile is absent; a SourceFile node
        // without a File field replaces it with "".
        issue.setFile("Unknown");

        // Parse source file info
        JsonIssueElement files = issueElement.getElement("Files");
        if (files != null) {
            // The issue's own location uses unprefixed names (File, Line) and no line adjustment.
            parseFileInfo(issue, files.getElement("SourceFile"), false, false);
        }
        
        parseFlawMatch(issue, issueElement.getElement("FlawMatch"));
        parseStackDumps(issue, issueElement.getElement("StackDumps"));
        
        return issue;
    }
    
    void parseFlawMatch(IssueT issue, JsonIssueElement flawMatchElement) {
        // Attached before any field is read, so every parsed issue has a non-null flaw match.
        BaseIssueMatch flawMatch = new BaseIssueMatch();
        issue.setFlawMatch(flawMatch);

        // A missing FlawMatch node leaves every hash and count at 0, as do missing fields.
        if (flawMatchElement == null) {
            return;
        }
        flawMatch.setProcedureHash(flawMatchElement.getUnsignedValue("ProcedureHash", 0));
        flawMatch.setPrototypeHash(flawMatchElement.getUnsignedValue("PrototypeHash", 0));
        flawMatch.setFlawHash(flawMatchElement.getUnsignedValue("FlawHash", 0));
        flawMatch.setFlawHashCount(flawMatchElement.getIntValue("FlawHashCount", 0));
        flawMatch.setFlawHashOrdinal(flawMatchElement.getIntValue("FlawHashOrdinal", 0));
        flawMatch.setCauseHash(flawMatchElement.getUnsignedValue("CauseHash", 0));
        flawMatch.setCauseHashCount(flawMatchElement.getIntValue("CauseHashCount", 0));
        flawMatch.setCauseHashOrdinal(flawMatchElement.getIntValue("CauseHashOrdinal",0));
    }

    /**
     * Only the first '(' and first ')' are used, and only when '(' is past index 0. For example,
     * "Injection ('SQL') found" gives "SQL: Injection   found" with three spaces, because preParen
     * keeps its trailing space and postParens keeps its leading space.
     */
    String moveTypeParens(String issueType) {
        int oindex = issueType.indexOf('(');
        int cindex;
        if (oindex > 0 &&
            (cindex = issueType.indexOf(')')) > oindex) {
            String preParen = issueType.substring(0, oindex);
            String postParens = issueType.substring(cindex + 1);
            String inParens = issueType.substring(oindex + 1, cindex);
            
            if (inParens.startsWith("'") && inParens.endsWith("'")) {
                inParens = inParens.substring(1, inParens.length() - 1);
            }
            
            issueType = inParens + ": " + preParen + " " + postParens;
        }
        
        return issueType;
    }

    String stripNewInits(String message) {
        
        // The dotted form is removed first, so "Foo.!operator_javanewinit()" becomes "Foo()",
        // while a bare "!operator_javanewinit()" becomes "the constructor".
        return message.replace(".!operator_javanewinit","").replace("!operator_javanewinit()", "the constructor");
        
    }

    IssueT cleanupIssue(IssueT issue) {
        /*
         * Handle some cleanup
         * 1) Move Type extra text in parens
         */
        issue.setIssueType(moveTypeParens(issue.getIssueType()));
        issue.setMessage(stripNewInits(issue.getMessage()));
        
        // For example, "<span>Bad input</span><span>Validate it</span>" gives message "Bad input"
        // and fix "Validate it". With fewer than two spans, the message stays as is and fix and
        // references stay "", and spans after the third are ignored.
        String[] spans = extractSpans(issue.getMessage());
        issue.setFix("");
        issue.setReferences("");
        if (spans.length >= 2) {
        	issue.setMessage(spans[0]);
        	issue.setFix(spans[1]);
            if (spans.length >= 3) {
                issue.setReferences(spans[2]);
            }
        }
        
        // Runs after splitting so that "OK: " prefixes only the message part; it depends on the
        // flag that parseIssueArray sets before calling this.
        if (issue.isGreenlight()) {
        	issue.setMessage("OK: " + issue.getMessage());
        	issue.setIssueType("OK: " + issue.getIssueType());
        }

        return issue;
    }

    /**
     * A null base, as for a report without GLIssues, adds nothing.
     */
    void parseIssueArray(JsonIssueElement base, boolean isGreenlight) {
        
        if (base != null) {
            for (JsonIssueElement issueElement : base.getElementsByName("Issue")) {
                IssueT issue = parseIssue(issueElement);
                
                // Must precede cleanupIssue, which reads isGreenlight to add the OK prefix.
                issue.setGreenlight(isGreenlight);
                cleanupIssue(issue);
                parsedIssues.add(issue);
                filesWithIssues.add(FileInfo.getFilenameWithoutPath(issue.getFile()));
            }
        }
    }
    
    /**
     * Returns -1 on a reported failure, otherwise parsedIssues.size(), which includes issues from
     * earlier calls on this instance. The root must hold a results object containing TestResults.
     */
    public int parseIssueStream(InputStream stream) {
        int parsedIssueCount = 0;
        
        JsonReader reader = Json.createReader(stream);
        JsonObject root = reader.readObject();
        
        if (!isScanStatusFailure(root)) {
            JsonIssueElement testResultsElement = new JsonIssueElement(root.getJsonObject("results").getJsonObject("TestResults"));
            // Accepts both results.TestResults.TestResults and a single TestResults level.
            JsonIssueElement testResults = testResultsElement.getElement("TestResults");
            if (testResults == null) {
                // We seem to have multiple formats
                testResults = testResultsElement;
            }
            
            parseIssueArray(testResults.getElement("Issues"), false);
            parseIssueArray(testResults.getElement("GLIssues"), true);
            
            parsedIssueCount = parsedIssues.size();
        } else {
            parsedIssueCount = -1;
        }
        return parsedIssueCount;
    }

    public interface OnIssueHandler<IssueType extends BaseIssue> {
        void visitIssue(IssueType issue);
    }

    /**
     * A null handler is a no-op; issues are visited in parse order.
     */
    public void visitIssues(OnIssueHandler<IssueT> handler) {
        
        if (handler != null) {
            for (IssueT issue : parsedIssues) {
                handler.visitIssue(issue);
            }
        }
    }
    
    /**
     * Given a string with spans <span> and </span>, assuming there are spans, separates the
     * string into different substrings.  If there are no spans, returns the original as an
     * array of one element.
     */
    protected static String[] extractSpans(String input) {
        List<String> results = new ArrayList<String>();
        // Closing tags are removed and the text is split on opening tags, dropping empty pieces:
        // "<span>a</span><span>b</span>" gives "", "a", "b" and then ["a","b"]. Text before the
        // first tag counts as a span, and an empty input yields an empty array.
        for (String token : input.replace("</span>", "").split("<span>")) {
            if (!token.isEmpty()) {
                results.add(token);
            }
        }
        return results.toArray(new String[results.size()]);
    }
    
}
