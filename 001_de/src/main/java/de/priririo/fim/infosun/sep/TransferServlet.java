/*
 * Runs a TransferAction on each GET, then writes three request attributes as plain text, one "name
 * value" line each. start builds an embedded Jetty server bound to localhost, with this servlet at
 * the root path. main blocks on that server.
 */
package de.priririo.fim.infosun.sep;

import de.priririo.fim.infosun.sep.model.action.TransferAction;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Start: serves TransferAction's outcomes on a plain page, in Jetty on localhost (port: http.port, default 8080).
 */
public class TransferServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        new TransferAction().execute(req);
        resp.setContentType("text/plain");
        // A name the action left unset prints as null, because getAttribute returns null and
        // string concatenation renders it as "null".
        for (String name : new String[] {"paymentGambler", "paymentBankrupt", "disburseLuckyman"}) {
            resp.getWriter().println(name + " " + req.getAttribute(name));
        }
    }

    public static Server start(int port) throws Exception {
        // Port 0 lets the system pick a free port, as the test does; the actual port is then read
        // back through the server's URI.
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(TransferServlet.class, "/");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("http.port", 8080)).join();
    }
}
