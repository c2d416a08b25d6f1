/*
 * Starts Jersey on the JDK's built-in HTTP server at localhost, serving TicketService with Jackson
 * JSON support. start returns the running server so callers can pass port 0, and main prints the
 * check URL for the port from the port property, 8082 by default.
 */
package de.priririo.fim.chris.ticketing.rs;

import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class Main {

    public static HttpServer start(int port) {
        return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"),
                new ResourceConfig(TicketService.class, JacksonFeature.class));
    }

    public static void main(String[] args) {
        HttpServer server = start(Integer.getInteger("port", 8082));
        System.out.println("POST http://localhost:" + server.getAddress().getPort() + "/ticket/check (Ctrl+C stops)");
    }
}
