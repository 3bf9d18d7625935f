package com.lanravik.atlantisbike;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes exported tracks as KML 2.2 (generate) or GPX 1.1 (generateGpx). Each LatLonKML is one
 * segment: its coordinate list holds "longitude,latitude" strings and its fechagps list the GPS
 * time (yyyyMMddHHmmss, UTC) of the point at the same index.
 *
 * With entero (whole-day export) the segments form one track: the day's figures, which every
 * segment carries, describe the whole document, and there is one start and one end point. Without
 * it each segment is a separate trip with its own figures and its own start and end points.
 */
public class XMLGenerator {

    /** Folder under the app's external files directory where the route files are written. */
    private static final String ROUTES_FOLDER = "atlantisMOTORutas";
    private static final String SERVER_TIME_FORMAT = "yyyyMMddHHmmss";
    private static final String XML_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private XMLGenerator() {
    }

    /**
     * Writes the segments as a KML document named fileName in the routes folder of the app's
     * external files directory (internal files directory when there is no external storage) and
     * returns the file.
     *
     * @param rootName  root element, "kml"
     * @param keys      per-point values to export; the only one is "coordinate", the track itself,
     *                  which is always written
     * @param segments  segments to write, in order; segments without coordinates are skipped
     * @param fileName  name of the file, e.g. "Ruta20240305143000.kml"
     * @param entero    true when the segments are the whole day's track
     * @param context   used to locate the folder and to tell the user where the file is
     * @param gpsTimes  GPS times of the last fetched segment, used when a segment has no times
     */
    public static File generate(String rootName, List<?> keys, List<LatLonKML> segments,
                                String fileName, boolean entero, Context context,
                                List<String> gpsTimes) throws IOException {
        String root = (rootName == null || rootName.trim().length() == 0) ? "kml" : rootName.trim();
        List<LatLonKML> tracks = nonEmptySegments(segments);

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<").append(root).append(" xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        xml.append("<Document>\n");
        xml.append("<name>").append(escape(baseName(fileName))).append("</name>\n");
        if (entero && !tracks.isEmpty()) {
            appendElement(xml, "description", describe(tracks.get(0)));
        }
        xml.append("<Style id=\"track\"><LineStyle><color>ff990000</color><width>4</width></LineStyle></Style>\n");

        for (int i = 0; i < tracks.size(); i++) {
            LatLonKML segment = tracks.get(i);
            List<TrackPoint> points = points(segment, gpsTimes);

            xml.append("<Placemark>\n");
            xml.append("<name>").append(escape(segmentName(segment))).append("</name>\n");
            if (!entero) {
                appendElement(xml, "description", describe(segment));
            }
            String begin = xmlTime(segment.getstartDate());
            String end = xmlTime(segment.getendDate());
            if (begin != null || end != null) {
                xml.append("<TimeSpan>");
                if (begin != null) {
                    xml.append("<begin>").append(begin).append("</begin>");
                }
                if (end != null) {
                    xml.append("<end>").append(end).append("</end>");
                }
                xml.append("</TimeSpan>\n");
            }
            xml.append("<styleUrl>#track</styleUrl>\n");
            xml.append("<LineString>\n<tessellate>1</tessellate>\n<coordinates>\n");
            for (TrackPoint point : points) {
                xml.append(point.lon).append(',').append(point.lat).append('\n');
            }
            xml.append("</coordinates>\n</LineString>\n");
            xml.append("</Placemark>\n");

            // Whole-day exports mark only where the day starts and ends; trips mark their own ends.
            boolean first = !entero || i == 0;
            boolean last = !entero || i == tracks.size() - 1;
            if (first) {
                appendPoint(xml, "Start", points.get(0));
            }
            if (last) {
                appendPoint(xml, "End", points.get(points.size() - 1));
            }
        }

        xml.append("</Document>\n");
        xml.append("</").append(root).append(">\n");

        File file = new File(routesFolder(context), fileName);
        write(file, xml.toString());
        notifySaved(context, file);
        return file;
    }

    /**
     * Writes the segments as a GPX 1.1 file into the given file, whose folder the caller has
     * already created, and returns it. A whole-day export is one track with a segment per trip;
     * otherwise every trip is its own track. Points carry their GPS time when it is known.
     *
     * @param file      file to write
     * @param fileName  name shown as the GPX metadata name
     * @param segments  segments to write, in order; segments without coordinates are skipped
     * @param entero    true when the segments are the whole day's track
     * @param context   used to tell the user where the file is
     * @param gpsTimes  GPS times of the last fetched segment, used when a segment has no times
     */
    public static File generateGpx(File file, String fileName, List<LatLonKML> segments,
                                   boolean entero, Context context,
                                   List<String> gpsTimes) throws IOException {
        List<LatLonKML> tracks = nonEmptySegments(segments);

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<gpx version=\"1.1\" creator=\"AtlantisBike\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        xml.append("<metadata><name>").append(escape(baseName(fileName))).append("</name></metadata>\n");

        for (int i = 0; i < tracks.size(); i++) {
            LatLonKML segment = tracks.get(i);
            if (!entero || i == 0) {
                xml.append("<trk>\n");
                if (entero) {
                    xml.append("<name>").append(escape(baseName(fileName))).append("</name>\n");
                } else {
                    xml.append("<name>").append(escape(segmentName(segment))).append("</name>\n");
                }
                appendElement(xml, "desc", describe(segment));
            }

            xml.append("<trkseg>\n");
            for (TrackPoint point : points(segment, gpsTimes)) {
                xml.append("<trkpt lat=\"").append(point.lat).append("\" lon=\"").append(point.lon).append("\">");
                if (point.time != null) {
                    xml.append("<time>").append(point.time).append("</time>");
                }
                xml.append("</trkpt>\n");
            }
            xml.append("</trkseg>\n");

            if (!entero || i == tracks.size() - 1) {
                xml.append("</trk>\n");
            }
        }

        xml.append("</gpx>\n");

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        write(file, xml.toString());
        notifySaved(context, file);
        return file;
    }

