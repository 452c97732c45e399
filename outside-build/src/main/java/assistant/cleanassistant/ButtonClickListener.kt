/*
 * Clicking the button calls clean() on TaskManager's adapter, then stops the shimmer animation.
 */
package assistant.cleanassistant

import android.view.View
import assistant.engine.shimmer.ShimmerHelper

internal class ButtonClickListener(private val shimmer: ShimmerHelper) : View.OnClickListener {

    override fun onClick(v: View) {
        TaskManager.adapter().clean()
        shimmer.stop()
    }


}
