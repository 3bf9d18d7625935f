package com.lanravik.atlantisbike;

/**
 * One entry of the route master data (a category, profile or difficulty level): its id and its
 * display name.
 */
public class MasterDataValue {

    private int id = 0;
    private String name = "";

    public MasterDataValue() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
