/*
 * Bundles three lists of MasterDataValue used for route categories, profiles and difficulties.
 * With the no-argument constructor, each list starts as an empty ArrayList. Getters return the
 * stored lists themselves, so changes made through them affect this object.
 */
package com.lanravik.atlantisbike;

import java.util.ArrayList;
import java.util.List;

public class RouteMasterData {

    List<MasterDataValue> categoryValues = new ArrayList<>();
    List<MasterDataValue> profileValues = new ArrayList<>();
    List<MasterDataValue> difficultyValues = new ArrayList<>();

    public RouteMasterData (){
    }

    /**
     * Stores the given references in place of the defaults; a null argument makes the matching
     * getter return null.
     */
    public RouteMasterData (List<MasterDataValue> categoryValues,List<MasterDataValue> profileValues, List<MasterDataValue> difficultyValues ){
        this.categoryValues = categoryValues;
        this.profileValues = profileValues;
        this.difficultyValues = difficultyValues;
    }

    public List<MasterDataValue> getCategoryValues() {
        profileValues = profileValues;
        return categoryValues;
    }

    public void setCategoryValues(List<MasterDataValue> categoryValues) {
        this.categoryValues = categoryValues;
    }

    public List<MasterDataValue> getProfileValues() {
        return profileValues;
    }

    public void setProfileValues(List<MasterDataValue> profileValues) {
        this.profileValues = profileValues;
    }

    public List<MasterDataValue> getDifficultyValues() {
        return difficultyValues;
    }

    public void setDifficultyValues(List<MasterDataValue> difficultyValues) {
        this.difficultyValues = difficultyValues;
    }

}
