package de.belsatro.fim.infosun.bank;

import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub;

/**
 *  InfosunBankTransferServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class InfosunBankTransferServiceCallbackHandler{
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public InfosunBankTransferServiceCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public InfosunBankTransferServiceCallbackHandler(){
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        return clientData;
    }

    /**
     * auto generated Axis2 call back method for transferCreditCard method
     * override this method for handling normal response from transferCreditCard operation
     */
    public void receiveResulttransferCreditCard(
            InfosunBankTransferServiceStub.TransferCreditCardResponse result) {
    }

    /**
     * auto generated Axis2 Error handler
     * override this method for handling error response from transferCreditCard operation
     */
    public void receiveErrortransferCreditCard(Exception e) {
    }

    /**
     * auto generated Axis2 call back method for transferFromAccount method
     * override this method for handling normal response from transferFromAccount operation
     */
    public void receiveResulttransferFromAccount(
            InfosunBankTransferServiceStub.TransferFromAccountResponse result) {
    }

    /**
     * auto generated Axis2 Error handler
     * override this method for handling error response from transferFromAccount operation
     */
    public void receiveErrortransferFromAccount(Exception e) {
    }

}
