package com.tools.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelsaza.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeoutDialogWritesScreenOffTimeout() throws Exception {
        TimeoutDialog dialog = new TimeoutDialog(activity);
        pick(dialog.findViewById(R.id.list), 4);
        assertEquals(120000, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals("2 min ", ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void volumeDialogSetsStreamsAndSavesThem() {
        VolumeDialog dialog = new VolumeDialog(null, activity);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ((SeekBar) dialog.findViewById(R.id.slider3)).setProgress(max);
        ((SeekBar) dialog.findViewById(R.id.slider4)).setProgress(1);
        assertEquals(" 100%", ((TextView) dialog.findViewById(R.id.text3)).getText().toString());
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(max, activity.getSharedPreferences(activity.getPackageName(), 0).getInt("volume2", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ringerDialogSetsRingerMode() {
        RingerModeDialog dialog = new RingerModeDialog(activity);
        pick(dialog.findViewById(R.id.list), 1);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        pick(new RingerModeDialog(activity).findViewById(R.id.list), 0);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
