package de.priririo.fim.infosun.bank.sec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Lets HTTPS clients trust the bank's self-signed certificate, issued to localhost and 127.0.0.1
 * (bank-truststore.p12 holds the certificate of the bank stand-in in stubs/bank). Jersey's client
 * builds its own SSL context from the javax.net.ssl system properties, so the trust store is
 * handed on through them.
 */
public class HttpsHelper {

    public static void setup() {
        try (InputStream in = HttpsHelper.class.getResourceAsStream("/bank-truststore.p12")) {
            Path store = Files.createTempFile("bank-truststore", ".p12");
            store.toFile().deleteOnExit();
            Files.copy(in, store, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
