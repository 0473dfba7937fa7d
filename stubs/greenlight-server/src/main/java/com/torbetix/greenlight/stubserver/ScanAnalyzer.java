/*
 * Stand-in for the Greenlight API server: the analysis behind an upload. Java and JSP uploads (jars of .class
 * files) are read with ASM and calls to a small table of risky APIs are reported; JavaScript uploads (zips of
 * source files) are checked line by line. Only files named in the request's FILES-TO-SCAN header count. The
 * result is the results JSON the client's JsonIssueParser reads, every value a JSON string.
 */
package com.torbetix.greenlight.stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class ScanAnalyzer {

    /** The CWEs this server reports, with the text of their guidance pages. */
    record Cwe(int id, String name, String description) {
    }

    static final Map<Integer, Cwe> CWES = Map.of(
            78, new Cwe(78, "Improper Neutralization of Special Elements used in an OS Command ('OS Command Injection')",
                    "The software builds an operating system command from input that an attacker can influence, so the"
                            + " attacker may change the command or run commands of their own."),
            89, new Cwe(89, "Improper Neutralization of Special Elements used in an SQL Command ('SQL Injection')",
                    "The software builds an SQL statement from input that an attacker can influence, so the attacker"
                            + " may read or change data the statement was never meant to reach."),
            327, new Cwe(327, "Use of a Broken or Risky Cryptographic Algorithm",
                    "The software uses a cryptographic algorithm that is weak or broken, so the data it protects may"
                            + " be forged or disclosed."),
            330, new Cwe(330, "Use of Insufficiently Random Values",
                    "The software uses values that are not random enough where unpredictability matters, so an"
                            + " attacker may guess tokens, keys or identifiers."),
            209, new Cwe(209, "Generation of Error Message Containing Sensitive Information",
                    "The software writes error details such as stack traces where users or logs can see them,"
                            + " revealing how the software is built."),
            95, new Cwe(95, "Improper Neutralization of Directives in Dynamically Evaluated Code ('Eval Injection')",
                    "The software evaluates text as code, so input that reaches it can run as script."),
            80, new Cwe(80, "Improper Neutralization of Script-Related HTML Tags in a Web Page (Basic XSS)",
                    "The software writes text into a web page as markup, so script in that text runs in the"
                            + " browser of whoever views the page."));

    /**
     * One rule: a method call for Java (owners, empty for any owner; a name or name prefix; a descriptor prefix)
     * or a line pattern for JavaScript.
     */
    record Rule(String title, String issueTypeId, String vcId, int cweId, int severity, boolean bestPractice,
            Set<String> owners, String name, boolean namePrefix, String descPrefix, Pattern linePattern,
            String message, String fix) {

        boolean matchesCall(String owner, String methodName, String desc) {
            return (owners.isEmpty() || owners.contains(owner))
                    && (namePrefix ? methodName.startsWith(name) : methodName.equals(name))
                    && desc.startsWith(descPrefix);
        }
    }

    private static final Set<String> STATEMENTS = Set.of("java/sql/Statement", "java/sql/PreparedStatement",
            "java/sql/CallableStatement");

    static final List<Rule> JAVA_RULES = List.of(
            new Rule("exec", "taint", "1001", 78, 5, false, Set.of("java/lang/Runtime"), "exec", false, "", null,
                    "The call to %s in %s runs an operating system command. If any part of the command comes from"
                            + " outside input, an attacker can run commands of their own.",
                    "Avoid running commands built from input. If a command is needed, pass a fixed program and"
                            + " validate each argument against an allow list."),
            new Rule("execute", "taint", "1002", 89, 5, false, STATEMENTS, "execute", true, "(Ljava/lang/String;",
                    null,
                    "The call to %s in %s runs an SQL statement given as text. If the text is built from outside"
                            + " input, an attacker can change the statement.",
                    "Use java.sql.PreparedStatement with bind parameters instead of concatenating values into SQL."),
            new Rule("getInstance", "crypto", "1003", 327, 3, false, Set.of("java/security/MessageDigest"),
                    "getInstance", false, "", null,
                    "The call to %s in %s chooses a message digest algorithm. Weak algorithms such as MD5 or SHA-1"
                            + " must not protect passwords or signatures.",
                    "Use SHA-256 or stronger, and a dedicated password hashing scheme for passwords."),
            new Rule("Random", "randomness", "1004", 330, 3, false, Set.of("java/util/Random"), "<init>", false, "",
                    null,
                    "The call to %s in %s creates a java.util.Random, whose values are predictable.",
                    "Use java.security.SecureRandom wherever the values must not be guessed."),
            new Rule("printStackTrace", "info_leak", "1005", 209, 2, false, Set.of(), "printStackTrace", false, "()V",
                    null,
                    "The call to %s in %s prints a stack trace, which may reveal internal details to users or logs.",
                    "Log errors through a logger at a suitable level and show users a generic message."),
            new Rule("prepareStatement", "best_practice", "2001", 89, 0, true, Set.of("java/sql/Connection"),
                    "prepareStatement", false, "", null,
                    "The call to %s in %s prepares an SQL statement, so values can be bound as parameters instead"
                            + " of being concatenated into the SQL text.",
                    "Keep binding every value through the setXxx methods of the PreparedStatement."),
            new Rule("SecureRandom", "best_practice", "2002", 330, 0, true, Set.of("java/security/SecureRandom"),
                    "<init>", false, "", null,
                    "The call to %s in %s creates a java.security.SecureRandom, a source of unpredictable values.",
                    "Keep using SecureRandom for tokens, keys and identifiers."));

    static final List<Rule> JS_RULES = List.of(
            new Rule("eval", "taint", "3001", 95, 4, false, Set.of(), "", false, "",
                    Pattern.compile("(?<![\\w$.])eval\\s*\\("),
                    "The code at %2$s evaluates text as script. Text that reaches eval can run as code.",
                    "Do not evaluate text; parse data with JSON.parse and call functions directly."),
            new Rule("innerHTML", "taint", "3002", 80, 3, false, Set.of(), "", false, "",
                    Pattern.compile("\\.innerHTML\\s*\\+?=(?!=)"),
                    "The code at %2$s assigns markup to innerHTML. Script in that text runs in the page.",
                    "Assign text with textContent, or sanitize the markup before it is inserted."),
            new Rule("document.write", "taint", "3003", 80, 3, false, Set.of(), "", false, "",
                    Pattern.compile("document\\.write(ln)?\\s*\\("),
                    "The code at %2$s writes markup into the document. Script in that text runs in the page.",
                    "Build elements with the DOM API and set their text with textContent."));

    /** A reported call site. */
    record Finding(Rule rule, String file, int line, String functionName, String qualifiedFunctionName,
            String prototype, String scope, String statement) {
    }

    /** The FILES-TO-SCAN list: project-relative paths with "/" separators and no leading "/". */
    static final class FilesToScan {
        private static final String TRUNCATED = "ADDITIONAL_FILES_TRUNCATED";
        private final List<String> paths = new ArrayList<>();
        private final boolean truncated;

        FilesToScan(String header) {
            String text = header == null ? "" : header.trim();
            truncated = text.endsWith(TRUNCATED);
            if (truncated) {
                text = text.substring(0, text.length() - TRUNCATED.length());
            }
            for (String path : text.split(",")) {
                String normalized = normalize(path.trim());
                if (!normalized.isEmpty()) {
                    paths.add(normalized);
                }
            }
        }

        /**
         * The listed path that the candidate names: the same path or one ending in "/" + candidate. When the
         * client cut the list short, an unlisted candidate is taken as it is; otherwise null.
         */
        String resolve(String candidate) {
            String normalized = normalize(candidate);
            for (String path : paths) {
                if (path.equals(normalized) || path.endsWith("/" + normalized)) {
                    return path;
                }
            }
            return truncated ? normalized : null;
        }

        private static String normalize(String path) {
            String normalized = path.replace('\\', '/');
            while (normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }
            return normalized;
        }
    }

    private ScanAnalyzer() {
    }

    /** The results JSON for an upload; "FAILURE" when the upload is no readable zip. */
    static String analyze(boolean javascript, byte[] upload, String filesToScanHeader) {
        FilesToScan files = new FilesToScan(filesToScanHeader);
        List<Finding> findings;
        try {
            findings = javascript ? analyzeJavaScript(upload, files) : analyzeJava(upload, files);
        } catch (IOException e) {
            return Json.createObjectBuilder().add("scan_status", "FAILURE")
                    .add("message", "The upload could not be read: " + e.getMessage()).build().toString();
        }
        return toJson(findings).toString();
    }

    private static List<Finding> analyzeJava(byte[] upload, FilesToScan files) throws IOException {
        List<Finding> findings = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                    continue;
                }
                byte[] bytes = zip.readAllBytes();
                try {
                    new ClassReader(bytes).accept(new ClassScanner(files, findings), 0);
                } catch (RuntimeException e) {
                    // Not a class file this ASM version reads: skipped.
                }
            }
        }
        return findings;
    }

    /** Collects the rule matches of one class. */
    private static final class ClassScanner extends ClassVisitor {
        private final FilesToScan files;
        private final List<Finding> findings;
        private String className;
        private String sourceFile;
        private Map<Integer, String[]> smap;

        ClassScanner(FilesToScan files, List<Finding> findings) {
            super(Opcodes.ASM9);
            this.files = files;
            this.findings = findings;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName,
                String[] interfaces) {
            className = name;
        }

        @Override
        public void visitSource(String source, String debug) {
            sourceFile = source;
            smap = debug != null ? parseSmap(debug) : null;
        }

        @Override
        public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature,
                String[] exceptions) {
            return new MethodVisitor(Opcodes.ASM9) {
                private int line = 1;

                @Override
                public void visitLineNumber(int lineNumber, Label start) {
                    line = lineNumber;
                }

                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
                    for (Rule rule : JAVA_RULES) {
                        if (rule.matchesCall(owner, name, desc)) {
                            report(rule, methodName, descriptor, line, owner, name, desc);
                        }
                    }
                }
            };
        }

        private void report(Rule rule, String methodName, String methodDesc, int line, String owner, String calledName,
                String calledDesc) {
            String packagePath = className.lastIndexOf('/') >= 0 ? className.substring(0, className.lastIndexOf('/') + 1)
                    : "";
            String simpleName = className.substring(className.lastIndexOf('/') + 1);
            String file;
            int sourceLine = line;
            String[] mapped = smap != null ? smap.get(line) : null;
            if (mapped != null) {
                // A JSP page: the SMAP names the page and its line; the client resolves the listed project path.
                file = files.resolve(mapped[0]);
                sourceLine = Integer.parseInt(mapped[1]);
            } else {
                String source = sourceFile != null ? sourceFile : simpleName.split("\\$")[0] + ".java";
                file = files.resolve(packagePath + source) != null ? packagePath + source : null;
            }
            if (file == null) {
                return;
            }
            String scope = Type.getObjectType(className).getClassName();
            String functionName = switch (methodName) {
                case "<init>" -> simpleName.substring(simpleName.lastIndexOf('$') + 1);
                case "<clinit>" -> "static_initializer";
                default -> methodName;
            };
            String arguments = Arrays.stream(Type.getArgumentTypes(methodDesc)).map(Type::getClassName)
                    .collect(Collectors.joining(", "));
            String prototype = ("<init>".equals(methodName) ? "" : Type.getReturnType(methodDesc).getClassName() + " ")
                    + functionName + "(" + arguments + ")";
            String calledArguments = Arrays.stream(Type.getArgumentTypes(calledDesc)).map(Type::getClassName)
                    .collect(Collectors.joining(", "));
            String ownerName = Type.getObjectType(owner).getClassName();
            String called = "<init>".equals(calledName) ? "new " + ownerName + "(" + calledArguments + ")"
                    : ownerName + "." + calledName + "(" + calledArguments + ")";
            findings.add(new Finding(rule, file, sourceLine, functionName, scope + "." + functionName, prototype, scope,
                    called));
        }
    }

    /**
     * The line map of a JSR-45 SMAP (as in JSP classes): output (class) line to {input file path, input line}.
     */
    static Map<Integer, String[]> parseSmap(String smap) {
        Map<Integer, String> fileNames = new HashMap<>();
        Map<Integer, String[]> lines = new HashMap<>();
        String section = "";
        String[] rows = smap.split("\r?\n");
        int fileId = 0;
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i].trim();
            if (row.startsWith("*")) {
                section = row.length() > 1 ? row.substring(1, 2) : "";
                continue;
            }
            try {
                if ("F".equals(section)) {
                    boolean withPath = row.startsWith("+");
                    String[] parts = (withPath ? row.substring(1).trim() : row).split("\\s+", 2);
                    String name = parts.length > 1 ? parts[1] : "";
                    if (withPath && i + 1 < rows.length) {
                        name = rows[++i].trim();
                    }
                    fileNames.put(Integer.parseInt(parts[0]), name);
                } else if ("L".equals(section)) {
                    // InputStartLine[#FileId][,RepeatCount]:OutputStartLine[,OutputLineIncrement]
                    String[] sides = row.split(":");
                    String input = sides[0];
                    int repeat = 1;
                    if (input.contains(",")) {
                        repeat = Integer.parseInt(input.substring(input.indexOf(',') + 1));
                        input = input.substring(0, input.indexOf(','));
                    }
                    if (input.contains("#")) {
                        fileId = Integer.parseInt(input.substring(input.indexOf('#') + 1));
                        input = input.substring(0, input.indexOf('#'));
                    }
                    int inputStart = Integer.parseInt(input);
                    String[] output = sides[1].split(",");
                    int outputStart = Integer.parseInt(output[0]);
                    int increment = output.length > 1 ? Integer.parseInt(output[1]) : 1;
                    for (int r = 0; r < repeat; r++) {
                        for (int k = 0; k < Math.max(increment, 1); k++) {
                            lines.putIfAbsent(outputStart + r * increment + k,
                                    new String[] {String.valueOf(fileId), String.valueOf(inputStart + r)});
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A malformed row is skipped.
            }
        }
        Map<Integer, String[]> result = new HashMap<>();
        lines.forEach((outputLine, target) -> {
            String name = fileNames.get(Integer.parseInt(target[0]));
            if (name != null && !name.isEmpty()) {
                result.put(outputLine, new String[] {name, target[1]});
            }
        });
        return result.isEmpty() ? null : result;
    }

    private static List<Finding> analyzeJavaScript(byte[] upload, FilesToScan files) throws IOException {
        List<Finding> findings = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String file = entry.isDirectory() ? null : files.resolve(entry.getName());
                if (file == null) {
                    continue;
                }
                String[] lines = new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n|\r");
                for (int i = 0; i < lines.length; i++) {
                    String text = lines[i].trim();
                    if (text.startsWith("//") || text.startsWith("*") || text.startsWith("/*")) {
                        continue;
                    }
                    for (Rule rule : JS_RULES) {
                        if (rule.linePattern().matcher(lines[i]).find()) {
                            findings.add(new Finding(rule, file, i + 1, "", "", "", file, text));
                        }
                    }
                }
            }
        }
        return findings;
    }

    private static JsonObject toJson(List<Finding> findings) {
        List<Finding> sorted = new ArrayList<>(findings);
        sorted.sort(Comparator.comparing(Finding::file).thenComparingInt(Finding::line)
                .thenComparing(f -> f.rule().vcId()));
        // Flaw and cause hashes leave the line out, so a finding keeps them when code around it moves; the
        // count and ordinal tell apart equal hashes within one scan.
        List<long[]> hashes = new ArrayList<>();
        Map<Long, Integer> flawCounts = new TreeMap<>();
        Map<Long, Integer> causeCounts = new TreeMap<>();
        for (Finding f : sorted) {
            String statement = f.qualifiedFunctionName().isEmpty() ? f.statement() : f.qualifiedFunctionName();
            long flaw = hash("flaw", f.file(), statement, f.prototype(), f.rule().title(), String.valueOf(f.rule().cweId()));
            long cause = hash("cause", f.rule().title(), String.valueOf(f.rule().cweId()), f.statement());
            int flawOrdinal = flawCounts.merge(flaw, 1, Integer::sum);
            int causeOrdinal = causeCounts.merge(cause, 1, Integer::sum);
            hashes.add(new long[] {flaw, flawOrdinal, cause, causeOrdinal});
        }
        JsonArrayBuilder issues = Json.createArrayBuilder();
        JsonArrayBuilder bestPractices = Json.createArrayBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            Finding f = sorted.get(i);
            long[] h = hashes.get(i);
            JsonObject issue = issueJson(f, h[0], flawCounts.get(h[0]), (int) h[1], h[2], causeCounts.get(h[2]),
                    (int) h[3]);
            if (f.rule().bestPractice()) {
                bestPractices.add(issue);
            } else {
                issues.add(issue);
            }
        }
        return Json.createObjectBuilder().add("scan_status", "SUCCESS")
                .add("results", Json.createObjectBuilder().add("TestResults", Json.createObjectBuilder()
                        .add("Issues", Json.createObjectBuilder().add("Issue", issues))
                        .add("GLIssues", Json.createObjectBuilder().add("Issue", bestPractices))))
                .build();
    }

    private static JsonObject issueJson(Finding f, long flawHash, int flawCount, int flawOrdinal, long causeHash,
            int causeCount, int causeOrdinal) {
        Rule rule = f.rule();
        Cwe cwe = CWES.get(rule.cweId());
        String line = String.valueOf(f.line());
        String where = f.qualifiedFunctionName().isEmpty() ? f.file() + " line " + line : f.qualifiedFunctionName();
        String message = String.format(rule.message(), f.statement(), where);
        String displayText = "<span>" + html(message) + "</span> <span>" + html(rule.fix())
                + "</span> <span>References: <a href=\"https://cwe.mitre.org/data/definitions/" + rule.cweId()
                + ".html\">CWE-" + rule.cweId() + "</a></span>";
        JsonObject frame = Json.createObjectBuilder()
                .add("FrameId", "0")
                .add("FunctionName", f.functionName())
                .add("QualifiedFunctionName", f.qualifiedFunctionName())
                .add("FunctionPrototype", f.prototype())
                .add("Scope", f.scope())
                .add("SourceFile", f.file())
                .add("SourceLine", line)
                .add("SourceEndLine", line)
                .add("StatementText", f.statement())
                .add("VarNames", "")
                .add("Comment", "")
                .build();
        return Json.createObjectBuilder()
                .add("Title", rule.title())
                .add("IssueTypeId", rule.issueTypeId())
                .add("IssueType", cwe.name())
                .add("Severity", String.valueOf(rule.severity()))
                .add("DisplayText", displayText)
                .add("CWEId", String.valueOf(rule.cweId()))
                .add("VCId", rule.vcId())
                .add("Files", Json.createObjectBuilder().add("SourceFile", Json.createObjectBuilder()
                        .add("File", f.file())
                        .add("Line", line)
                        .add("EndLine", line)
                        .add("FunctionName", f.functionName())
                        .add("QualifiedFunctionName", f.qualifiedFunctionName())
                        .add("FunctionPrototype", f.prototype())
                        .add("Scope", f.scope())))
                .add("FlawMatch", Json.createObjectBuilder()
                        .add("ProcedureHash", String.valueOf(hash("procedure", f.file(), f.qualifiedFunctionName())))
                        .add("PrototypeHash", String.valueOf(hash("prototype", f.scope(), f.prototype())))
                        .add("FlawHash", String.valueOf(flawHash))
                        .add("FlawHashCount", String.valueOf(flawCount))
                        .add("FlawHashOrdinal", String.valueOf(flawOrdinal))
                        .add("CauseHash", String.valueOf(causeHash))
                        .add("CauseHashCount", String.valueOf(causeCount))
                        .add("CauseHashOrdinal", String.valueOf(causeOrdinal)))
                .add("StackDumps", Json.createObjectBuilder().add("StackDump", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder().add("Frame", Json.createArrayBuilder().add(frame)))))
                .build();
    }

    /** A positive long from SHA-256 over the parts, so equal inputs give equal hashes on every run. */
    static long hash(String... parts) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\u0000", parts).getBytes(StandardCharsets.UTF_8));
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (digest[i] & 0xff);
            }
            value &= Long.MAX_VALUE;
            return value == 0 ? 1 : value;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
