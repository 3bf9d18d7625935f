/*
 * Holds the descriptive data of one promo item: five text values (blog, image and video links, an
 * info text and a name), two ints for icon and type, and an icon link. The constructor sets all
 * eight, and each has a getter and setter. PromoLocation in this package holds a reference to one
 * of these, together with a position.
 */
package com.lanravik.atlantisbike;

public class PromoDetails {
	String BlogURL;
    String ImageURL;
    String InfoTxt;
    String Name;
    String VideoURL;
    /**
     * The IconURL accessors come before the field declarations. In Java a field's position in the
     * class does not affect its use, and IconURL is still the last constructor argument.
     */
    public String getIconURL() {
		return IconURL;
	}
	public void setIconURL(String iconURL) {
		IconURL = iconURL;
	}
	/**
	 * ItemIcon and ItemType are plain ints, and nothing here checks their range.
	 */
	int ItemIcon;
    int ItemType;
	String IconURL;
    
    /**
     * The first five parameters are all Strings, so swapping two of them at a call site still
     * compiles and just stores the values in the wrong fields.
     */
    public PromoDetails(String BlogURL, String ImageURL, String InfoTxt, String Name, String VideoURL, int ItemIcon, int ItemType, String IconURL) {
        this.BlogURL = BlogURL;
        this.ImageURL = ImageURL;
        this.InfoTxt = InfoTxt;
        this.Name = Name;
        this.VideoURL = VideoURL;
        this.ItemIcon = ItemIcon;
        this.ItemType = ItemType;
        this.IconURL = IconURL;
    }
    
    public String getBlogURL() {
        return this.BlogURL;
    }
 
    public void setBlogURL(String BlogURL) {
        this.BlogURL = BlogURL;
    }

    public String getImageURL() {
        return this.ImageURL;
    }
 
    public void setImageURL(String ImageURL) {
        this.ImageURL = ImageURL;
    }

 
    public String getInfoTxt() {
        return this.InfoTxt;
    }
 
    public void setInfoTxt(String InfoTxt) {
        this.InfoTxt = InfoTxt;
    }

 
    public String getName() {
        return this.Name;
    }
 
    public void setName(String Name) {
        this.Name = Name;
    }

 
    public String getVideoURL() {
        return this.VideoURL;
    }
 
    public void setVideoURL(String VideoURL) {
        this.VideoURL = VideoURL;
    }

    public int getItemIcon() {
        return this.ItemIcon;
    }
 
    public void setItemIcon(int ItemIcon) {
        this.ItemIcon = ItemIcon;
    }

    public int getItemType() {
        return this.ItemType;
    }
 
    public void setItemType(int ItemType) {
        this.ItemType = ItemType;
    }
}
