/*
 * Keeps the route search criteria in static fields shared by the whole process, so every caller
 * and every RouteFilter instance reads and writes the same values. Its getters and setters are
 * static, while iniRouteFilters and getFilterCount are instance methods acting on those same
 * statics, so any instance can reset or count them. A criterion counts as unset when it holds 0,
 * an empty string, or 400 for distanceRF.
 */
package com.lanravik.atlantisbike;

public class RouteFilter {
    public static int idCategoryRF = 0;
    public static int idDifficultyRF = 0;
    /**
     * Defaults to 400 rather than 0; this value must match the reset in iniRouteFilters and the
     * comparison in getFilterCount, or an untouched filter is counted as active.
     */
    public static double distanceRF=400;
    public static double latitudeRF = 0;
    public static double longitudeRF = 0;
    public static double totalDistRF = 0;
    public static double totalTimeRF = 0;

    public static String nameRF = "";
    public static String aliasRF = "";
    public static String dateRF = "";
    /**
     * Boxed Boolean, so setNewFilter(null) is stored as is, and unboxing what getNewFilter then
     * returns throws NullPointerException.
     */
    public static Boolean newFilter = false;

    public static int getIdCategoryRF() {
        return idCategoryRF;
    }

    public static void setIdCategoryRF(int idCategoryRF) {
        RouteFilter.idCategoryRF = idCategoryRF;
    }

    public static int getIdDifficultyRF() {
        return idDifficultyRF;
    }

    public static void setIdDifficultyRF(int idDifficultyRF) {
        RouteFilter.idDifficultyRF = idDifficultyRF;
    }

    public static double getLatitudeRF() {
        return latitudeRF;
    }

    public static void setLatitudeRF(double latitudeRF) {
        RouteFilter.latitudeRF = latitudeRF;
    }

    public static double getLongitudeRF() {
        return longitudeRF;
    }

    public static void setLongitudeRF(double longitudeRF) {
        RouteFilter.longitudeRF = longitudeRF;
    }

    public static double getTotalDistRF() {
        return totalDistRF;
    }

    public static void setTotalDistRF(double totalDistRF) {
        RouteFilter.totalDistRF = totalDistRF;
    }

    public static double getTotalTimeRF() {
        return totalTimeRF;
    }

    public static void setTotalTimeRF(double totalTimeRF) {
        RouteFilter.totalTimeRF = totalTimeRF;
    }

    public static double getDistanceRF() {
        return distanceRF;
    }

    public static void setDistanceRF(double distanceRF) {
        RouteFilter.distanceRF = distanceRF;
    }

    public static String getNameRF() {
        return nameRF;
    }

    public static void setNameRF(String nameRF) {
        RouteFilter.nameRF = nameRF;
    }

    public static String getAliasRF() {
        return aliasRF;
    }

    public static void setAliasRF(String aliasRF) {
        RouteFilter.aliasRF = aliasRF;
    }

    public static String getDateRF() {
        return dateRF;
    }

    public static void setDateRF(String dateRF) {
        RouteFilter.dateRF = dateRF;
    }

    public static Boolean getNewFilter() {
        return newFilter;
    }

    public static void setNewFilter(Boolean newFilter) {
        RouteFilter.newFilter = newFilter;
    }

    /**
     * Puts every static back to its initializer value; a field added to this class needs its reset
     * added here too.
     */
    public void iniRouteFilters() {
        idCategoryRF = 0;
        idDifficultyRF = 0;
        distanceRF=400;
        latitudeRF = 0;
        longitudeRF = 0;
        totalDistRF = 0 ;
        totalTimeRF = 0;
        nameRF = "";
        aliasRF = "";
        dateRF = "";
        newFilter = false;
    }

    /**
     * Counts criteria that differ from their reset values; latitudeRF, longitudeRF and newFilter
     * are not counted. Example: idCategoryRF 3, nameRF "x" and distanceRF 400 give a count of 2.
     */
    public int getFilterCount() {
        int count = 0;

        if (idCategoryRF != 0) {
            count += 1;
        }
        if (idDifficultyRF != 0) {
            count += 1;
        }
        // Exact double comparison, so any nonzero value, even 0.0001, counts as a filter.
        if (totalDistRF != 0) {
            count += 1;
        }
        if (totalTimeRF != 0) {
            count += 1;
        }
        // Compared to its reset value of 400.
        if (distanceRF != 400) {
            count += 1;
        }
        // Calls equals on the field, so a null set through setNameRF, setAliasRF or setDateRF
        // makes this method throw NullPointerException.
        if (!nameRF.equals("")) {
            count += 1;
        }
        if (!aliasRF.equals("")) {
            count += 1;
        }
        if (!dateRF.equals("")) {
            count += 1;
        }
        return count;
    }
}
