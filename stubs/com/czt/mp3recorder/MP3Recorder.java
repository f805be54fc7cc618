// Working replacement for the outside library com.czt.mp3recorder (no registry serves it), with
// only the members Tools calls: records 16-bit mono PCM at 44100 Hz from the microphone on its
// own thread and encodes it to MP3 with jump3r as it goes.
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {

	private static final int SAMPLE_RATE = 44100;

	private final File file;
	private AudioRecord audioRecord;
	private Thread thread;
	private volatile boolean recording;
	private volatile int realVolume;
	private volatile int maxVolume;

	public MP3Recorder(File file) {
		this.file = file;
	}

	public void start() throws IOException {
		final FileOutputStream out = new FileOutputStream(file);
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		final LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		// 100 ms of 16-bit samples a read, so the volume follows the voice.
		final byte[] pcm = new byte[SAMPLE_RATE / 10 * 2];
		final byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		realVolume = 0;
		maxVolume = 0;
		recording = true;
		audioRecord.startRecording();
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (recording) {
						int read = audioRecord.read(pcm, 0, pcm.length);
						if (read <= 0)
							continue;
						measure(pcm, read);
						out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
					}
					out.write(mp3, 0, encoder.encodeFinish(mp3));
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				encoder.close();
			}
		});
		thread.start();
	}

	private void measure(byte[] pcm, int length) {
		double sum = 0;
		for (int i = 0; i + 1 < length; i += 2) {
			short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += sample * sample;
		}
		realVolume = (int) Math.sqrt(sum / (length / 2));
		maxVolume = Math.max(maxVolume, realVolume);
	}

	public void stop() {
		recording = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		audioRecord.release();
	}

	public int getRealVolume() {
		return realVolume;
	}

	public int getMaxVolume() {
		return maxVolume;
	}
}
