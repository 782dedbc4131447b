/*
 * Activity whose only behavior is inflating the help_act layout in onCreate; it keeps no state and
 * handles no input.
 */
package com.zallezo.clicker.acts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zallezo.clicker.R;

/** Shows the app's help text. */
public class HelpAct extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_act);
	}
}
