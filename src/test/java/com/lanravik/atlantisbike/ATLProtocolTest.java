/*
 * Pins the exact command strings that ATLProtocol builds for each tracker model, keyed by a
 * numeric device type id. Most helpers take the type id first and return the literal text
 * UNSUPPORTED for models they have no command for. Two mode-driven helpers return an empty string
 * for some modes instead. The first test fixes the id-to-type mapping that every later assertion
 * relies on.
 */
package com.lanravik.atlantisbike;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ATLProtocolTest {

    @Test
    public void deviceTypesMapFromTheirIdsAndUnknownIdsAreUnsupported() {
        // Ids used throughout: 39 GMT100, 45 GMT200, 82 ATL100, 54 CONCOX, 13 VT10, 56 OPENAPP, 59
        // PROMO.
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
        // Each model speaks its own dialect: GMT200 gets an AT+ command ending in FFFF$, ATL100 a
        // plain word, CONCOX a word ending in '#', and OPENAPP has none.
        assertEquals("AT+GTRTO=gmt200,1,,,,,,FFFF$", ATLProtocol.getLocateDeviceCommand(45));
        assertEquals("GETPOSITION?", ATLProtocol.getLocateDeviceCommand(82));
        assertEquals("WHERE#", ATLProtocol.getLocateDeviceCommand(54));
        assertEquals("UNSUPPORTED", ATLProtocol.getLocateDeviceCommand(56));
        // The second locate command exists only for CONCOX, so GMT200 gets UNSUPPORTED here.
        assertEquals("GPSON,5#", ATLProtocol.getLocateDeviceCommand2(54));
        assertEquals("UNSUPPORTED", ATLProtocol.getLocateDeviceCommand2(45));
    }

    @Test
    public void velocityAlertCarriesTheSpeedOnlyWhenEnabled() {
        // For CONCOX the enabled form carries 20 and the given speed 90, while the disabled form
        // drops every parameter.
        assertEquals("SPEED,ON,20,90,0#", ATLProtocol.getVelocityAlertCommand(54, true, "90"));
        assertEquals("SPEED,OFF#", ATLProtocol.getVelocityAlertCommand(54, false, "90"));
        // GMT200 keeps the speed 90 in both states; only the second field changes, from 2 when
        // enabled to 0 when disabled.
        assertEquals("AT+GTSPD=gmt200,2,0,90,,,,,,,,,,,,,,,,,,FFFF$", ATLProtocol.getVelocityAlertCommand(45, true, "90"));
        assertEquals("AT+GTSPD=gmt200,0,0,90,,,,,,,,,,,,,,,,,,FFFF$", ATLProtocol.getVelocityAlertCommand(45, false, "90"));
        assertEquals("UNSUPPORTED", ATLProtocol.getVelocityAlertCommand(82, true, "90"));
    }

    @Test
    public void inputsOutputsAndMovementFollowTheDeviceType() {
        // GMT100 commands use their own gmt100 prefix and field layout.
        assertEquals("AT+GTDIS=gmt100,,,,,,1,,,,,,,,FFFF$", ATLProtocol.getDigitalInput1SetCommand(39, true));
        assertEquals("UNSUPPORTED", ATLProtocol.getDigitalInput1SetCommand(54, true));
        // The ATL100 output command has no terminating '#', unlike the CONCOX one below.
        assertEquals("SETOUT,1,0", ATLProtocol.getDigitalOutput1SetCommand(82, false));
        assertEquals("RELAY,1#", ATLProtocol.getDigitalOutput1SetCommand(54, true));
        assertEquals("UNSUPPORTED", ATLProtocol.getDigitalOutput1SetCommand(56, true));
        // For GMT200 the "8" and "5" arguments still land in fixed comma positions even with every
        // flag false.
        assertEquals("AT+GTTOW=gmt200,0,,,,0,0,,,8,,5,,,,,,,,,FFFF$", ATLProtocol.getUnauthorizedMovementSetCommand(45, false, "8", false, "5"));
        assertEquals("SETMOVING,ON,2,5,10,1,1,8", ATLProtocol.getUnauthorizedMovementSetCommand(82, true, "8", true, "5"));
        // When disabling, CONCOX ignores every numeric argument.
        assertEquals("SENALM,OFF#", ATLProtocol.getUnauthorizedMovementSetCommand(54, false, "8", true, "5"));
        assertEquals("UNSUPPORTED", ATLProtocol.getUnauthorizedMovementSetCommand(13, true, "8", true, "5"));
        // The CONCOX sensitivity level 3 passes through even when the flag is false.
        assertEquals("LEVEL,3#", ATLProtocol.getSensibilitySetCommandCONCOX(54, false, "3"));
        assertEquals("UNSUPPORTED", ATLProtocol.getSensibilitySetCommandCONCOX(82, true, "3"));
    }

    @Test
    public void batteryAndAlarmCommandsFollowTheDeviceType() {
        // Disabled GMT200 keeps the 12000 threshold but drops the 250 argument.
        assertEquals("AT+GTEPS=gmt200,0,,12000,,,,,,,,,,,FFFF$", ATLProtocol.getLowVehicleBatteryCommand(45, false, "250", "12000"));
        assertEquals("EXBATALM,ON,0,12000,250,10#", ATLProtocol.getLowVehicleBatteryCommand(54, true, "250", "12000"));
        // For ATL100 the inputs are transformed, not copied: threshold 11500 comes out as 11510
        // and 250 as 125.
        assertEquals("SETLOWPOWALM,ON,11510,125,10", ATLProtocol.getLowVehicleBatteryCommand(82, true, "250", "11500"));
        assertEquals("UNSUPPORTED", ATLProtocol.getLowVehicleBatteryCommand(59, true, "250", "11500"));
        assertEquals("POWERALM,ON,0,5,1,0#", ATLProtocol.getSabotageBatCommandConcox(54, true));
        assertEquals("UNSUPPORTED", ATLProtocol.getSabotageBatCommandConcox(45, true));
        assertEquals("BATALM,OFF#", ATLProtocol.getLowInternalCommandConcox(54, false));
        assertEquals("SETPOWERALM,OFF,5", ATLProtocol.getLowInternalCommandConcox(82, false));
        assertEquals("UNSUPPORTED", ATLProtocol.getLowInternalCommandConcox(45, true));
        // Five boolean flags fold into one numeric field; only GMT200 supports this command here.
        assertEquals("AT+GTCFG=gmt200,,,,,,,,,,8008,,,,,,,,,,,FFFF$", ATLProtocol.getExtraAlertsCommand(45, true, false, true, true, false));
        assertEquals("UNSUPPORTED", ATLProtocol.getExtraAlertsCommand(54, true, true, true, true, true));
        assertEquals("ADT,OFF#", ATLProtocol.getMotionStatusCommand(54, false));
        assertEquals("UNSUPPORTED", ATLProtocol.getMotionStatusCommand(45, true));
    }

    @Test
    public void jammingZoneTrackingAndModesFollowTheDeviceType() {
        // Disabled GMT200 jamming still carries the 20 and 3 arguments.
        assertEquals("AT+GTJDC=gmt200,0,20,,3,10,10,,0,0,,,,FFFF$", ATLProtocol.getInhibitionCommand(45, false, "20", "3", true));
        // ATL100 ignores every parameter and only switches the alarm on.
        assertEquals("SETJAMALM,ON", ATLProtocol.getInhibitionCommand(82, true, "20", "3", true));
        assertEquals("UNSUPPORTED", ATLProtocol.getInhibitionCommand(54, true, "20", "3", true));
        // GMT100 and GMT200 use different field layouts for the same jamming command.
        assertEquals("AT+GTJBS=gmt100,1,,60,30,1,,30,30,1,1,60,,,,FFFF$", ATLProtocol.getInhibitionCommand2(39, true));
        assertEquals("AT+GTJBS=gmt200,0,,60,30,1,1,900,,,,FFFF$", ATLProtocol.getInhibitionCommand2(45, false));
        // GMT200 keeps the argument order: longitude 2.17 before latitude 41.38, then the radius
        // 200.
        assertEquals("AT+GTGEO=gmt200,0,3,2.17,41.38,200,30,,,,,,,,,FFFF$", ATLProtocol.getSecurityZoneCommand(45, "3", "2.17", "41.38", "200"));
        assertEquals("UNSUPPORTED", ATLProtocol.getSecurityZoneCommand(54, "3", "2.17", "41.38", "200"));
        // CONCOX swaps them, writing 41.38 then 2.17, followed by the radius 200 and the OUT
        // direction.
        assertEquals("FENCE,ON,0,41.38,2.17,200,OUT,0#", ATLProtocol.getSecZoneCommandConcox(54, true, "OUT", "2.17", "41.38", "200"));
        // Disabling needs no coordinates; empty strings still give FENCE,OFF#.
        assertEquals("FENCE,OFF#", ATLProtocol.getSecZoneCommandConcox(54, false, "", "", "", ""));
        assertEquals("UNSUPPORTED", ATLProtocol.getSecZoneCommandConcox(45, true, "", "", "", ""));
        // Enabled tracking repeats the interval 60 twice, while disabled tracking ignores it and
        // gives TIMER,20,0#.
        assertEquals("TIMER,60,60#", ATLProtocol.getTrackCommandConcox(54, true, "60"));
        assertEquals("TIMER,20,0#", ATLProtocol.getTrackCommandConcox(54, false, "60"));
        // ATL100 mode 1 yields fixed values that echo neither the 60s nor 1000, and mode 0 yields
        // an empty string rather than UNSUPPORTED.
        assertEquals("SETTRACK,20,20,200,30,3", ATLProtocol.getEmergencyTrackCommand(82, 1, "60", "60", 1000));
        assertEquals("", ATLProtocol.getEmergencyTrackCommand(82, 0, "60", "60", 1000));
        assertEquals("UNSUPPORTED", ATLProtocol.getEmergencyTrackCommand(54, 1, "60", "60", 1000));
        // In GMT200 mode 2 the "30" appears twice, while 86399 and 50 do not appear literally, so
        // both are converted first.
        assertEquals("AT+GTFRI=gmt200,4,0,,0,0000,0000,30,30,200,1000,,20,83000,,,,,FFFF$", ATLProtocol.getEmergencyTrackCommandDesc(45, 2, "30", "86399", 50));
        // ATL100 keeps the distance 200 when switching off, whereas CONCOX drops it.
        assertEquals("SETDISPALM,OFF,200", ATLProtocol.getDesNoAutCommandConcox(82, false, "200"));
        assertEquals("MOVING,OFF#", ATLProtocol.getDesNoAutCommandConcox(54, false, "200"));
        assertEquals("UNSUPPORTED", ATLProtocol.getDesNoAutCommandConcox(45, true, "200"));
        assertEquals("AT+GTCFG=gmt200,,,,,,,,,,,,,,,,,2,,,,FFFF$", ATLProtocol.getModeCargaCommand(45, 0));
        assertEquals("UNSUPPORTED", ATLProtocol.getModeCargaCommand(54, 1));
        assertEquals("AT+GTRTO=gmt200,9,,,,,,FFFF$", ATLProtocol.getLevelBatteryCommand(45));
        assertEquals("UNSUPPORTED", ATLProtocol.getLevelBatteryCommand(82));
        // getSaveModeCommand takes only a mode, with no device type: mode 1 gives a GMT200 command
        // and mode 3 an empty string.
        assertEquals("AT+GTSRI=gmt200,3,,,,,,,,5,1,,1,,,FFFF$", ATLProtocol.getSaveModeCommand(1));
        assertEquals("", ATLProtocol.getSaveModeCommand(3));
    }
}
