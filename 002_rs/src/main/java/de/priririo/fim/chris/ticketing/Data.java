package de.priririo.fim.chris.ticketing;

/**
 * Mutable bean with four string properties (code, user name, password and result), each with a
 * plain getter and setter. Its property names match the JSON keys the ticket test posts to
 * /ticket/check.
 */
public class Data {

    private String code;
    private String userName;
    private String password;
    private String result;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
