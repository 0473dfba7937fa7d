/*
 * Stand-in for the Greenlight API server: tests that drive the Greenlight common library's own client code
 * (HttpEngineRunner, JsonIssueParser, UserMetadata, TrialAuthCodeConvertor) against the stand-in started here.
 */
package com.torbetix.greenlight.stubserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbetix.apiwrapper.services.ServiceManager;
import com.torbetix.greenlight.common.Config;
import com.torbetix.greenlight.common.ScanLanguage;
import com.torbetix.greenlight.common.ScanType;
import com.torbetix.greenlight.common.issues.BaseIssue;
import com.torbetix.greenlight.common.issues.JsonIssueParser;
import com.torbetix.greenlight.common.models.StackFrame;
import com.torbetix.greenlight.common.runner.AuthenticatedRequest;
import com.torbetix.greenlight.common.runner.AuthenticatedRequestBuilder;
import com.torbetix.greenlight.common.runner.HttpEngineRunner;
import com.torbetix.greenlight.common.utils.TrialAuthCodeConvertor;
import com.torbetix.greenlight.common.utils.UserMetadata;
import com.torbetix.http.Credentials;
import com.torbetix.security.apisigning.ServerCryptoLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GreenlightStubServerTest {

    private static final String FOO = String.join("\n",
            "package com.example;",
            "",
            "public class Foo {",
            "    public void run(String command) throws java.io.IOException {",
            "        Runtime.getRuntime().exec(command);",
            "    }",
            "}",
            "");
    private static final int EXEC_LINE = 5;
    private static final String BAR = "package com.example;\n"
            + "public class Bar { void go() throws Exception { Runtime.getRuntime().exec(\"ls\"); } }\n";

    @TempDir
    static Path tmp;

    private static GreenlightStubServer server;
    private static String baseUrl;
    private static Credentials credentials;
    private static byte[] jar;

    @BeforeAll
    static void startServer() throws Exception {
        System.setProperty(ServiceManager.FILE_PROPERTY, tmp.resolve("credentials").toString());
        server = GreenlightStubServer.start(tmp.resolve("state"), 0, 0);
        System.setProperty("javax.net.ssl.trustStore", server.getTruststore().toString());
        baseUrl = "https://localhost:" + server.getApiPort() + "/greenlight/v3";
        credentials = ServiceManager.getCredentialsService().getCredentials().orElseThrow();
        jar = compileJar(tmp.resolve("project"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Compiles Foo and Bar and jars the classes under their absolute paths, as the plug-in's Java scan does. */
    private static byte[] compileJar(Path project) throws Exception {
        Path sources = Files.createDirectories(project.resolve("src/com/example"));
        Files.writeString(sources.resolve("Foo.java"), FOO);
        Files.writeString(sources.resolve("Bar.java"), BAR);
        Path classes = Files.createDirectories(project.resolve("bin"));
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-g", "-d",
                classes.toString(), sources.resolve("Foo.java").toString(), sources.resolve("Bar.java").toString());
        assertEquals(0, rc, "javac");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, new Manifest());
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                out.putNextEntry(new JarEntry(file.toAbsolutePath().toString()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static HttpEngineRunner runner(String secret) {
        HttpEngineRunner runner = new HttpEngineRunner(baseUrl, ScanLanguage.JAVA, credentials.getId(), secret, null, null);
        runner.setScanInfo("Foo");
        runner.setFilesToScan(new HashSet<>(Set.of("/src/com/example/Foo.java")));
        return runner;
    }

    @Test
    void javaScanReportsRuntimeExecAtItsLine() throws Exception {
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        assertEquals(200, runner(credentials.getKey()).analyzeData(new ByteArrayInputStream(jar), results));

        JsonIssueParser<BaseIssue> parser = new JsonIssueParser<>(ScanType.FILE, "Foo");
        parser.parseIssueStream(new ByteArrayInputStream(results.toByteArray()));
        List<BaseIssue> issues = parser.getParsedIssues();
        assertEquals(1, issues.size(), "only Foo is in FILES-TO-SCAN, Bar is not: " + issues);
        BaseIssue issue = issues.get(0);
        assertEquals(78, issue.getCweId());
        assertEquals(5, issue.getSeverity());
        assertEquals("com/example/Foo.java", issue.getFile());
        assertEquals(EXEC_LINE, issue.getLine());
        assertEquals("com.example.Foo.run", issue.getQualifiedFunctionName());
        assertFalse(issue.isGreenlight());
        assertFalse(issue.getFix().isEmpty());
        assertNotEquals(0L, issue.getFlawMatch().getFlawHash());
        StackFrame frame = issue.getStackDumps().get(0).get(0);
        assertEquals("com/example/Foo.java", frame.getFile());
        assertEquals(EXEC_LINE, frame.getLine());
    }

    @Test
    void wrongSecretIsRefused() {
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        assertEquals(0, runner(ServerCryptoLib.generateNewKey()).analyzeData(new ByteArrayInputStream(jar), results));
        assertEquals(0, results.size());
    }

    @Test
    void failedSubmissionAfterAScanYieldsNoResults() {
        HttpEngineRunner runner = runner(credentials.getKey());
        assertEquals(200, runner.analyzeData(new ByteArrayInputStream(jar), new ByteArrayOutputStream()));
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        byte[] tooLarge = new byte[GreenlightStubServer.MAX_UPLOAD_BYTES + 1];
        assertEquals(0, runner.analyzeData(new ByteArrayInputStream(tooLarge), results));
        assertEquals(0, results.size());
    }

    /** Submits without polling (analyzeDataAsync is protected), so the results are not fetched yet. */
    private static final class Submitter extends HttpEngineRunner {
        Submitter() {
            super(baseUrl, ScanLanguage.JAVA, credentials.getId(), credentials.getKey(), null, null);
        }

        void submit(InputStream data) {
            analyzeDataAsync(data);
        }
    }

    @Test
    void scanCanBeCancelledBeforeResultsAreFetched() {
        Submitter submitter = new Submitter();
        submitter.setFilesToScan(new HashSet<>(Set.of("/src/com/example/Foo.java")));
        submitter.submit(new ByteArrayInputStream(jar));
        assertTrue(submitter.cancel());
    }

    @Test
    void scanAfterACancelledScanFetchesItsResults() {
        Submitter submitter = new Submitter();
        submitter.submit(new ByteArrayInputStream(jar));
        assertTrue(submitter.cancel());
        ByteArrayOutputStream results = new ByteArrayOutputStream();
        assertEquals(200, submitter.analyzeData(new ByteArrayInputStream(jar), results));
        assertTrue(results.size() > 0);
    }

    @Test
    void userMetadataIsParsed() {
        String json = runner(credentials.getKey()).executeAPICommand(UserMetadata.USER_METADATA_PATH, null, "", true);
        UserMetadata metadata = new UserMetadata();
        metadata.parseMetadataJson(json);
        assertTrue(metadata.isAutoScanFeatureSwitchEnabled());
        assertEquals(2, metadata.getAutoScanQueueDelay());
        assertEquals(Arrays.asList(".js", ".jsx", ".mjs"), metadata.getJsSupportedFileExtensionList());
    }

    @Test
    void trialActivationIsAlwaysRefused() throws Exception {
        String endpoint = baseUrl + "/trial/activate";
        System.setProperty(Config.AUTH_CODE_ENDPOINT_PROPERTY, endpoint);
        TrialAuthCodeConvertor convertor = new TrialAuthCodeConvertor("any-code", null, null);
        assertFalse(convertor.requestConversion());
        assertEquals(List.of("", "", ""),
                List.of(convertor.getApiId(), convertor.getApiSecretKey(), convertor.getApiExpiration()));
        AuthenticatedRequest request = new AuthenticatedRequestBuilder(new URI(endpoint), "POST")
                .addAuthHeader("TORBETIX-GUID vguid=any-code").build();
        request.execute();
        assertEquals(403, request.getResponseCode());
    }
}
