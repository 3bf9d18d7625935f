/*
 * Holds one route's data as plain values: its identity and text, ratings, the list of Events
 * recorded as positions, category, profile and difficulty stored both as ids and as display
 * strings, start coordinates, distance, altitude, slope and time totals. There is no logic; each
 * getter returns the field as stored and each setter overwrites it. Until a setter passes null,
 * the fields are never null, because strings start empty, numbers start at zero and positions
 * starts as an empty list.
 */
package com.lanravik.atlantisbike;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Has no serialVersionUID, so Java serialization computes one from the class's shape; adding,
 * removing or retyping members changes it, and streams written before the change can no longer be
 * read back.
 */
public class Route implements Serializable {
    private int idRoute;
    private String name = "";
    private String description = "";
    private int rating = 0;
    /**
     * Java serialization writes each element of this list, so a route with positions serializes
     * only if Events is Serializable; otherwise writeObject throws NotSerializableException.
     */
    private ArrayList<Events> positions = new ArrayList<Events>();

    private String date = "";
    /**
     * These ids and the category, profile and difficulty strings below are separate fields;
     * setting an id does not update its matching string, and setting a string does not update its
     * id.
     */
    private int idCategory = 0;
    private int idProfile = 0;

    private int idDifficulty = 0;
    /**
     * Int codes whose values are set by callers; no range is checked here.
     */
    private int visibilityType = 0;
    private int circularRoute = 0;
    private int preferredRoute = 0;

    private String publicationDate = "";

    /**
     * Floats keep about seven significant digits, so a coordinate such as 43.123456 is stored only
     * to roughly five decimal places.
     */
    private float initalLat = 0;
    private float initalLon = 0;
    private float totalKms = 0;
    private float maxAltitude = 0;
    private float mimAltitude = 0;
    private float positiveSlope = 0;
    private float negativeSlope = 0;
    /**
     * Kept apart from rating and averageRating; none of the three is derived from the others here.
     */
    private int numberRating = 0;
    private String alias = "";

    private String make = "";
    private String model = "";
    private float averageRating = 0;

    private String category = "";
    private String profile = "";
    private String difficulty = "";

    private int ownRoute = 0;
    private float totalTime = 0;
    private float totalTimeCirc = 0;
    private float TotalTimeStop = 0;
    private int numPos = 0;
    private int userrating=0;

    private String ExtraLink = "";



    public String getExtraLink() {
        return ExtraLink;
    }

    /**
     * Works without this. because the field starts with a capital E and so differs from the
     * parameter name.
     */
    public void setExtraLink(String extraLink) {
        ExtraLink = extraLink;
    }

    public float getMaxAltitude() {
        return maxAltitude;
    }

    public int getUserrating() {
        return userrating;
    }

    public void setUserrating(int userrating) {
        this.userrating = userrating;
    }

    public int getIdRoute() {
        return idRoute;
    }

    public void setIdRoute(int idRoute) {
        this.idRoute = idRoute;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from the result changes
     * this route's positions.
     */
    public ArrayList<Events> getPositions() {
        return positions;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list are seen
     * by this route; passing null makes getPositions return null.
     */
    public void setPositions(ArrayList<Events> positions) {
        this.positions = positions;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    public int getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(int idProfile) {
        this.idProfile = idProfile;
    }

    public int getIdDifficulty() {
        return idDifficulty;
    }

    public void setIdDifficulty(int idDifficulty) {
        this.idDifficulty = idDifficulty;
    }

    public int getVisibilityType() {
        return visibilityType;
    }

    public void setVisibilityType(int visibilityType) {
        this.visibilityType = visibilityType;
    }

    public int getCircularRoute() {
        return circularRoute;
    }

    public void setCircularRoute(int circularRoute) {
        this.circularRoute = circularRoute;
    }

    public int getPreferredRoute() {
        return preferredRoute;
    }

    public void setPreferredRoute(int preferredRoute) {
        this.preferredRoute = preferredRoute;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }
    public float getInitalLat() {
        return initalLat;
    }

    public void setInitalLat(float initalLat) {
        this.initalLat = initalLat;
    }

    public float getInitalLon() {
        return initalLon;
    }

    public void setInitalLon(float initalLon) {
        this.initalLon = initalLon;
    }

    public float getTotalKms() {
        return totalKms;
    }

    public void setTotalKms(float totalKms) {
        this.totalKms = totalKms;
    }

    public float setMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(float maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    public float getMimAltitude() {
        return mimAltitude;
    }

    public void setMimAltitude(float mimAltitude) {
        this.mimAltitude = mimAltitude;
    }

    public float getPositiveSlope() {
        return positiveSlope;
    }

    public void setPositiveSlope(float positiveSlope) {
        this.positiveSlope = positiveSlope;
    }

    public float getNegativeSlope() {
        return negativeSlope;
    }

    public void setNegativeSlope(float negativeSlope) {
        this.negativeSlope = negativeSlope;
    }

    public int getNumberRating() {
        return numberRating;
    }

    public void setNumberRating(int numberRating) {
        this.numberRating = numberRating;
    }


    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public float getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(float averageRating) {
        this.averageRating = averageRating;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public int getOwnRoute() {
        return ownRoute;
    }

    public void setOwnRoute(int ownRoute) {
        this.ownRoute = ownRoute;
    }

    public float getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(float totalTime) {
        this.totalTime = totalTime;
    }

    public float getTotalTimeCirc() {
        return totalTimeCirc;
    }

    public void setTotalTimeCirc(float totalTimeCirc) {
        this.totalTimeCirc = totalTimeCirc;
    }

    public float getTotalTimeStop() {
        return TotalTimeStop;
    }

    /**
     * As with ExtraLink, the capitalised field name differs from the parameter, so no this. is
     * needed.
     */
    public void setTotalTimeStop(float totalTimeStop) {
        TotalTimeStop = totalTimeStop;
    }

    public int getNumPos() {
        return numPos;
    }

    public void setNumPos(int numPos) {
        this.numPos = numPos;
    }
}
