package de.priririo.fim.infosun.sep;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceCallbackHandler;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub.TransferCreditCard;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub.TransferCreditCardResponse;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub.TransferFromAccount;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.bank.BankStandIn;

/**
 * Applies to every test method, each of which fails if it runs longer than 60 seconds.
 */
@Timeout(60)
class TransferServletTest {

    private static int port;
    private static String target;
    private static Server jetty;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        target = "http://localhost:" + port + "/InfosunBankService/services/InfosunBankTransferService";
        System.setProperty("bank.target", target);
        // Jetty picks its own free port here, and page reads it back through getURI.
        jetty = TransferServlet.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    private static String page() throws Exception {
        return new String(jetty.getURI().toURL().openStream().readAllBytes(), UTF_8);
    }

    @Test
    void pageShowsTransfersAndFalseWhenBankIsDown() throws Exception {
        BankStandIn bank = BankStandIn.start(port, 0, null);
        try {
            assertEquals("paymentGambler true\npaymentBankrupt false\ndisburseLuckyman true\n", page());
        } finally {
            bank.stop();
        }
        assertEquals("paymentGambler false\npaymentBankrupt false\ndisburseLuckyman false\n", page());
    }

    @Test
    void startHandsResultOrErrorToHandler() throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        CompletableFuture<Exception> error = new CompletableFuture<>();
        // Overrides only the credit-card result and the account-transfer error, the two callbacks
        // this test waits on.
        InfosunBankTransferServiceCallbackHandler handler = new InfosunBankTransferServiceCallbackHandler() {
            @Override
            public void receiveResulttransferCreditCard(TransferCreditCardResponse response) {
                result.complete(response.get_return());
            }

            @Override
            public void receiveErrortransferFromAccount(Exception e) {
                error.complete(e);
            }
        };
        TransferCreditCard charge = new TransferCreditCard();
        charge.setAccountNumber("demo-account");
        charge.setAmount(23.90);
        charge.setCreditCardNumber("1234-5678-9012-3456");
        charge.setCvc(223);
        charge.setPin("PIN_PLACEHOLDER");
        BankStandIn bank = BankStandIn.start(port, 0, null);
        try {
            // startTransferCreditCard returns at once, and result.get waits up to 20 seconds for
            // the handler to complete the future.
            new InfosunBankTransferServiceStub(target).startTransferCreditCard(charge, handler);
            assertTrue(result.get(20, SECONDS));
        } finally {
            bank.stop();
        }
        new InfosunBankTransferServiceStub(target).startTransferFromAccount(new TransferFromAccount(), handler);
        assertNotNull(error.get(20, SECONDS));
    }
}
