/*
 * Stand-in for the Greenlight API server: the state folder of the local stand-in. It holds the one API account
 * (id and secret made with ServerCryptoLib), the self-signed TLS certificate made with the JDK's keytool, and the
 * truststore that clients pass as -Djavax.net.ssl.trustStore. The account is also written to the credentials file
 * that the ServiceManager stand-in reads.
 */
package com.torbetix.greenlight.stubserver;

import com.torbetix.security.apisigning.ServerCryptoLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class ServerState {

    /** System property naming the state folder; default ~/.torbetix/greenlight-server. */
    static final String DIR_PROPERTY = "greenlight.server.dir";

    /** System property naming the credentials file, the same one the ServiceManager stand-in reads. */
    static final String CREDENTIALS_PROPERTY = "torbetix.credentials.file";

    static final String STATE_FILE = "server.properties";
    static final String KEYSTORE_FILE = "server.p12";
    static final String CERTIFICATE_FILE = "server.pem";
    static final String TRUSTSTORE_FILE = "truststore.jks";

    /** Password of the truststore; it holds only public certificates, and the JDK reads a JKS store without it. */
    static final String TRUSTSTORE_PASSWORD = "changeit";

    private static final String KEY_ALIAS = "greenlight-server";
    private static final String PASSWORD_ENV = "GREENLIGHT_STUB_STOREPASS";

    final Path dir;
    final String apiId;
    final String apiSecret;
    private final String keystorePassword;

    private ServerState(Path dir, String apiId, String apiSecret, String keystorePassword) {
        this.dir = dir;
        this.apiId = apiId;
        this.apiSecret = apiSecret;
        this.keystorePassword = keystorePassword;
    }

    static Path defaultDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null ? Paths.get(dir) : Paths.get(System.getProperty("user.home"), ".torbetix", "greenlight-server");
    }

    static Path credentialsFile() {
        String file = System.getProperty(CREDENTIALS_PROPERTY);
        return file != null ? Paths.get(file) : Paths.get(System.getProperty("user.home"), ".torbetix", "credentials");
    }

    Path keystore() {
        return dir.resolve(KEYSTORE_FILE);
    }

    Path certificate() {
        return dir.resolve(CERTIFICATE_FILE);
    }

    Path truststore() {
        return dir.resolve(TRUSTSTORE_FILE);
    }

    /**
     * Loads the state of the folder, creating the account, the certificate and the truststore on first use, and
     * makes sure the credentials file holds the account.
     */
    static ServerState open(Path dir) throws IOException {
        Files.createDirectories(dir);
        Path stateFile = dir.resolve(STATE_FILE);
        Properties properties = new Properties();
        if (Files.isRegularFile(stateFile)) {
            try (InputStream in = Files.newInputStream(stateFile)) {
                properties.load(in);
            }
        }
        if (properties.getProperty("api_id") == null || properties.getProperty("api_secret") == null
                || properties.getProperty("keystore_password") == null) {
            properties.setProperty("api_id", ServerCryptoLib.generateNewId());
            properties.setProperty("api_secret", ServerCryptoLib.generateNewKey());
            properties.setProperty("keystore_password", ServerCryptoLib.generateNewId());
            writePrivate(stateFile, properties, "Greenlight stand-in server: its API account and keystore password");
            // A new keystore password makes any earlier keystore unreadable.
            Files.deleteIfExists(dir.resolve(KEYSTORE_FILE));
        }
        ServerState state = new ServerState(dir, properties.getProperty("api_id"), properties.getProperty("api_secret"),
                properties.getProperty("keystore_password"));
        state.ensureCertificate();
        state.ensureCredentialsFile();
        return state;
    }

    /** The server side TLS context, from the PKCS12 keystore. */
    SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore())) {
            keyStore.load(in, keystorePassword.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, keystorePassword.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void ensureCertificate() throws IOException {
        if (Files.isRegularFile(keystore()) && Files.isRegularFile(certificate()) && Files.isRegularFile(truststore())) {
            return;
        }
        Files.deleteIfExists(keystore());
        Files.deleteIfExists(certificate());
        Files.deleteIfExists(truststore());
        keytool("-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost, OU=Greenlight stand-in server", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore().toString(),
                "-storepass:env", PASSWORD_ENV, "-keypass:env", PASSWORD_ENV);
        restrictToOwner(keystore());
        keytool("-exportcert", "-rfc", "-alias", KEY_ALIAS, "-keystore", keystore().toString(),
                "-storepass:env", PASSWORD_ENV, "-file", certificate().toString());
        // The truststore starts as a copy of the JDK's CA certificates, so a JVM pointed at it still trusts
        // ordinary public sites; without them it trusts only this server.
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.isReadable(cacerts)) {
            try {
                keytool("-importkeystore", "-noprompt", "-srckeystore", cacerts.toString(), "-srcstorepass", "changeit",
                        "-destkeystore", truststore().toString(), "-deststoretype", "JKS",
                        "-deststorepass", TRUSTSTORE_PASSWORD);
            } catch (IOException e) {
                Files.deleteIfExists(truststore());
            }
        }
        keytool("-importcert", "-noprompt", "-alias", KEY_ALIAS, "-file", certificate().toString(),
                "-keystore", truststore().toString(), "-storetype", "JKS", "-storepass", TRUSTSTORE_PASSWORD);
    }

    private void keytool(String... args) throws IOException {
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", windows ? "keytool.exe" : "keytool");
        List<String> command = new ArrayList<>();
        command.add(keytool.toString());
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> environment = builder.environment();
        environment.put(PASSWORD_ENV, keystorePassword);
        Process process = builder.start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + output.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running keytool", e);
        }
    }

    /**
     * Writes the account to the credentials file unless the file already holds it. A file with other
     * credentials is kept as a copy with the suffix ".bak".
     */
    private void ensureCredentialsFile() throws IOException {
        Path file = credentialsFile();
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
            if (apiId.equals(trimmed(properties.getProperty("api_id")))
                    && apiSecret.equals(trimmed(properties.getProperty("api_secret")))) {
                return;
            }
            Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        }
        properties.setProperty("api_id", apiId);
        properties.setProperty("api_secret", apiSecret);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        writePrivate(file, properties, "Greenlight API credentials of the local stand-in server");
    }

    private static String trimmed(String value) {
        return value == null ? null : value.trim();
    }

    private static void writePrivate(Path file, Properties properties, String comment) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, comment);
        }
        restrictToOwner(file);
    }

    private static void restrictToOwner(Path file) {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException e) {
            // Not a POSIX file system: the file keeps the default permissions.
        }
    }
}
