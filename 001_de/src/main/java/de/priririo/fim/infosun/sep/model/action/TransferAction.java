package de.priririo.fim.infosun.sep.model.action;

import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub.TransferCreditCard;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub.TransferCreditCardResponse;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub.TransferFromAccount;
import de.priririo.fim.infosun.sep.model.bank.InfosunBankTransferServiceStub.TransferFromAccountResponse;

import java.rmi.RemoteException;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis2.AxisFault;

public class TransferAction{

    private static final String TARGET = System.getProperty("bank.target",
            "http://bank-service.example:80/InfosunBankService/services/InfosunBankTransferService");
    
    private static final int CLIENT_TIMEOUT = 10000;
    
    private String accNr = "demo-account";
    
    private String pin = "PIN_PLACEHOLDER";
    
    public void execute(HttpServletRequest req) {
        
        //Der Spielgambler verliert haushoch
        double amount = 1220.0;
        String ccNr = "1234-5678-9012-3456";
        String name = "Goose Gambler";
        int cvc = 223;
        
        boolean transferred = transferCC(accNr, amount, ccNr, name, cvc, pin );
        req.setAttribute("paymentGambler", Boolean.valueOf( transferred));
        
        //Barney Bankrupt, der den Verlust nicht verkraftet
        amount = 560.0;
        ccNr = "2345-6789-0123-4567";
        name = "Barney Bankrupt";
        cvc = 363;
        
        transferred = transferCC(accNr, amount, ccNr, name, cvc, pin );
        req.setAttribute("paymentBankrupt", Boolean.valueOf( transferred));
        
        
        //Zahlung an Lorence Luckyman
        amount = 43.67;
        int bankCode = 74050000;
        int targetAccNr = 985187;
        String targetAccOwner = "Lorence Luckyman";
        
        transferred = transferAccount(accNr, amount, pin, bankCode, targetAccNr, targetAccOwner);
        req.setAttribute("disburseLuckyman", Boolean.valueOf(transferred));
        
    }

    /**
     * Fuehrt eine Zahlung von einem Kreditkartenkonto auf das eigene Konto durch.
     * @param accNr das eigene Konto
     * @param amount in Euro
     * @param ccNr Kreditkartennummer
     * @param name von der Kredkarte
     * @param cvc auf der Kreditkarte
     * @param pin Konto-PIN
     * @return true, wenn die geforderte Zahlung akzeptiert wurde 
     */
    private boolean transferCC( String accNr, double amount, String ccNr, String name, int cvc, String pin ) {
        
        try{
            InfosunBankTransferServiceStub transferStub;
            transferStub = new InfosunBankTransferServiceStub( TARGET );
            transferStub._getServiceClient().getOptions().setTimeOutInMilliSeconds( CLIENT_TIMEOUT );
            
            TransferCreditCard transfer = new TransferCreditCard();
            transfer.setCreditCardNumber( ccNr );
            transfer.setAccountNumber(accNr);
            transfer.setAmount(amount);
            transfer.setName(name);
            transfer.setCvc(cvc);
            transfer.setPin(pin);
            transfer.setValidFrom( new GregorianCalendar(2008, GregorianCalendar.DECEMBER, 1).getTimeInMillis() );
            transfer.setValidTo( new GregorianCalendar(2010, GregorianCalendar.DECEMBER, 1).getTimeInMillis() );
            
            TransferCreditCardResponse transferResponse =  transferStub.transferCreditCard(transfer);
            
            return transferResponse.get_return();

        }
        catch( AxisFault e ){
            e.printStackTrace();
        }
        catch( RemoteException e ){
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Fuehrt eine Zahlung vom eigenen Konto auf ein beliebiges Konto durch.
     * @param accNr das eigene Konto
     * @param amount in Euro 
     * @param pin die PIN des eigenen Kontos
     * @param bankCode der Bank
     * @param targetAccNr Kontonummer des betroffenen Benutzers
     * @param targetAccOwner Kontoinhaber
     * @return true, wenn die Zahlung akzeptiert wird
     */
    private boolean transferAccount( String accNr, double amount,
            String pin, int bankCode, int targetAccNr, String targetAccOwner) {
        
        try{
            InfosunBankTransferServiceStub transferStub;
            transferStub = new InfosunBankTransferServiceStub( TARGET );
            transferStub._getServiceClient().getOptions().setTimeOutInMilliSeconds( CLIENT_TIMEOUT );
            
            TransferFromAccount transfer = new TransferFromAccount();
            transfer.setAccountNumber( accNr );
            transfer.setAmount(amount);
            transfer.setTargetBankCode(bankCode);
            transfer.setPin(pin);
            transfer.setTargetAccountNumber(targetAccNr);
            transfer.setTargetAccountOwner(targetAccOwner);
            
            TransferFromAccountResponse transferAccResp = transferStub.transferFromAccount(transfer);
                        
            return transferAccResp.get_return();
        }
        catch( AxisFault e ) {
            e.printStackTrace();
        }
        catch(RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

}
