/*
 * Help activity that fills the screen with the rules string in a text view, wrapped in a scroll
 * view so that long rules can be scrolled; it keeps no state.
 */
package velravan.alexey.knives;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import velravan.alexey.knifes.R;

/**
 * Help screen: shows the rules of the game.
 */
public class Info extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView rules = new TextView(this);
		rules.setText(R.string.rules);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(rules);
		setContentView(scroll);
	}
}