    /** Segments that have at least one usable coordinate, in their original order. */
    private static List<LatLonKML> nonEmptySegments(List<LatLonKML> segments) {
        List<LatLonKML> result = new ArrayList<LatLonKML>();
        if (segments == null) {
            return result;
        }
        for (LatLonKML segment : segments) {
            if (segment != null && !points(segment, null).isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    /** One track point: longitude and latitude as written, and its GPS time or null. */
    private static class TrackPoint {
        final String lon;
        final String lat;
        final String time;

        TrackPoint(String lon, String lat, String time) {
            this.lon = lon;
            this.lat = lat;
            this.time = time;
        }
    }

    /**
     * The segment's usable points. Coordinates that are not two numbers separated by a comma are
     * skipped together with their time. Times come from the segment's own list, or from the
     * fallback list when the segment has none and the fallback has one time per coordinate.
     */
    private static List<TrackPoint> points(LatLonKML segment, List<String> fallbackTimes) {
        List<TrackPoint> result = new ArrayList<TrackPoint>();
        List<?> coordinates = segment.getlstcoordenadaskey();
        if (coordinates == null) {
            return result;
        }
        List<?> times = segment.getfechagps();
        if ((times == null || times.isEmpty()) && fallbackTimes != null
                && fallbackTimes.size() == coordinates.size()) {
            times = fallbackTimes;
        }
        for (int i = 0; i < coordinates.size(); i++) {
            Object entry = coordinates.get(i);
            if (entry == null) {
                continue;
            }
            String[] parts = entry.toString().split(",");
            if (parts.length < 2) {
                continue;
            }
            String lon = parts[0].trim();
            String lat = parts[1].trim();
            try {
                Double.parseDouble(lon);
                Double.parseDouble(lat);
            } catch (NumberFormatException e) {
                continue;
            }
            Object time = (times != null && i < times.size()) ? times.get(i) : null;
            result.add(new TrackPoint(lon, lat, time == null ? null : xmlTime(time.toString())));
        }
        return result;
    }

    private static String segmentName(LatLonKML segment) {
        String start = Util.formatDateTime(segment.getstartDate());
        String end = Util.formatDateTime(segment.getendDate());
        if (start.length() == 0) {
            return end;
        }
        if (end.length() == 0) {
            return start;
        }
        return start + " - " + end;
    }

    /**
     * The segment's figures as text, or "" when it has no time and no distance (for example a
     * route imported for navigation).
     */
    private static String describe(LatLonKML segment) {
        if (isZero(segment.getminutes()) && isZero(segment.getkms())) {
            return "";
        }
        boolean imperial = UnitLocale.getDefault() == UnitLocale.Imperial;
        String currency;
        switch (segment.getcurrency()) {
            case 1:
                currency = "$";
                break;
            case 2:
                currency = "£";
                break;
            default:
                currency = "€";
                break;
        }
        String fuelUnit = segment.getunit() == 0 ? "L" : "G";

        StringBuilder text = new StringBuilder();
        text.append("Time: ").append(value(segment.getminutes())).append(" min\n");
        text.append("Distance: ").append(value(segment.getkms())).append(imperial ? " Mi" : " Km").append('\n');
        text.append("Average speed: ").append(value(segment.getvel())).append(imperial ? " mph" : " km/h").append('\n');
        text.append("Fuel: ").append(value(segment.getfuel())).append(' ').append(fuelUnit).append('\n');
        text.append("Cost: ").append(value(segment.getcost())).append(' ').append(currency);
        return text.toString();
    }

    private static boolean isZero(String number) {
        if (number == null || number.trim().length() == 0) {
            return true;
        }
        try {
            return Double.parseDouble(number.trim()) == 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static String value(String number) {
        if (number == null || number.trim().length() == 0 || number.trim().equals("null")) {
            return "0";
        }
        return number.trim();
    }

    private static void appendElement(StringBuilder xml, String name, String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    private static void appendPoint(StringBuilder xml, String name, TrackPoint point) {
        xml.append("<Placemark>\n");
        xml.append("<name>").append(escape(name)).append("</name>\n");
        if (point.time != null) {
            xml.append("<TimeStamp><when>").append(point.time).append("</when></TimeStamp>\n");
        }
        xml.append("<Point><coordinates>").append(point.lon).append(',').append(point.lat)
                .append("</coordinates></Point>\n");
        xml.append("</Placemark>\n");
    }

    /** A yyyyMMddHHmmss UTC time as an XML dateTime, e.g. "2024-03-05T14:30:00Z"; null if invalid. */
    private static String xmlTime(String gpsTime) {
        if (gpsTime == null || gpsTime.trim().length() != SERVER_TIME_FORMAT.length()) {
            return null;
        }
        try {
            SimpleDateFormat in = new SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            in.setLenient(false);
            SimpleDateFormat out = new SimpleDateFormat(XML_TIME_FORMAT, Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            return out.format(in.parse(gpsTime.trim()));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String baseName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&apos;");
                    break;
                default:
                    result.append(c);
                    break;
            }
        }
        return result.toString();
    }

    private static File routesFolder(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, ROUTES_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    private static void write(File file, String content) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /** Shows the saved file's path in a Toast, posted to the main thread. */
    private static void notifySaved(final Context context, final File file) {
        if (context == null) {
            return;
        }
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (RuntimeException e) {
            // The file is already written; a missing message must not turn into a failure.
        }
    }
}
