package de.priririo.fim.infosun.bank;

import de.priririo.fim.infosun.bank.sec.HttpsHelper;

import java.util.GregorianCalendar;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * Example of using the ws client
 * initiating a transfer
 * of 23.90 from credit card 1234-5678-9012-3456 to an account
 */
public class TransferAction {

    private static final String DB_NAME = "groupuser"; // your group name
    private static final String DB_PASSWORD = "PASSWORD_PLACEHOLDER";
    private static final String
            BASE_URI = System.getProperty("bank.baseUri", "https://bank.example:8443/InfosunBankService/rs/transfer");

    /**
     * Used both as the Accept type of the request and as the Content-Type of the posted body.
     */
    private static final MediaType MIME_TYPE = MediaType.APPLICATION_XML_TYPE;

    static {
        // Runs once on class load, before main, so the HTTPS setup is in place before any client
        // is built.
        HttpsHelper.setup();
    }

    public static void main(String[] args) {

        Data data = new Data();
        data.setCcNumber("1234-5678-9012-3456");
        data.setCvc(223);
        data.setCcHolder("Sam Scientist");
        data.setCcValidFrom(new GregorianCalendar(2014, GregorianCalendar.DECEMBER, 1).getTime());
        data.setCcValidTo(new GregorianCalendar(2016, GregorianCalendar.DECEMBER, 1).getTime());
        data.setAmount(23.90);
        data.setAccountNumber("groupuser");

        Client client = ClientBuilder.newClient();
        
        // we need to sign-in and autenticate us with username/password
        client.register(HttpAuthenticationFeature.basic(
                DB_NAME,
                DB_PASSWORD)
        );

        // Resolves to BASE_URI + "/creditCardToAccount" after the path call below.
        WebTarget target = client.target(BASE_URI);
        // ...then prepare a path for our POST request
        target = target.path("creditCardToAccount");

        // After preparing the WebTarget object, further constraints are added to the underlying invocation
        Invocation.Builder request = target.request(MIME_TYPE);

        // prepare our data for sending and set the content mime type
        Entity<Data> entity = Entity.entity(data, MIME_TYPE);
        
        // the call to the server is made here and the server's response is directed into response
        Response response = request.post(entity, Response.class);

        System.out.println("HTTP status: " + response.getStatus());
        // Header values come back as a list, so this prints in brackets, e.g. "[application/xml]".
        System.out.println("MIME type: " + response.getHeaders().get("Content-Type"));

        // we are expecting a String as response from our server
        String res = response.readEntity(String.class);

        // tear down the client
        client.close();

        // verify that the response was what we wanted
        if(res.equals(Data.PASS)) {
            // Reached only when the body is exactly "PASS"; any extra whitespace or newline lands
            // in the failure branch.
            System.out.println("Transaction successfully completed " + data);
        } else {
            System.out.println("Transaction was NOT successful " + data);
        }
    }
}
