/*
 * Stand-in for the API client's service registry: only the credentials service. It reads the credentials
 * file, a properties file with the keys api_id and api_secret, at ~/.torbetix/credentials unless the system
 * property torbetix.credentials.file names another.
 */
package com.torbetix.apiwrapper.services;

import com.torbetix.http.Credentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

public final class ServiceManager {

    public static final String FILE_PROPERTY = "torbetix.credentials.file";

    private static final CredentialsService CREDENTIALS_SERVICE = new CredentialsService();

    private ServiceManager() {
    }

    public static CredentialsService getCredentialsService() {
        return CREDENTIALS_SERVICE;
    }

    public static final class CredentialsService {

        public static Path getCredentialsFile() {
            String file = System.getProperty(FILE_PROPERTY);
            return file != null ? Paths.get(file) : Paths.get(System.getProperty("user.home"), ".torbetix", "credentials");
        }

        /** The credentials of the file, or empty when there is no file or it lacks either key. */
        public Optional<Credentials> getCredentials() {
            Path file = getCredentialsFile();
            if (!Files.isRegularFile(file)) {
                return Optional.empty();
            }
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String id = properties.getProperty("api_id");
            String secret = properties.getProperty("api_secret");
            if (id == null || secret == null) {
                return Optional.empty();
            }
            return Optional.of(Credentials.create(id.trim(), secret.trim()));
        }
    }
}
