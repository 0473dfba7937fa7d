package com.torbetix.greenlight.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * Settings of the Greenlight client: the API paths, the upload names and the values that system
 * properties may override.
 */
public final class Config {

    /** System property that turns debug logging on ("true"). */
    public static final String DEBUG_PROPERTY = "greenlight.debug";

    /** System property that points the free-trial code conversion at another endpoint. */
    public static final String AUTH_CODE_ENDPOINT_PROPERTY = "greenlight.authcode.endpoint";

    private static final String DEFAULT_AUTH_CODE_ENDPOINT = "https://api.torbetix.com/greenlight/v3/trial/activate";

    private static final String RESULTS_PATH = "results/";

    /**
     * Captures the quoted name after rootProject.name =, so rootProject.name = 'core' gives core;
     * either quote character may close it.
     */
    private static final Pattern GRADLE_ROOT_NAME = Pattern.compile("rootProject\\.name\\s*=\\s*['\"]([^'\"]+)['\"]");

    /**
     * Stays false until setDebugFromProperty runs.
     */
    private static boolean debug = false;

    private Config() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebugFromProperty() {
        // Any value other than "true" in any case, including a missing property, turns debug off.
        debug = Boolean.parseBoolean(getProperty(DEBUG_PROPERTY, "false"));
    }

    /**
     * The system property of that name, else the default. It does not log: the logger calls it
     * while it is being built.
     */
    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static String getScanPath(ScanLanguage language) {
        // Anything but JAVASCRIPT, null included, takes the Java path; getUploadExtension splits
        // the same way.
        return language == ScanLanguage.JAVASCRIPT ? "scans/javascript" : "scans/java";
    }

    /** The results path; a scan's result link is this path followed by the scan id. */
    public static String getResultsPath() {
        return RESULTS_PATH;
    }

    public static String makeCancelPath(String scanId) {
        // The id is inserted as given, so scan id 42 gives scans/42/cancel.
        return "scans/" + scanId + "/cancel";
    }

    public static String getUploadExtension(ScanLanguage language) {
        return language == ScanLanguage.JAVASCRIPT ? ".zip" : ".jar";
    }

    public static String getAuthCodeEndpoint() {
        return getProperty(AUTH_CODE_ENDPOINT_PROPERTY, DEFAULT_AUTH_CODE_ENDPOINT);
    }

    /**
     * The Maven artifactId or the Gradle root project name of the project in that folder, or null
     * when it has neither.
     */
    public static String makeProjectName(Path projectPath) {
        try {
            Path pom = projectPath.resolve("pom.xml");
            if (Files.isRegularFile(pom)) {
                // Only direct children of the root element are checked, so an artifactId nested
                // under parent is never taken. Gradle files are read only when no top-level
                // artifactId exists.
                for (Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile())
                        .getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
                    if ("artifactId".equals(node.getNodeName())) {
                        return node.getTextContent().trim();
                    }
                }
            }
            for (String settings : new String[] {"settings.gradle", "settings.gradle.kts"}) {
                Path file = projectPath.resolve(settings);
                if (Files.isRegularFile(file)) {
                    // The file is decoded with the platform default charset and the first match
                    // wins; settings.gradle is tried before the Kotlin form.
                    Matcher matcher = GRADLE_ROOT_NAME.matcher(new String(Files.readAllBytes(file)));
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            }
        } catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            // A read or parse failure gives null with no further files tried, the same result as
            // having no project file.
            return null;
        }
        return null;
    }
}
