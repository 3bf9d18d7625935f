// Part of the tracking-server stand-in (TrackingServer): small JSON, date and geometry helpers it
// uses to answer the app from its store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Small JSON, date and geometry helpers for the tracking-server stand-in. */
final class J {
    static final String TF = "yyyyMMddHHmmss";

    private J() {
    }

    /** Thrown by a method to answer with the failure reply of its envelope. */
    static class Err extends RuntimeException {
        final int n;

        Err(int n) {
            super("error " + n);
            this.n = n;
        }
    }

    static JsonObject o(Object... kv) {
        return put(new JsonObject(), kv);
    }

    static JsonObject put(JsonObject r, Object... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) r.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) r.add(k, (JsonElement) v);
            else if (v instanceof Number) r.addProperty(k, (Number) v);
            else if (v instanceof Boolean) r.addProperty(k, (Boolean) v);
            else r.addProperty(k, v.toString());
        }
        return r;
    }

    /** The value as text: "" when absent or null. */
    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        return dbl(s(o, k));
    }

    static double dbl(String v) {
        try {
            return Double.parseDouble(v.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int n(JsonObject o, String k) {
        return (int) d(o, k);
    }

    static int num(String v) {
        return (int) dbl(v);
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** The array under k, created when missing. */
    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(k, e);
        }
        return e.getAsJsonArray();
    }

    /** The object under k, created when missing. */
    static JsonObject ob(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonObject()) {
            e = new JsonObject();
            o.add(k, e);
        }
        return e.getAsJsonObject();
    }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonObject find(JsonArray a, String k, String v) {
        for (JsonObject x : objs(a)) if (s(x, k).equals(v)) return x;
        return null;
    }

    static boolean has(JsonArray a, String v) {
        for (JsonElement e : a) if (e.isJsonPrimitive() && e.getAsString().equals(v)) return true;
        return false;
    }

    static void remove(JsonArray a, JsonElement x) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i) == x || a.get(i).equals(x)) a.remove(i);
    }

    static int nextId(JsonArray a, String k) {
        int m = 0;
        for (JsonObject x : objs(a)) m = Math.max(m, n(x, k));
        return m + 1;
    }

    static JsonArray ja(Iterable<?> l) {
        JsonArray r = new JsonArray();
        for (Object x : l) {
            if (x instanceof JsonElement) r.add((JsonElement) x);
            else r.add(x.toString());
        }
        return r;
    }

    /** The time of an event (its EventPosition) or of a position. */
    static String t(JsonObject e) {
        JsonElement p = e.get("EventPosition");
        return p != null && p.isJsonObject() ? s(p.getAsJsonObject(), "GpsTime") : s(e, "GpsTime");
    }

    static boolean within(String t, String from, String to) {
        return (from.isEmpty() || t.compareTo(from) >= 0) && (to.isEmpty() || t.compareTo(to) <= 0);
    }

    /** Entries of a, oldest first, whose time is within [from, to]. */
    static List<JsonObject> between(JsonArray a, String from, String to) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject x : objs(a)) if (within(t(x), from, to)) l.add(x);
        Collections.sort(l, (x, y) -> t(x).compareTo(t(y)));
        return l;
    }

    /** A position with every field the app parses. */
    static JsonObject pos(JsonObject p) {
        return o("Altitude", n(p, "Altitude"), "GpsFix", p.has("GpsFix") ? n(p, "GpsFix") : 1, "GpsTime", s(p, "GpsTime"),
                "Heading", n(p, "Heading"), "Latitude", d(p, "Latitude"), "Longitude", d(p, "Longitude"),
                "Speed", d(p, "Speed"), "Odometer", n(p, "Odometer"));
    }

    static String fmt(long ms, String f) {
        SimpleDateFormat x = new SimpleDateFormat(f, Locale.ROOT);
        x.setTimeZone(TimeZone.getTimeZone("UTC"));
        return x.format(new Date(ms));
    }

    static String now() {
        return fmt(System.currentTimeMillis(), TF);
    }

    static long ms(String t) {
        try {
            SimpleDateFormat x = new SimpleDateFormat(TF, Locale.ROOT);
            x.setTimeZone(TimeZone.getTimeZone("UTC"));
            return x.parse(t).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static double r2(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? 0 : Math.round(v * 100) / 100.0;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double p = Math.PI / 180, dl = (lat2 - lat1) * p, dn = (lon2 - lon1) * p;
        double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(lat1 * p) * Math.cos(lat2 * p) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return 12742 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double km(JsonObject a, JsonObject b) {
        return km(d(a, "Latitude"), d(a, "Longitude"), d(b, "Latitude"), d(b, "Longitude"));
    }

    static boolean like(String text, String part) {
        return part.isEmpty() || text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
