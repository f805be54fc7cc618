/*
 * Robolectric tests that launch AppActivity through GameScript.launch, with the battery at 80 and
 * a microphone that replays one second of a 440 Hz tone, then call Tools' static methods as the
 * game script does. Scripts sent to the engine are read back from the bridge's log tag, so
 * assertions check the JavaScript text. Uploads reach a local VoiceServer through the JVM's HTTP
 * proxy settings. Tools keeps its recorder and player in static fields, so stop() ends any
 * recording or playback after each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import example.voice.VoiceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** The jobs as the game's script calls them, with the app launched as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	AppActivity activity;

	@Before
	public void launch() {
		// One second of 16-bit mono samples at 44100 Hz is 88200 bytes.
		byte[] tone = new byte[44100 * 2];
		for (int i = 0; i < tone.length / 2; i++) {
			// Amplitude 10000 of 32767, stored little-endian: the sample 10000 (0x2710) becomes
			// bytes 0x10, 0x27.
			short sample = (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			tone[2 * i] = (byte) sample;
			tone[2 * i + 1] = (byte) (sample >> 8);
		}
		activity = GameScript.launch(80, tone);
	}

	@After
	public void stop() {
		// Static state outlives the test, so leftover recording or playback would reach the next
		// one.
		Tools.stopRecordVoice("");
		Tools.stopVoice("");
	}

	List<String> scripts() throws InterruptedException {
		// Idling the main looper first delivers scripts posted through runOnGLThread, which here
		// runs on the UI thread.
		GameScript.pass(0);
		List<String> scripts = new ArrayList<String>();
		// The log builds up over the whole test, so this returns every script so far, oldest
		// first.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG))
			scripts.add(item.msg);
		return scripts;
	}

	/** Waits up to 3 s for a script from another thread. */
	void awaitScripts() throws InterruptedException {
		// 300 tries of 10 ms give the 3 s limit; the wait ends once any script has arrived.
		for (int i = 0; i < 300 && scripts().isEmpty(); i++)
			Thread.sleep(10);
	}

	File record(String name) throws InterruptedException {
		// Half a second of recording while the looper runs; the result is the file Tools
		// remembered last.
		Tools.newRecordVoive(name);
		GameScript.pass(500);
		Tools.stopRecordVoive(name);
		return Tools.cur_voive_file;
	}

	@Test
	public void appStartsAndHandsScriptsToTheEngine() throws Exception {
		// onCreate must already have published the activity in the static field.
		assertSame(activity, AppActivity.app);
		activity.evalString("$.ready();");
		assertEquals("[$.ready();]", scripts().toString());
	}

	@Test
	public void microphoneProbeStartsACapture() {
		// Works only because launch set a mono channel, which Robolectric's AudioRecord accepts.
		assertTrue(Tools.isHasPermission());
	}

	@Test
	public void recordsAnMp3AndIgnoresASecondStart() throws Exception {
		Tools.newRecordVoive("a.mp3");
		Object first = Tools.mRecorder;
		Tools.newRecordVoive("b.mp3");
		// A second start while recording keeps the first recorder and file.
		assertSame(first, Tools.mRecorder);
		GameScript.pass(500);
		Tools.stopRecordVoive("a.mp3");
		assertNull(Tools.mRecorder);
		// Begin and end times span at least the 500 ms that passed.
		assertTrue(Tools.EndTime - Tools.BeginTime >= 500);
		byte[] mp3 = Files.readAllBytes(Tools.cur_voive_file.toPath());
		assertEquals("a.mp3", Tools.cur_voive_file.getName());
		assertTrue(mp3.length > 1000);
		// 0xFF is the first byte of an MPEG frame sync, so the file starts with encoded audio.
		assertEquals((byte) 0xff, mp3[0]);
	}

	@Test
	public void stopWithNothingRecordingDoesNothing() {
		// A marker end time shows the stop left the timing untouched when nothing was recording.
		Tools.EndTime = 7L;
		Tools.stopRecordVoive("");
		assertEquals(7L, (long) Tools.EndTime);
	}

	@Test
	public void volumeWhileRecording() throws Exception {
		// Before any recording the volume is an empty string.
		assertEquals("", Tools.getRealVolumeStr(""));
		Tools.newRecordVoice("v.mp3");
		GameScript.pass(300);
		// The tone's RMS is 10000 / √2 ≈ 7071, so a reading above 5000 shows the volume follows
		// the microphone.
		assertTrue(Integer.parseInt(Tools.getRealVolumeStr("")) > 5000);
		Tools.getMaxVolume("");
		// getMaxVolume answers through a script: a quoted number of two or more digits not
		// starting with 0.
		assertTrue(scripts().get(0).matches("\\$\\.OnVolume\\(\"[1-9][0-9]+\"\\);"));
	}

	@Test
	public void uploadsTheRecordingAndTellsTheScript() throws Exception {
		File voice = record("u.mp3");
		VoiceServer server = serve();
		Tools.uploadCurFile("u.mp3");
		awaitScripts();
		server.stop();
		String script = scripts().get(0);
		// The script carries the same EndTime - BeginTime difference and the URL the server sent,
		// which keeps the voice.example host.
		assertTrue(script, script.matches("\\$\\.OnOverRecord\\(" + (Tools.EndTime - Tools.BeginTime) + ",\"http:.*voice\\.example.*\\.mp3\"\\);"));
		File[] stored = server.folder.listFiles();
		assertEquals(1, stored.length);
		// The server stored exactly the recorded bytes.
		assertArrayEquals(Files.readAllBytes(voice.toPath()), Files.readAllBytes(stored[0].toPath()));
	}

	@Test
	public void failedUploadsReachTheListenerButNotTheScript() throws Exception {
		final List<Integer> codes = new ArrayList<Integer>();
		UploadUtil upload = UploadUtil.getInstance();
		// Codes are captured, then passed on to Tools' own listener to check it sends no script on
		// failure.
		upload.setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {
			public void initUpload(int fileSize) {
			}

			public void onUploadProcess(int uploadSize) {
			}

			public void onUploadDone(int responseCode, String message) {
				codes.add(responseCode);
				Tools.onVoiceUploadProcessListener.onUploadDone(responseCode, message);
			}
		});
		VoiceServer server = serve();
		// VoiceServer has no context for missing.php, so the status is not 200.
		upload.uploadFile(record("f.mp3").getPath(), "file", "http://voice.example/missing.php", new HashMap<String, String>(), "audio/mp3");
		// A path that does not exist gives the file-not-exists code before any connection.
		upload.uploadFile("/no/such.mp3", "file", "http://voice.example/uploadVoice.php", new HashMap<String, String>(), "audio/mp3");
		server.stop();
		assertEquals(2, codes.size());
		assertNotEquals(1, (int) codes.get(0));
		assertNotEquals(1, (int) codes.get(1));
		// The two failures must report different codes.
		assertNotEquals(codes.get(0), codes.get(1));
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void uploadBeforeAnyRecordingCrashesNoThread() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records exceptions escaping any thread, including a background upload.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crashes.add(e);
			}
		});
		Tools.cur_voive_file = null;
		Tools.uploadCurFile("");
		// Gives any background upload time to fail before the handler is restored.
		Thread.sleep(300);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals("[]", crashes.toString());
	}

	VoiceServer serve() throws Exception {
		VoiceServer server = new VoiceServer(Files.createTempDirectory("voice").toFile());
		// Plain HTTP to voice.example now goes to the local server; the properties stay set for
		// the rest of the JVM.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
		return server;
	}

	@Test
	public void playsAndStopsAVoice() throws Exception {
		String path = record("p.mp3").getPath();
		// ShadowMediaPlayer plays only sources given media info; this one lasts 1000 ms with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Tools.playVoive(path);
		MediaPlayer first = Tools.mediaPlayer;
		assertTrue(first.isPlaying());
		// Playing again releases the previous player, leaving it in the END state.
		Tools.playVoive(path);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = Tools.mediaPlayer;
		// playVoice also ends the current player and starts a new one; the $.huifuMusic() script
		// arrives from another thread.
		Tools.playVoice(path);
		awaitScripts();
		assertEquals("[$.huifuMusic();]", scripts().toString());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		assertTrue(Tools.mediaPlayer.isPlaying());
		// Stopping drops the player reference; stopVoice afterwards must cope with no player.
		Tools.stopVoive("");
		assertNull(Tools.mediaPlayer);
		Tools.stopVoice("");
	}

	@Test
	public void anUnreadableVoiceIsNotPlayedAndTheMusicComesBack() throws Exception {
		// An unreadable file leaves no player behind.
		Tools.playVoive("/no/such.mp3");
		assertNull(Tools.mediaPlayer);
		// The music-restore script is still sent when the voice can't be played.
		Tools.playVoice("/no/such.mp3");
		awaitScripts();
		assertEquals("[$.huifuMusic();]", scripts().toString());
		assertNull(Tools.mediaPlayer);
	}

	@Test
	public void createMp3GivesAnUnpreparedPlayer() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/x.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer player = Tools.createMp3("/x.mp3");
		assertEquals(DataSource.toDataSource("/x.mp3"), shadowOf(player).getDataSource());
		// INITIALIZED means the data source is set but prepare has not been called.
		assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(player).getState());
	}

	@Test
	public void networkAndBattery() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's default active network is a connected mobile one.
		assertEquals("mobile", Tools.getWifiStr(""));
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals("none", Tools.getWifiStr(""));
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		assertEquals("none", Tools.getWifiStr(""));
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// The battery level set at launch, a bar, then the network kind.
		assertEquals("80|wifi", Tools.WifiAndPowerStr(""));
		// The broadcast reaches the receiver registered in onCreate, which sends the network kind
		// to the script.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("[$.OnWifiAndPower(\"wifi\");]", scripts().toString());
	}

	@Test
	public void weixinOnlyWhenInstalled() {
		assertFalse(Tools.isWeixinAvilible(activity));
		PackageInfo weixin = new PackageInfo();
		// Installing this package name is what makes the check turn true.
		weixin.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(weixin);
		assertTrue(Tools.isWeixinAvilible(activity));
	}

	@Test
	public void voiceFileIsCreatedAndRemembered() {
		// The file is created empty in a game_voive folder and kept as the current voice file.
		File file = Tools.getCurVoiveFileString("n.mp3");
		assertSame(file, Tools.cur_voive_file);
		assertTrue(file.isFile());
		assertEquals(0, file.length());
		assertEquals("game_voive", file.getParentFile().getName());
	}
}
