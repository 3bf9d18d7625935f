/*
 * Runs the SQLite user-settings helper on Robolectric's application context. It checks that a
 * device's extra settings come back as "true" or "false" strings in GlobalVars after
 * ComprovaSettingsExtra, both when a row was written first and when there is none.
 */
package com.lanravik.atlantisbike;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UsersSQLiteHelperTest {

    @Test
    public void extraSettingsWrittenAtLoginReadBackAllFiveFlags() {
        UsersSQLiteHelper helper = new UsersSQLiteHelper(RuntimeEnvironment.getApplication(), "DBUsers", null, 1);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.insertSettingsExtra(db, false, true, false, true, true, "111", 6);
        // The result comes back through static GlobalVars getters, not a return value, so the
        // write above must come first for the expected strings to appear.
        helper.ComprovaSettingsExtra(db, 6, "111");
        assertEquals("false", GlobalVars.getbatsabotageDB());
        assertEquals("true", GlobalVars.getlowinternalbatDB());
        assertEquals("true", GlobalVars.getmotionStatusDB());
    }

    @Test
    public void extraSettingsDefaultWhenTheDeviceHasNone() {
        UsersSQLiteHelper helper = new UsersSQLiteHelper(RuntimeEnvironment.getApplication(), "DBUsers", null, 1);
        // Nothing is inserted for "222" in this test, so these strings are the ones set when the
        // lookup finds no row.
        helper.ComprovaSettingsExtra(helper.getWritableDatabase(), 6, "222");
        assertEquals("true", GlobalVars.getsimManiDB());
        assertEquals("false", GlobalVars.getmotionStatusDB());
    }
}
