/*
 * Holds rating figures: an int isRating, a rating count and a float average. All three start at
 * zero, both from their field initialisers and again in the constructor, and each has a getter and
 * setter.
 */
package com.lanravik.atlantisbike;

public class RatingData {

    int isRating = 0;
    int NumberRating = 0;
    public int getIsRating() {
		return isRating;
	}

	public void setIsRating(int isRating) {
		this.isRating = isRating;
	}

	public int getNumberRating() {
		return NumberRating;
	}

	public void setNumberRating(int numberRating) {
		NumberRating = numberRating;
	}

	public float getAverageRating() {
		return AverageRating;
	}

	public void setAverageRating(float averageRating) {
		AverageRating = averageRating;
	}

	float AverageRating = 0;
	
    public RatingData() {
    	isRating = 0;
    	NumberRating = 0;
		AverageRating = 0;
    }
}
