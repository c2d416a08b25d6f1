/*
 * Sends the bank's two transfer operations as SOAP requests through an Axis2 ServiceClient and
 * reduces each reply to its boolean return element. The Request subclasses collect named fields in
 * insertion order. payload turns those fields into child elements of an operation element in the
 * service namespace, and it also sets the SOAP action on the client's shared options. send blocks
 * for the reply. start registers a callback that later hands either the parsed boolean or an
 * exception to the caller's consumers.
 */
package de.priririo.fim.infosun.sep.model.bank;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.Utils;

/**
 * Client stub of the bank's SOAP service InfosunBankTransferService (SOAP 1.1).
 */
public class InfosunBankTransferServiceStub extends Stub {

    /**
     * This one namespace is used both for the request elements and for the return element that
     * answer looks up.
     */
    private static final String NS = "http://bank.infosun.fim.belsatro.de";

    public InfosunBankTransferServiceStub(String targetEndpoint) throws AxisFault {
        _serviceClient = new ServiceClient();
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
        // Transport cleanup after each call lets repeated blocking calls on one stub release their
        // connection.
        _serviceClient.getOptions().setCallTransportCleanup(true);
    }

    public TransferCreditCardResponse transferCreditCard(TransferCreditCard request) throws RemoteException {
        return new TransferCreditCardResponse(send("transferCreditCard", request));
    }

    public TransferFromAccountResponse transferFromAccount(TransferFromAccount request) throws RemoteException {
        return new TransferFromAccountResponse(send("transferFromAccount", request));
    }

    public void startTransferCreditCard(TransferCreditCard request,
            InfosunBankTransferServiceCallbackHandler callback) throws RemoteException {
        // Wraps the plain boolean from start into the typed response before it reaches the
        // handler; errors are passed on unchanged.
        start("transferCreditCard", request,
                r -> callback.receiveResulttransferCreditCard(new TransferCreditCardResponse(r)),
                callback::receiveErrortransferCreditCard);
    }

    public void startTransferFromAccount(TransferFromAccount request,
            InfosunBankTransferServiceCallbackHandler callback) throws RemoteException {
        start("transferFromAccount", request,
                r -> callback.receiveResulttransferFromAccount(new TransferFromAccountResponse(r)),
                callback::receiveErrortransferFromAccount);
    }

    private OMElement payload(String operation, Request request) {
        // The action lives on the client's shared options, so it applies to every message sent
        // until the next payload call; for example, transferCreditCard sends
        // urn:transferCreditCard.
        _serviceClient.getOptions().setAction("urn:" + operation);
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMNamespace ns = factory.createOMNamespace(NS, "ns");
        OMElement payload = factory.createOMElement(operation, ns);
        // Each field becomes one child element, in the order its setter was first called, with its
        // text taken from String.valueOf. A double 23.9 becomes "23.9", a field set to null
        // becomes "null", and fields never set are left out.
        request.values.forEach((name, value) -> factory.createOMElement(name, ns, payload).setText(String.valueOf(value)));
        return payload;
    }

    private static boolean answer(OMElement response) {
        // Any text other than a case-insensitive "true", such as "1", gives false; if the return
        // child is missing, getText on null throws a NullPointerException.
        return Boolean.parseBoolean(response.getFirstChildWithName(new QName(NS, "return")).getText());
    }

    private boolean send(String operation, Request request) throws AxisFault {
        return answer(_serviceClient.sendReceive(payload(operation, request)));
    }

    private void start(String operation, Request request, Consumer<Boolean> result,
            Consumer<Exception> error) throws AxisFault {
        // Returns once the request is handed off; the callback methods below run later, possibly
        // on another thread.
        _serviceClient.sendReceiveNonBlocking(payload(operation, request), new AxisCallback() {
            public void onMessage(MessageContext message) {
                result.accept(answer(message.getEnvelope().getBody().getFirstElement()));
            }

            public void onFault(MessageContext message) {
                // Fault replies become an AxisFault, so they reach the same error consumer as
                // transport errors.
                error.accept(Utils.getInboundFaultFromMessageContext(message));
            }

            public void onError(Exception e) {
                error.accept(e);
            }

            public void onComplete() {
            }
        });
    }

    /**
     * Setters only record values in the map that payload serialises, so calling a setter twice
     * keeps the last value at the first position.
     */
    private abstract static class Request {
        final Map<String, Object> values = new LinkedHashMap<>();

        public void setAccountNumber(String accountNumber) {
            values.put("accountNumber", accountNumber);
        }

        public void setAmount(double amount) {
            values.put("amount", amount);
        }

        public void setPin(String pin) {
            values.put("pin", pin);
        }
    }

    public static class TransferCreditCard extends Request {

        public void setCreditCardNumber(String creditCardNumber) {
            values.put("creditCardNumber", creditCardNumber);
        }

        public void setName(String name) {
            values.put("name", name);
        }

        public void setCvc(int cvc) {
            values.put("cvc", cvc);
        }

        public void setValidFrom(long validFrom) {
            values.put("validFrom", validFrom);
        }

        public void setValidTo(long validTo) {
            values.put("validTo", validTo);
        }
    }

    public static class TransferFromAccount extends Request {

        public void setTargetBankCode(int targetBankCode) {
            values.put("targetBankCode", targetBankCode);
        }

        public void setTargetAccountNumber(int targetAccountNumber) {
            values.put("targetAccountNumber", targetAccountNumber);
        }

        public void setTargetAccountOwner(String targetAccountOwner) {
            values.put("targetAccountOwner", targetAccountOwner);
        }
    }

    /**
     * Immutable holder of the parsed return value; the subclass constructors are package-private,
     * so only code in this package creates responses.
     */
    private abstract static class Response {
        private final boolean _return;

        Response(boolean _return) {
            this._return = _return;
        }

        public boolean get_return() {
            return _return;
        }
    }

    public static class TransferCreditCardResponse extends Response {
        TransferCreditCardResponse(boolean _return) {
            super(_return);
        }
    }

    public static class TransferFromAccountResponse extends Response {
        TransferFromAccountResponse(boolean _return) {
            super(_return);
        }
    }
}
