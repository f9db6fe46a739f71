package casa.dodwan.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * First launch screen. Its result code is the id of the button pressed, as MainActivity expects.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);
		findViewById(R.id.welcome_ok_button).setOnClickListener(this);
		findViewById(R.id.welcome_cancel_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The result code is the pressed button's view id, welcome_ok_button or
		// welcome_cancel_button, for the caller to compare.
		setResult(v.getId());
		finish();
	}
}
