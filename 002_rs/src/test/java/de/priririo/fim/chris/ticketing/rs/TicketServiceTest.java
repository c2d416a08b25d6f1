/*
 * Runs the ticket service on a free port and posts JSON tickets to /ticket/check, expecting the
 * same JSON back with a result of PASS or FAIL. check builds the body without its closing brace,
 * so the expected reply can reuse that text. As a result the reply must keep the field order and
 * add no whitespace.
 */
package de.priririo.fim.chris.ticketing.rs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TicketServiceTest {

    private static HttpServer server;

    @BeforeAll
    static void start() {
        server = Main.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static void check(String code, String userName, String password, String result) throws Exception {
        String json = "{\"code\":\"" + code + "\",\"userName\":\"" + userName + "\",\"password\":\"" + password + "\"";
        HttpRequest request = HttpRequest.newBuilder(
                URI.create("http://localhost:" + server.getAddress().getPort() + "/ticket/check"))
                .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json + "}")).build();
        assertEquals(json + ",\"result\":\"" + result + "\"}",
                HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void validTicketPasses() throws Exception {
        check("t-1", "Fred", "secret", "PASS");
    }

    @Test
    void eachWrongPartFails() throws Exception {
        // Code, user name and password are each compared case-sensitively: changing the case of
        // one letter turns PASS into FAIL.
        check("T-1", "Fred", "secret", "FAIL");
        check("t-1", "fred", "secret", "FAIL");
        check("t-1", "Fred", "Secret", "FAIL");
    }

    @Test
    void accountComesFromTheSettings() throws Exception {
        // The server started before this property was set, so the password is looked up at request
        // time. The finally block clears the property so the other tests see the default again.
        System.setProperty("ticket.password", "other");
        try {
            check("t-1", "Fred", "other", "PASS");
            check("t-1", "Fred", "secret", "FAIL");
        } finally {
            System.clearProperty("ticket.password");
        }
    }
}
