package start;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the phone brings that the app reads: its default notification, ring and alarm sounds. */
public class Host {
    public static void prepare() {
        Context c = RuntimeEnvironment.getApplication();
        Uri sound = Uri.parse("android.resource://" + c.getPackageName() + "/raw/sirena1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String name : new String[]{Settings.System.NOTIFICATION_SOUND, Settings.System.RINGTONE, Settings.System.ALARM_ALERT}) {
            Settings.System.putString(c.getContentResolver(), name, sound.toString());
        }
        for (int type : new int[]{RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, RingtoneManager.getDefaultUri(type)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }
}
