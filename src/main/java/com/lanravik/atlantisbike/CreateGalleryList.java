/*
 * Holds one gallery entry: a title string, an Integer id and a local image string. Each is stored
 * and returned by its own setter and getter with no checks, and all three stay null until set.
 */
package com.lanravik.atlantisbike;

public class CreateGalleryList {

    private String  image_title;
    private Integer image_id;
    private String imgIdLocal;

    public void setImage_Local(String imgIdLocal) {
        this.imgIdLocal = imgIdLocal;
    }

    public String getImage_Local() {
        return imgIdLocal;
    }

    public String getImage_title() {
        return image_title;
    }

    public void setImage_title(String android_version_name) {
        this.image_title = android_version_name;
    }

    public Integer getImage_ID() {
        return image_id;
    }

    public void setImage_ID(Integer android_image_url) {
        this.image_id = android_image_url;
    }
}
