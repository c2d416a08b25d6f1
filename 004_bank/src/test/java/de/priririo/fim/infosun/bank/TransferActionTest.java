/*
 * Runs TransferAction.main against a BankStandIn served over HTTPS on a free port and checks what
 * main prints. The endpoint URI is published as bank.baseUri before any test runs. run swaps
 * System.out for a buffer, and it restores the stream and stops the bank even if main throws.
 */
package de.priririo.fim.infosun.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.bank.BankStandIn;

@Timeout(60)
class TransferActionTest {

    private static final int PORT = freePort();

    static {
        // Static initialisers run in textual order, so PORT is already set when this line builds
        // the URI.
        System.setProperty("bank.baseUri", "https://localhost:" + PORT + "/InfosunBankService/rs/transfer");
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs main against a bank stand-in with the given data (null: the shipped data), returns what it printed. */
    private static String run(Path data) throws Exception {
        BankStandIn bank = BankStandIn.start(0, PORT, data);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TransferAction.main(new String[0]);
        } finally {
            System.setOut(out);
            bank.stop();
        }
        return printed.toString();
    }

    @Test
    void transfersFromTheCardToTheAccount() throws Exception {
        assertEquals("HTTP status: 200\nMIME type: [text/plain]\nTransaction successfully completed"
                + " (cc: 1234-5678-9012-3456, amount: 23.90, account number: groupuser)\n", run(null));
    }

    @Test
    void wrongPasswordIsRefused(@TempDir Path dir) throws Exception {
        Path data = dir.resolve("bank-data.properties");
        String shipped = new String(BankStandIn.class.getResourceAsStream("/bank-data.properties").readAllBytes());
        Files.writeString(data, shipped.replace("PASSWORD_PLACEHOLDER", "another-password"));
        String out = run(data);
        assertTrue(out.startsWith("HTTP status: 401\n"), out);
        assertTrue(out.contains("\nTransaction was NOT successful (cc: 1234-5678-9012-3456"), out);
    }
}
