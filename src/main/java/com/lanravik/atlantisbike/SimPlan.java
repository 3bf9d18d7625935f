/*
 * Mutable holder for a SIM plan's ids, name, remaining days, web product and group ids, link,
 * description, price and activation and expiration dates. There is only the implicit no-argument
 * constructor, so each int field starts at 0 and each String at null until its setter is called.
 * Setters store values unchanged with no validation. Price and both dates stay plain strings, so
 * any parsing or formatting is left to the caller.
 */
package com.lanravik.atlantisbike;

public class SimPlan {

    private int idPlan;
    private String name;
    private int pendingDays;
    private int idProductWeb;
    private int idGroupPlan;
    private String url;

    public String getUrl() {
        return url;
    }



    public void setUrl(String url) {
        this.url = url;
    }




    /**
     * These fields are declared after getUrl but belong to the same instance; declaration order
     * within the class has no effect on behaviour.
     */
    private String description;
    private String price;
    private String simActivationDate;
    private String simExpirationDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIdGroupPlan() {
        return idGroupPlan;
    }

    public int getIdPlan() {
        return idPlan;
    }

    public int getIdProductWeb() {
        return idProductWeb;
    }

    public int getPendingDays() {
        return pendingDays;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSimActivationDate() {
        return simActivationDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSimExpirationDate() {
        return simExpirationDate;
    }

    public void setIdGroupPlan(int idGroupPlan) {
        this.idGroupPlan = idGroupPlan;
    }

    public void setIdPlan(int idPlan) {
        this.idPlan = idPlan;
    }

    public void setIdProductWeb(int idProductWeb) {
        this.idProductWeb = idProductWeb;
    }

    public void setPendingDays(int pendingDays) {
        this.pendingDays = pendingDays;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSimActivationDate(String simActivationDate) {
        this.simActivationDate = simActivationDate;
    }

    public void setSimExpirationDate(String simExpirationDate) {
        this.simExpirationDate = simExpirationDate;
    }
}
