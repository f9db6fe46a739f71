/*
 * Shows who sent a voice message and to whom, shows its length, and plays its audio file on
 * demand. onCreate takes everything from a VoiceEntry under the "ENTRY" extra when present,
 * otherwise only source and destination from the two string extras. startPlaying opens a
 * MediaPlayer and posts this activity on a Handler to fire after the recorded duration, so run()
 * stops playback when the clip should end. The play, OK and cancel buttons are disabled while
 * playing and restored on stop. OK returns the entry as the activity result; cancel returns
 * RESULT_CANCELED.
 */
package casa.dodwan.android.voicewan;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;

import casa.dodwan.android.DodwanApplication;
import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwanapp.textwan.VoiceEntry;

public class AudioPlayActivity extends Activity implements Runnable {

	/**
	 * Intent extra keys, read only when no "ENTRY" extra is supplied.
	 */
	public static final String EXTRA_SOURCE = "casa.dodwan.android.message.Source";
	public static final String EXTRA_DESTINATION = "casa.dodwan.android.message.Destination";

	protected MediaPlayer mPlayer;
	protected String fileName, source, destination;
	protected EditText srcText, destText;
	protected Button okButton, cancelButton;
	protected ImageButton recordButton, playButton, stopButton;
	protected Chronometer chrono, chronoEnd;
	/**
	 * Length of the message in milliseconds; it drives both the end label and the auto-stop timer,
	 * and stays 0 when there is no entry.
	 */
	protected long duration;
	protected VoiceEntry entry;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.audio_player);
		setTitle(DodwanApplication.getInstance().tabActivity.getTitle());

		this.okButton = (Button) findViewById(R.id.voicewanOkButton);
		this.cancelButton = (Button) findViewById(R.id.voicewanCancelButton);
		this.recordButton = (ImageButton) findViewById(R.id.voicewanRecordButton);
		this.playButton = (ImageButton) findViewById(R.id.voicewanPlayButton);
		this.stopButton = (ImageButton) findViewById(R.id.voicewanStopButton);
		this.chrono = (Chronometer) findViewById(R.id.chronometer);
		this.chronoEnd = (Chronometer) findViewById(R.id.chronometerEnd);
		this.srcText = (EditText) findViewById(R.id.voiceMsgSrc);
		this.destText = (EditText) findViewById(R.id.voiceMsgDest);

		// Recording is unavailable here, and stop only becomes enabled once playback has started.
		this.recordButton.setEnabled(false);
		this.stopButton.setEnabled(false);
		this.okButton.setText(R.string.reply);

		// Only a VoiceEntry supplies fileName and duration; the plain-extras path leaves them at
		// their defaults.
		Object o = getIntent().getExtras().get("ENTRY");
		if (o != null) {
			entry = (VoiceEntry) o;
			source = entry.getSource();
			destination = entry.getDestination();
			fileName = entry.getFile().getAbsolutePath();
			duration = entry.getDuration();

		} else {
			source = (String) getIntent().getCharSequenceExtra(EXTRA_SOURCE);
			destination = (String) getIntent().getCharSequenceExtra(EXTRA_DESTINATION);
		}

		srcText.setText(ContactsUtils.getDisplayName(source));
		destText.setText(ContactsUtils.getDisplayNames(destination));
		// Minutes and seconds from milliseconds, e.g. 75500 ms gives 75 s, then "01" and "15",
		// shown as "01:15".
		chronoEnd.setText(format(duration / 1000L / 60L) + ":" + format(duration / 1000L % 60L));
	}

	/**
	 * Left-pads values below 10 with one zero: 7 becomes "07", 42 stays "42", and 125 is not cut
	 * down.
	 */
	private String format(long t) {
		if (t < 10) {
			return "0" + t;
		} else {
			return t + "";
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes the pending auto-stop before releasing the player, so the handler does not call
		// stopPlaying again later.
		if (mPlayer != null) {
			resetTimer();
			stopPlaying();
		}
	}

	protected void startPlaying() {
		setButtonsEnabled(false);
		chrono.setBase(SystemClock.elapsedRealtime());
		chrono.start();
		// A new player is created for every play and released in stopPlaying.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(fileName);
			mPlayer.prepare();

			// Posted after prepare and just before start, so the callback fires about duration ms
			// into playback and run() stops it.
			setTimer(duration);
			mPlayer.start();
			stopButton.setEnabled(true);
		} catch (Exception e) {
			Log.e("DodwanDroid", "AudioPlayActivity#startPlaying:" + e.getMessage() + " (" + fileName + ")");
			e.printStackTrace();
			setButtonsEnabled(true);
			stopButton.setEnabled(false);
		}
	}

	/**
	 * Stops and releases the player and clears mPlayer; exceptions are only logged, and if one is
	 * thrown the buttons are left as they were.
	 */
	protected void stopPlaying() {
		try {
			stopButton.setEnabled(false);
			chrono.stop();
			chrono.setBase(SystemClock.elapsedRealtime());
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			setButtonsEnabled(true);
		} catch (Exception ex) {
			Log.e("DodwanDroid", "AudioPlayActivity#stopPlaying:" + ex.getMessage() + " (" + fileName + ")");
			ex.printStackTrace();
		}
	}

	/**
	 * The stop button is not included; callers set it themselves.
	 */
	protected void setButtonsEnabled(boolean b) {
		playButton.setEnabled(b);
		okButton.setEnabled(b);
		cancelButton.setEnabled(b);
	}

	/**
	 * Returns whatever entry is held, which is null when the activity was opened with plain
	 * extras.
	 */
	public void okPressed(View v) {
		Intent data = new Intent();
		data.putExtra("ENTRY", entry);
		setResult(RESULT_OK, data);
		finish();
	}

	public void cancelPressed(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void playPressed(View v) {
		startPlaying();
	}

	public void stopPressed(View v) {
		stopPlaying();
	}

	/**
	 * Created during construction on the UI thread, so run() executes there too.
	 */
	private Handler handler = new Handler();

	/**
	 * Clears any earlier callback first, so at most one auto-stop is queued; postAtTime expects a
	 * time on the uptimeMillis clock.
	 */
	protected void setTimer(long timeout) {
		resetTimer();
		handler.postAtTime(this, SystemClock.uptimeMillis() + timeout);
	}

	protected void resetTimer() {
		handler.removeCallbacks(this);
	}

	/**
	 * Called by the handler when the timer set in startPlaying expires.
	 */
	public void run() {
		stopPlaying();
	}

}
