/*
 * Extends the player screen to record a new voice message from the microphone into a 3GP file
 * encoded as AMR-NB, whose name holds the current time in milliseconds. The user picks recipients
 * through a picker activity, can play back the recording with the inherited player, and sends it
 * with OK. The recording flag decides whether stop ends recording or playback, and whether onPause
 * must finalise a recording. okPressed builds a VoiceEntry from fileName, destination and the
 * measured duration, then lets the parent return it as the result.
 */
package casa.dodwan.android.voicewan;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import casa.dodwan.android.R;
import casa.dodwan.android.contacts.ContactsUtils;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.textwan.VoiceEntry;

import java.io.File;
import java.io.IOException;

public class AudioRecordActivity extends AudioPlayActivity {

	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int ID_SELECTOR = 0;
	private static final int OUTPUT_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;
	private static final int AUDIO_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;
	protected static final String DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
			+ "My Documents" + File.separator + "My Recordings";
	/**
	 * The "X" is replaced by a timestamp in onCreate.
	 */
	protected static final String FILE_STRING = DIR + File.separator + "dodwan-X.3gp";

	private MediaRecorder mRecorder;
	private Button destButton;
	/**
	 * True only between a successful start and stopRecording.
	 */
	private boolean recording = false;
	/**
	 * Wall-clock time in milliseconds at which the recorder started; duration is measured from it.
	 */
	private long start;

	@Override
	public void onCreate(Bundle b) {
		// The parent has already found the views and read the extras; this overrides its button
		// states for recording mode.
		super.onCreate(b);
		this.destButton = (Button) findViewById(R.id.voiceMsgDestButton);
		// Recipients are changed only through the picker, not by typing.
		this.destText.setEnabled(false);
		this.destButton.setEnabled(true);
		this.playButton.setEnabled(false);
		this.recordButton.setEnabled(true);
		this.okButton.setText(R.string.send);
		// Stays disabled until the first recording stops and setButtonsEnabled(true) turns it on.
		this.okButton.setEnabled(false);
		// The directory tree must exist before the recorder is given a path inside it; the result
		// of mkdirs is not checked.
		File d = new File(DIR);
		if (!d.exists())
			d.mkdirs();
		String now = Long.toString(System.currentTimeMillis());
		// Every "X" in the template becomes the current millisecond count, e.g. 12345 gives a name
		// ending in dodwan-12345.3gp.
		this.fileName = FILE_STRING.replaceAll("X", now);
	}

	@Override
	protected void onPause() {
		// The parent stops playback first; then an active recording is stopped so the file is
		// finalised.
		super.onPause();
		if (recording)
			stopRecording();
		else if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void startRecording() {
		setButtonsEnabled(false);
		this.recording = true;
		mRecorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, output format, output file, encoder, then
			// prepare and start; doing them out of order makes it throw IllegalStateException.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(OUTPUT_FORMAT);
			mRecorder.setOutputFile(fileName);
			mRecorder.setAudioEncoder(AUDIO_ENCODER);
			mRecorder.prepare();
			mRecorder.start();
			// Taken after start() so the measured duration leaves out preparation time.
			start = System.currentTimeMillis();
			chrono.setBase(SystemClock.elapsedRealtime());
			chrono.start();
			// chronoEnd counts up during recording, replacing the total shown by the parent.
			chronoEnd.setBase(SystemClock.elapsedRealtime());
			chronoEnd.start();
			stopButton.setEnabled(true);
		} catch (IOException e) {
			Log.e("DodwanDroid", "AudioRecordActivity#startRecording: " + e.getMessage());
			e.printStackTrace();
			this.recording = false;
			setButtonsEnabled(true);
			stopButton.setEnabled(false);
		}
	}

	private void stopRecording() {
		stopButton.setEnabled(false);
		// Measured from the wall clock before stop; this value becomes the entry's duration and
		// the playback timer.
		duration = System.currentTimeMillis() - start;
		chrono.stop();
		chrono.setBase(SystemClock.elapsedRealtime());
		chronoEnd.stop();
		this.recording = false;
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		// Also enables OK and play now that a file exists.
		setButtonsEnabled(true);
	}

	@Override
	protected void setButtonsEnabled(boolean b) {
		super.setButtonsEnabled(b);
		recordButton.setEnabled(b);
	}

	@Override
	public void okPressed(View v) {
		// With no recipient a toast is shown and the activity stays open.
		if (destination == null || destination.equals("")) {
			Toast.makeText(this, R.string.dest_empty, Toast.LENGTH_SHORT).show();

		} else {
			entry = new VoiceEntry();
			// The sender is the local user's full name, not any source passed in the intent.
			entry.setSource(ContactsEnvironment.getInstance().getMyFullName());
			entry.setDestination(destination);
			File f = new File(fileName);
			entry.setFile(f);
			entry.setDuration(duration);

			// The parent puts the new entry in the result and finishes.
			super.okPressed(v);
		}

	}

	public void recordPressed(View v) {
		startRecording();
	}

	@Override
	public void stopPressed(View v) {
		// Decides which one stop ends, based on the recording flag.
		if (recording) {
			stopRecording();
		} else {
			stopPlaying();
		}
	}

	public void destPressed(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The custom type "casa/id" selects the activity that can pick ids.
		intent.setType("casa/id");
		startActivityForResult(intent, ID_SELECTOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String oldValue = destination;
		// The first pick replaces an empty destination; later picks append with a comma, e.g. "a"
		// then "b" gives "a,b", shown through getDisplayNames.
		if ((requestCode == ID_SELECTOR) && (resultCode == Activity.RESULT_OK)) {
			String s = data.getExtras().getString("SELECTED_ID");
			if (oldValue == null || oldValue.equals("")) {
				destination = s;
				destText.setText(ContactsUtils.getDisplayName(destination));
			} else {
				destination = oldValue + "," + s;
				destText.setText(ContactsUtils.getDisplayNames(destination));
			}
		}
	}
}
