package com.lanravik.atlantisbike;

import java.util.Locale;

/**
 * Unit system of the device locale. Only the United States, Liberia and Myanmar use imperial
 * units; every other country is metric. The two values are singletons, so callers compare them
 * with ==.
 */
public class UnitLocale {

    public static final UnitLocale Imperial = new UnitLocale();
    public static final UnitLocale Metric = new UnitLocale();

    private UnitLocale() {
    }

    public static UnitLocale getDefault() {
        String countryCode = Locale.getDefault().getCountry();
        if ("US".equals(countryCode) || "LR".equals(countryCode) || "MM".equals(countryCode)) {
            return Imperial;
        }
        return Metric;
    }
}
