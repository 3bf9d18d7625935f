/*
 * Holds one SIM's APN settings and number as a mutable record. The constructor fills all eight
 * fields, and each field has a getter and setter with no checks. The fields are package-private,
 * so classes in this package can also read and write them directly, bypassing the accessors.
 */
package com.lanravik.atlantisbike;

public class SimClass {

    String ApnName;
    int IdApn;
    int IsCustomApn;
    String OperatorName;
    String Password;
    String StateApn;
    String Username;
    String Msisdn;

    /**
     * Six of the eight parameters are Strings, so swapping apnName, operatorName, password,
     * stateApn, username or msisdn at a call site still compiles but fills the wrong fields.
     */
    public SimClass(String apnName, int idApn, int isCustomApn, String operatorName, String password, String stateApn, String username, String msisdn) {
        ApnName = apnName;
        IdApn = idApn;
        IsCustomApn = isCustomApn;
        OperatorName = operatorName;
        Password = password;
        StateApn = stateApn;
        Username = username;
        Msisdn = msisdn;
    }

    public String getApnName() {
        return ApnName;
    }

    public void setApnName(String apnName) {
        ApnName = apnName;
    }

    public int getIdApn() {
        return IdApn;
    }

    public void setIdApn(int idApn) {
        IdApn = idApn;
    }

    public int getIsCustomApn() {
        return IsCustomApn;
    }

    public void setIsCustomApn(int isCustomApn) {
        IsCustomApn = isCustomApn;
    }

    public String getOperatorName() {
        return OperatorName;
    }

    public void setOperatorName(String operatorName) {
        OperatorName = operatorName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getStateApn() {
        return StateApn;
    }

    public void setStateApn(String stateApn) {
        StateApn = stateApn;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getMsisdn() {
        return Msisdn;
    }

    public void setMsisdn(String msisdn) {
        Msisdn = msisdn;
    }
}
