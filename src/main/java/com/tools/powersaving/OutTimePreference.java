/*
 * A preference row with a white label and a spinner for the system screen-off timeout. When the
 * view is built, getTimeoutIndex turns the current setting into a spinner position. The selection
 * listener writes the chosen position back as milliseconds. title and options must be set before
 * the view is created. options needs at least ten entries, in the order of the positions the
 * listener maps: 6 s, 15 s, 30 s, 1, 2, 5, 10, 15 and 30 minutes, then never.
 */
package com.tools.powersaving;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class OutTimePreference extends Preference {

	private Context context;
	public String title;
	public String[] options;

	protected OutTimePreference(Context context)
	{
		super(context);
		this.context = context;
	}

	public int getTimeoutIndex()
	{
		// The setting is stored in milliseconds and read here in seconds; a missing setting
		// returns -2, which integer division also turns into 0, so it maps to position 9.
		int timeout = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -2) / 1000;

		switch (timeout)
		{
		case 15:
			return 1;
		case 30:
			return 2;
		case 60:
			return 3;
		case 120:
			return 4;
		case 300:
			return 5;
		case 600:
			return 6;
		case 900:
			return 7;
		case 1800:
			return 8;
		// "never" (-1) becomes 0 after the division
		case 0:
			return 9;
		// 6000 ms maps to position 0, the first option.
		case 6:
			return 0;
		// Any value not listed, such as 45000 ms (45), falls back to position 1, the 15-second
		// option.
		default:
			return 1;
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{

		// With weight 1 each, the label and spinner share the row width equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(15, 10, 15, 10);

		TextView label = new TextView(context);
		label.setTextSize(22.0f);
		label.setTextColor(Color.WHITE);
		label.setText(title);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setLayoutParams(params);

		Spinner spinner = new Spinner(context);
		spinner.setPrompt("Please select");

		ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, 0, options);
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

		spinner.setAdapter(adapter);

		spinner.setSelection(getTimeoutIndex());

		spinner.setLayoutParams(params);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// A position outside 0 to 9 leaves timeout at 0.
					int timeout = 0;

					switch (position)
					{
					case 0:
						timeout = 6 * 1000;
						break;
					case 1:
						timeout = 15 * 1000;
						break;
					case 2:
						timeout = 30 * 1000;
						break;
					case 3:
						timeout = 60 * 1000;
						break;
					case 4:
						timeout = 60 * 1000 * 2;
						break;
					case 5:
						timeout = 60 * 1000 * 5;
						break;
					case 6:
						timeout = 60 * 1000 * 10;
						break;
					case 7:
						timeout = 60 * 1000 * 15;
						break;
					case 8:
						timeout = 60 * 1000 * 30;
						break;
					case 9:
						// Stored as -1, which getTimeoutIndex reads back as position 9.
						timeout = -1;
						break;
					}

					Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{


				}

			});

		layout.addView(label);
		layout.addView(spinner);
		layout.setId(android.R.id.widget_frame);

		return layout;
	}

}
