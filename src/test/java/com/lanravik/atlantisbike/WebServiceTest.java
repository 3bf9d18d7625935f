/*
 * Checks WebService's URL-building and JSON-reading methods on inline strings, with no network. It
 * covers the form encoding of login parameters and how flat replies and replies wrapped in a "Res"
 * envelope give a result or an error number. It also covers how device and event arrays map onto
 * Device and Events fields, including absent and fractional values.
 */
package com.lanravik.atlantisbike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * JUnit makes a fresh test instance for each test method, so no WebService state carries over
     * between tests.
     */
    private final WebService ws = new WebService();

    @Test
    public void loginUrlEncodesEveryValue() {
        // The seventh argument ends up as the path segment after MCservice.svc, not as a query
        // parameter. A space becomes "+", and "&" and "=" become %26 and %3D, as in form encoding.
        String url = ws.createLoginURL("a b", "p&w=1", "1", "tok", "desc", "ca", "LoginAppV3", "1");
        // endsWith leaves the scheme and host unchecked, and the URL doubles as the failure
        // message.
        assertTrue(url, url.endsWith("MCservice.svc/LoginAppV3?user=a+b&password=p%26w%3D1&platformId=1"
                + "&deviceToken=tok&deviceDesc=desc&language=ca&appType=1"));
    }

    @Test
    public void flatReplyGivesResultOrErrorNumber() {
        assertEquals(1, ws.getResponseLogin("{\"Result\":1,\"DeviceType\":45}"));
        assertEquals(201, ws.getResponseLogin("{\"Result\":0,\"ErrorNumber\":201}"));
        // With Result 0 the ErrorNumber is returned (201). Without one the answer is 0, the same
        // as for text that is not JSON.
        assertEquals(0, ws.getResponseLogin("{\"Result\":0}"));
        assertEquals(0, ws.getResponseLogin("not json"));
        assertEquals(45, ws.getDevType("{\"Result\":1,\"DeviceType\":45}"));
    }

    @Test
    public void nestedReplyReadsResFromTheEnvelope() {
        assertEquals(1, ws.getResponseListDevices("{\"Res\":{\"Result\":1},\"Dev\":[]}"));
        assertEquals(202, ws.getResponseListDevices("{\"Res\":{\"Result\":0,\"ErrorNumber\":202}}"));
        // A top-level Result outside the "Res" envelope is not read, so this reply gives 0.
        assertEquals(0, ws.getResponseListDevices("{\"Result\":1}"));
    }

    @Test
    public void deviceIsReadFromTheFirstEntryWithItsLastPosition() {
        // Only the first Dev entry is mapped. Latitude, longitude, GpsTime and odometer come from
        // its nested LastPosition, and GpsTime stays the raw digit string.
        Device d = ws.getDevice("{\"Res\":{\"Result\":1},\"Dev\":[{\"DeviceName\":\"Bike\",\"DeviceTypeId\":54,"
                + "\"Imei\":\"123\",\"Msisdn\":\"600\",\"ComType\":2,\"Make\":\"M\",\"Model\":\"X\",\"MotionStatus\":1,"
                + "\"Battery\":3.9,\"SupplyVoltage\":12000,\"VoltageUpdateTime\":\"20261218100000\","
                + "\"LastPosition\":{\"Altitude\":10,\"GpsFix\":1,\"GpsTime\":\"20261218100000\",\"Heading\":90,"
                + "\"Latitude\":41.5,\"Longitude\":2.25,\"Speed\":12.5,\"Odometer\":1500}},{\"DeviceName\":\"Other\"}]}");
        assertEquals("Bike", d.deviceName);
        assertEquals(54, d.deviceTypeId);
        assertEquals(41.5f, d.lastPosLatitude, 0);
        assertEquals(2.25f, d.lastPosLongitude, 0);
        assertEquals(1500, d.odom);
        assertEquals(2, d.comType);
        assertEquals("20261218100000", d.lastPosGpsTime);
    }

    @Test
    public void anEventWithoutPositionKeepsNoneOfTheEventBefore() {
        java.util.List<Events> l = ws.getListEvents("{\"Res\":{\"Result\":1},\"Ev\":[{\"EventCode\":10009,\"EventPosition\":"
                + "{\"GpsTime\":\"20240611180000\",\"Latitude\":41.5,\"Longitude\":2.25}},{\"EventCode\":10026}]}");
        assertEquals(41.5f, l.get(0).latitude, 0);
        assertEquals(10026, l.get(1).eventCode);
        // The second event has no EventPosition, so its latitude and gpsTime fall back to 0 and ""
        // rather than the first event's 41.5 and time.
        assertEquals(0f, l.get(1).latitude, 0);
        assertEquals("", l.get(1).gpsTime);
    }

    @Test
    public void aDecimalOdometerIsReadAsWholeUnits() {
        Device d = ws.getDevice("{\"Res\":{\"Result\":1},\"Dev\":[{\"DeviceName\":\"Bike\",\"DeviceTypeId\":54,"
                + "\"Imei\":\"123\",\"Msisdn\":\"600\",\"ComType\":2,\"Make\":\"M\",\"Model\":\"X\",\"MotionStatus\":1,"
                + "\"Battery\":3.9,\"SupplyVoltage\":12000,\"VoltageUpdateTime\":\"20261218100000\","
                + "\"LastPosition\":{\"Altitude\":10,\"GpsFix\":1,\"GpsTime\":\"20261218100000\",\"Heading\":90,"
                + "\"Latitude\":41.5,\"Longitude\":2.25,\"Speed\":12.5,\"Odometer\":1500.5}}]}");
        // Odometer 1500.5 reads as 1500, so the half is not rounded up, while speed keeps its
        // fraction as 12.5f.
        assertEquals(1500, d.odom);
        assertEquals(12.5f, d.lastPosSpeed, 0);
    }
}
