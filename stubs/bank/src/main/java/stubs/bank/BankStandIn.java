/*
 * Stand-in for the bank's transfer service: the SOAP service InfosunBankTransferService over HTTP
 * and the REST transfer over HTTPS, working on the accounts, cards and users of a data file.
 */
package stubs.bank;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BankStandIn {

    public static final String NS = "http://bank.infosun.fim.belsatro.de";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_PATH = "/InfosunBankService/services/InfosunBankTransferService";
    private static final String REST_PATH = "/InfosunBankService/rs/transfer/creditCardToAccount";
    /** Password of the shipped keystore bank.p12 and of its key. */
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /** account.NUMBER = {PIN, balance}, card.NUMBER = {CVC, remaining limit}, user.NAME = {password, account}. */
    private final Map<String, String[]> data = new HashMap<>();
    private HttpServer http;
    private HttpsServer https;

    public static void main(String[] args) throws IOException {
        String file = System.getProperty("bank.data");
        int httpPort = Integer.getInteger("bank.http.port", 8088), httpsPort = Integer.getInteger("bank.https.port", 8443);
        start(httpPort, httpsPort, file == null ? null : Path.of(file));
        System.out.println("Bank stand-in: SOAP at http://localhost:" + httpPort + SOAP_PATH
                + ", REST at https://localhost:" + httpsPort + REST_PATH + " (Ctrl+C stops it)");
    }

    public static BankStandIn start(int httpPort, int httpsPort, Path data) throws IOException {
        BankStandIn bank = new BankStandIn();
        Properties p = new Properties();
        try (InputStream in = data == null ? BankStandIn.class.getResourceAsStream("/bank-data.properties") : Files.newInputStream(data)) {
            p.load(in);
        }
        p.forEach((k, v) -> bank.data.put((String) k, ((String) v).trim().split("\\s+")));

        InetAddress host = InetAddress.getLoopbackAddress();
        bank.http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        bank.http.createContext(SOAP_PATH, bank::soap);
        bank.https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
        try (InputStream in = BankStandIn.class.getResourceAsStream("/bank.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            bank.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        bank.https.createContext(REST_PATH, bank::rest).setAuthenticator(new BasicAuthenticator("bank") {
            @Override
            public boolean checkCredentials(String user, String password) {
                String[] u = bank.data.get("user." + user);
                return u != null && u[0].equals(password);
            }
        });
        bank.http.start();
        bank.https.start();
        return bank;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void soap(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            Node op = child(document(ex.getRequestBody()).getElementsByTagNameNS(ENV, "Body").item(0));
            Map<String, String> p = fields(op);
            String name = op.getLocalName();
            boolean ok = switch (name) {
                case "transferCreditCard" -> creditCard(p.get("creditCardNumber"), p.get("cvc"), p.get("accountNumber"),
                        p.get("pin"), new BigDecimal(p.get("amount")));
                case "transferFromAccount" -> fromAccount(p.get("accountNumber"), p.get("pin"), new BigDecimal(p.get("amount")));
                default -> throw new IllegalArgumentException(name);
            };
            answer = "<ns:" + name + "Response xmlns:ns=\"" + NS + "\"><ns:return>" + ok + "</ns:return></ns:" + name + "Response>";
        } catch (Exception e) {
            status = 500;
            answer = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>Cannot process the request: "
                    + e.getClass().getSimpleName() + "</faultstring></soapenv:Fault>";
        }
        send(ex, status, "text/xml; charset=UTF-8",
                "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>");
    }

    private void rest(HttpExchange ex) throws IOException {
        boolean ok;
        try {
            Map<String, String> p = fields(document(ex.getRequestBody()).getDocumentElement());
            String account = p.get("accountNumber");
            ok = account.equals(data.get("user." + ex.getPrincipal().getUsername())[1])
                    && creditCard(p.get("ccNumber"), p.get("cvc"), account, null, new BigDecimal(p.get("amount")));
        } catch (Exception e) {
            ok = false;
        }
        send(ex, 200, "text/plain", ok ? "PASS" : "FAIL");
    }

    /** Card to account; the account's PIN is checked unless it is null (REST). */
    private synchronized boolean creditCard(String card, String cvc, String account, String pin, BigDecimal amount) {
        String[] c = data.get("card." + card), a = data.get("account." + account);
        if (c == null || a == null || !c[0].equals(cvc) || pin != null && !a[0].equals(pin) || !take(c, amount)) {
            return false;
        }
        a[1] = new BigDecimal(a[1]).add(amount).toString();
        return true;
    }

    private synchronized boolean fromAccount(String account, String pin, BigDecimal amount) {
        String[] a = data.get("account." + account);
        return a != null && a[0].equals(pin) && take(a, amount);
    }

    /** Takes a positive amount from what is left in from[1], if it is enough. */
    private static boolean take(String[] from, BigDecimal amount) {
        BigDecimal left = new BigDecimal(from[1]).subtract(amount);
        if (amount.signum() <= 0 || left.signum() < 0) {
            return false;
        }
        from[1] = left.toString();
        return true;
    }

    private static Document document(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in);
    }

    private static Node child(Node parent) {
        Node n = parent.getFirstChild();
        while (!(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return n;
    }

    /** The text of the child elements of parent, by local name. */
    private static Map<String, String> fields(Node parent) {
        Map<String, String> f = new HashMap<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                f.put(n.getLocalName(), n.getTextContent().trim());
            }
        }
        return f;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
