package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import example.voice.VoiceServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The game script's part, which is the engine's and not here: launches AppActivity under
 * Robolectric and calls Tools by name, line by line, as jsb.reflection.callStaticMethod does.
 * Not a test; the README's start command runs it:
 * mvn -q test -Dtest=GameScript -Dscript=FILE [-Dmic=PCM] [-Dbattery=0-100]
 */
@RunWith(RobolectricTestRunner.class)
public class GameScript {

	@Test
	public void run() throws Exception {
		String mic = System.getProperty("mic");
		AppActivity activity = launch(Integer.parseInt(System.getProperty("battery", "80")),
				mic == null ? new byte[0] : Files.readAllBytes(new File(mic).toPath()));
		VoiceServer server = new VoiceServer(new File("target/voice-server"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
		int printed = 0;
		for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
			String[] words = line.trim().split(" ", 2);
			if (words[0].isEmpty())
				continue;
			String arg = words.length > 1 ? words[1] : "";
			System.out.println("> " + line.trim());
			if (words[0].equals("wait")) {
				pass(Long.parseLong(arg));
			} else {
				if (new File(arg).exists())
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(arg)), new ShadowMediaPlayer.MediaInfo(1000, 0));
				Object result = call(words[0], arg, activity);
				if (result != null)
					System.out.println("= " + result);
				pass(0);
			}
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
			for (; printed < logs.size(); printed++)
				System.out.println("engine: " + logs.get(printed).msg);
		}
		server.stop();
	}

	/**
	 * Launches the app with the battery at the given level and the microphone giving pcm
	 * (16-bit mono 44100 Hz) in real time, then silence.
	 */
	static AppActivity launch(int battery, final byte[] pcm) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Robolectric's min buffer size for stereo is not a whole stereo frame, so AudioRecord
		// refuses it: the probe records in mono here.
		Tools.channelConfig = AudioFormat.CHANNEL_IN_MONO;
		ShadowEnvironment.setExternalStoragePublicDirectory(new File("target/sdcard").toPath());
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int offset;

			@Override
			public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				for (int i = 0; i < sizeInBytes; i++, offset++)
					audioData[offsetInBytes + i] = offset < pcm.length ? pcm[offset] : 0;
				try {
					Thread.sleep(sizeInBytes * 1000L / 88200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** Calls the static method of Tools by name with the argument, or the activity for a Context. */
	static Object call(String name, String arg, Context context) throws Exception {
		for (Method method : Tools.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				Class<?>[] types = method.getParameterTypes();
				if (types.length == 0)
					return method.invoke(null);
				return method.invoke(null, types[0] == Context.class ? context : arg);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Lets the time pass while the main looper runs. */
	static void pass(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
