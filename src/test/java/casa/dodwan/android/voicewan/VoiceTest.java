/*
 * Records a voice message to the desktop user and checks that the desktop node stores the same
 * bytes. It then plays a message sent from the desktop and checks that playback ends after its
 * two-second duration. Finally it checks that pausing and resuming the play screen during
 * playback, and the record screen during recording, leaves the buttons usable.
 */
package casa.dodwan.android.voicewan;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import casa.dodwan.android.MainTabActivity;
import casa.dodwan.android.Nodes;
import casa.dodwan.android.R;
import casa.dodwan.android.textwan.TextBrowseActivity;
import casa.dodwanapp.textwan.VoiceEntry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

	@Test
	public void aVoiceMessageIsRecordedAndSentAndOneReceivedIsPlayed() throws Exception {
		TextBrowseActivity browse = Nodes.start(MainTabActivity.TAB_TEXTWAN, TextBrowseActivity.class);
		shadowOf(browse).clickMenuItem(Menu.FIRST + 3);
		AudioRecordActivity record = Nodes.opened(browse, AudioRecordActivity.class);
		record.findViewById(R.id.voiceMsgDestButton).performClick();
		Nodes.pickDesktop(record);
		record.findViewById(R.id.voicewanRecordButton).performClick();
		// what the microphone gives, the recorder being a shadow
		Files.write(new File(record.fileName).toPath(), "said".getBytes());
		record.findViewById(R.id.voicewanStopButton).performClick();
		record.findViewById(R.id.voicewanOkButton).performClick();
		Nodes.answer(browse, record);
		// The desktop node stores received voice files as .3gp files under hosts/desk/voicewan in
		// Nodes.root.
		File voicewan = new File(Nodes.root, "hosts/desk/voicewan");
		Nodes.await(() -> voicewan.list((d, n) -> n.endsWith(".3gp")).length == 1);
		File got = voicewan.listFiles((d, n) -> n.endsWith(".3gp"))[0];
		// The length is awaited separately from the listing. Four is the byte count of "said".
		Nodes.await(() -> got.length() == 4);
		assertTrue(new String(Files.readAllBytes(got.toPath())).equals("said"));

		File voice = new File(Nodes.root, "heard.3gp");
		Files.write(voice.toPath(), "heard".getBytes());
		// The desktop sends the file heard.3gp to the app user as a voice message.
		Nodes.cmd("x voice " + Nodes.ME + " " + voice);
		// The newest list entry must be a VoiceEntry before it is long-clicked.
		Nodes.await(() -> browse.getListAdapter().getCount() > 0 && browse.getListAdapter().getItem(0) instanceof VoiceEntry);
		ListView list = browse.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AudioPlayActivity play = Nodes.opened(browse, AudioPlayActivity.class);
		// Registers media info for the play screen's file: a duration of 2000 ms and a preparation
		// delay of 0. The two-second idle below plays the whole message.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.fileName), new ShadowMediaPlayer.MediaInfo(2000, 0));
		play.findViewById(R.id.voicewanPlayButton).performClick();
		MediaPlayer player = play.mPlayer;
		assertTrue(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// When playback completes, mPlayer goes back to null and the play button is enabled again.
		assertNull(play.mPlayer);
		assertTrue(play.findViewById(R.id.voicewanPlayButton).isEnabled());

		// left while playing, then back
		Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
		play.findViewById(R.id.voicewanPlayButton).performClick();
		instrumentation.callActivityOnPause(play);
		// The activity is paused in the middle of playback, and the full duration passes before it
		// resumes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		instrumentation.callActivityOnResume(play);
		assertTrue(play.findViewById(R.id.voicewanPlayButton).isEnabled());

		// left while recording, then back and stopped
		shadowOf(browse).clickMenuItem(Menu.FIRST + 3);
		record = Nodes.opened(browse, AudioRecordActivity.class);
		record.findViewById(R.id.voicewanRecordButton).performClick();
		instrumentation.callActivityOnPause(record);
		instrumentation.callActivityOnResume(record);
		record.findViewById(R.id.voicewanStopButton).performClick();
		// After recording is paused, resumed and stopped, there is a recording to play, so the
		// play button must be enabled.
		assertTrue(record.findViewById(R.id.voicewanPlayButton).isEnabled());
	}
}
