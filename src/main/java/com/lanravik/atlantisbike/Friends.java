/*
 * Mutable holder for one friend's lock state, map visibility, location flag and profile. Values
 * are set positionally through the constructor and read or changed through plain getters and
 * setters with no checks.
 */
package com.lanravik.atlantisbike;

public class Friends {
    boolean Locked;
    boolean LockedByMe;
    boolean VisibleOnMap;
    ProfileFriend profile;
    boolean LocationEnabled;

    /**
     * Four of the five parameters are booleans in the order Locked, LockedByMe, VisibleOnMap,
     * profile, LocationEnabled, so a swapped boolean still compiles.
     */
    public Friends (boolean LockedParam, boolean LockedByMeParam, boolean VisibleOnMapParam, ProfileFriend profileParam, boolean LocationEnabledParam) {
        this.Locked = LockedParam;
        this.LockedByMe = LockedByMeParam;
        this.VisibleOnMap = VisibleOnMapParam;
        this.profile = profileParam;
        this.LocationEnabled = LocationEnabledParam;
    }

    public boolean getLocked() {
        return Locked;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        LocationEnabled = locationEnabled;
    }

    public boolean getLocationEnabled() {
        return LocationEnabled;
    }

    public void setLocked(boolean locked) {
        Locked = locked;
    }

    /**
     * Reads the LockedByMe field, not Locked.
     */
    public boolean getLockedBy() {
        return LockedByMe;
    }

    public void setLockedBy(boolean lockedBy) {
        LockedByMe = lockedBy;
    }

    public boolean getVisibleOnMap() {
        return VisibleOnMap;
    }

    public void setVisibleOnMap(boolean visibleOnMap) {
        VisibleOnMap = visibleOnMap;
    }

    public ProfileFriend getprofile() {
        return profile;
    }

    public void setprofile(ProfileFriend profile) {
        this.profile = profile;
    }
}
