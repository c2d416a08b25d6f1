/*
 * Holds one credit-card-to-account transfer request as a JAXB-mappable bean: card number,
 * verification code, holder, validity dates, amount and target account. Its getter/setter pairs
 * are the only way data gets in or out, and toString gives a short log line with card number,
 * amount and account.
 */
package de.priririo.fim.infosun.bank;

import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Data {
    /**
     * Marker strings that a caller compares a response body against.
     */
    public static final String
            PASS = "PASS",
            FAIL = "FAIL";

    private String ccNumber;

    /**
     * Stored as an int, so a code with leading zeros such as 012 comes back as 12.
     */
    private int cvc;

    private String ccHolder;

    private Date ccValidFrom;

    private Date ccValidTo;

    private double amount;

    private String accountNumber;

    public void setCcNumber(String ccNumber) {
        this.ccNumber = ccNumber;
    }

    public String getCcNumber() {
        return ccNumber;
    }

    public void setCvc(int cvc) {
        this.cvc = cvc;
    }

    public int getCvc() {
        return cvc;
    }

    public void setCcHolder(String ccHolder) {
        this.ccHolder = ccHolder;
    }

    public String getCcHolder() {
        return ccHolder;
    }

    public void setCcValidFrom(Date ccValidFrom) {
        this.ccValidFrom = ccValidFrom;
    }

    public Date getCcValidFrom() {
        return ccValidFrom;
    }

    public void setCcValidTo(Date ccValidTo) {
        this.ccValidTo = ccValidTo;
    }

    public Date getCcValidTo() {
        return ccValidTo;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append("(cc: ").append(ccNumber)
                .append(", amount: ").append(String.format(Locale.US, "%.2f", amount))
                .append(", account number: ").append(accountNumber)
                .append(")");
        return res.toString();
    }
}
