package stats;

import android.content.Context;

/**
 * Keeps the record of the last boot in the "bootHistory" preferences: how many seconds the
 * boot-started apps took to come up after BootService started, and the uptime at that start.
 */
public class BootHistory {

    public static final BootHistory recorder = new BootHistory();

    public void record(Context context, int elapsedSec, int uptimeAtStartSec) {
        context.getSharedPreferences("bootHistory", Context.MODE_PRIVATE).edit()
                .putInt("elapsed", elapsedSec)
                .putInt("uptimeAtStart", uptimeAtStartSec)
                .commit();
    }
}
