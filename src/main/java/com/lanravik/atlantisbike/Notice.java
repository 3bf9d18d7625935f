package com.lanravik.atlantisbike;

/**
 * One notice from the Noticesmovil array: its type code (Typenotice) and its raw value text
 * (Valuenotice), whose meaning depends on the type.
 */
public class Notice {

    private int typeNotice = 0;
    private String valueNotice = "";

    public Notice(int typeNotice, String valueNotice) {
        this.typeNotice = typeNotice;
        this.valueNotice = valueNotice;
    }

    public int getTypeNotice() {
        return typeNotice;
    }

    public String getValueNotice() {
        return valueNotice;
    }
}
