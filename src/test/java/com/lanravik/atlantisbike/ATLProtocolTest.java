package com.lanravik.atlantisbike;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ATLProtocolTest {

    @Test
    public void deviceTypesMapFromTheirIdsAndUnknownIdsAreUnsupported() {
        assertEquals(ATLProtocol.DeviceType.GMT100, ATLProtocol.getDeviceType(39));
        assertEquals(ATLProtocol.DeviceType.GMT200, ATLProtocol.getDeviceType(45));
        assertEquals(ATLProtocol.DeviceType.ATL100, ATLProtocol.getDeviceType(82));
        assertEquals(ATLProtocol.DeviceType.CONCOX, ATLProtocol.getDeviceType(54));
        assertEquals(ATLProtocol.DeviceType.VT10, ATLProtocol.getDeviceType(13));
        assertEquals(ATLProtocol.DeviceType.OPENAPP, ATLProtocol.getDeviceType(56));
        assertEquals(ATLProtocol.DeviceType.PROMO, ATLProtocol.getDeviceType(59));
        assertEquals(ATLProtocol.DeviceType.UNSUPPORTED, ATLProtocol.getDeviceType(9999));
        assertEquals(ATLProtocol.DeviceType.UNSUPPORTED, ATLProtocol.getDeviceType(0));
    }

    @Test
    public void locateCommandFollowsTheDeviceType() {
        assertEquals("AT+GTRTO=gmt200,1,,,,,,FFFF$", ATLProtocol.getLocateDeviceCommand(45));
        assertEquals("GETPOSITION?", ATLProtocol.getLocateDeviceCommand(82));
        assertEquals("WHERE#", ATLProtocol.getLocateDeviceCommand(54));
        assertEquals("UNSUPPORTED", ATLProtocol.getLocateDeviceCommand(56));
        assertEquals("GPSON,5#", ATLProtocol.getLocateDeviceCommand2(54));
        assertEquals("UNSUPPORTED", ATLProtocol.getLocateDeviceCommand2(45));
    }

    @Test
    public void velocityAlertCarriesTheSpeedOnlyWhenEnabled() {
        assertEquals("SPEED,ON,20,90,0#", ATLProtocol.getVelocityAlertCommand(54, true, "90"));
        assertEquals("SPEED,OFF#", ATLProtocol.getVelocityAlertCommand(54, false, "90"));
        assertEquals("AT+GTSPD=gmt200,2,0,90,,,,,,,,,,,,,,,,,,FFFF$", ATLProtocol.getVelocityAlertCommand(45, true, "90"));
        assertEquals("AT+GTSPD=gmt200,0,0,90,,,,,,,,,,,,,,,,,,FFFF$", ATLProtocol.getVelocityAlertCommand(45, false, "90"));
        assertEquals("UNSUPPORTED", ATLProtocol.getVelocityAlertCommand(82, true, "90"));
    }
}
