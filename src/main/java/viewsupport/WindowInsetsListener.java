/*
 * Callback handed a view and its insets that returns insets.
 */
package viewsupport;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

public interface WindowInsetsListener
{

	WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
