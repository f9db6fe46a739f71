/*
 * Keeps textwan settings in a property store named "textwan" and creates the textwan and voicewan
 * directories under the host base path. getInstance() lazily builds one shared instance on first
 * use. The getters fall back to built-in defaults: a lifetime of 00:00:10 in dd:hh:mm, which is
 * ten minutes, and a maximum size of 1024.
 */
package casa.dodwanapp.textwan;

import casa.dodwan.util.ServiceEnvironment;
import casa.dodwan.util.SystemEnvironment;

import java.io.File;
import java.io.IOException;

public class TextwanEnvironment extends ServiceEnvironment {
	
	public static final String AUDIO_PLAYER_PROPERTY = "textwan.audioplayer";

	private static TextwanEnvironment instance;
	public static TextwanEnvironment getInstance() {
		if (instance == null) {
			instance = new TextwanEnvironment();
		}
		return instance;
	}

	private static final String DEFAULT_LIFETIME = "00:00:10"; /* dd:hh:mm */
	private static final int DEFAULT_MAXSIZE = 1024;
	private File textwanDir;
	private File voicewanDir;

	public TextwanEnvironment() {
		super("textwan");

		// The default is written only when no value is set, so a lifetime the user has already
		// stored is kept.
		if (properties.getString("textwan.default_lifetime", null) == null) {
			properties.setString("textwan.default_lifetime", DEFAULT_LIFETIME);
		}

		textwanDir = new File(SystemEnvironment.getBaseHostPath(),"textwan");
		if (!textwanDir.exists()) {
			System.out.println("textwan.TextwanEnvironment(): creating "+textwanDir);
			textwanDir.mkdirs();
		}

		// TextwanReceptionListener stores received voice files in this directory.
		voicewanDir = new File(SystemEnvironment.getBaseHostPath(),"voicewan");
		if (!voicewanDir.exists()) {
			System.out.println("textwan.TextwanEnvironment(): creating "+voicewanDir);
			voicewanDir.mkdirs();
		}
	}

	/**
	 * Saving goes through the property store, so changes made with the setters persist only after
	 * this call.
	 */
	public void saveUserConfiguration() throws IOException { properties.saveUserConfiguration(); }

	public File getVoicewanDir() { return voicewanDir; }
	public File getTextwanDir() { return textwanDir; }

	public String getAudioPlayer() {
		return properties.getString(AUDIO_PLAYER_PROPERTY, null);
	}
	public void setAudioPlayer(String player) {
		properties.setString(AUDIO_PLAYER_PROPERTY, player);
	}
	
	public int getMaxSize() {
		return properties.getInteger("textwan.max_size", DEFAULT_MAXSIZE);
	}
	public void setMaxSize(int maxSize) {
		properties.setInteger("textwan.max_size", maxSize);
	}
	public String getDefaultLifetime() {
		return properties.getString("textwan.default_lifetime", DEFAULT_LIFETIME);
	}
	public void setDefaultLifetime(String lifetime) {
		properties.setString("textwan.default_lifetime", lifetime);
	}

}
