package assistant.engine.u;

import android.content.BroadcastReceiver;

/**
 * Broadcast receiver to hide overlays
 */
public abstract class HideOverlaysReceiver extends BroadcastReceiver {

}
