package com.gallanex.viacall;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into an uncompressed WAV file at 8000 Hz, mono, 16-bit PCM, the format
 * that Effects processes. The samples are written on a worker thread from start() to stop(), and
 * the 44-byte header gets its sizes when recording stops.
 */
public class ExtAudioRecorder {
	private static final int SAMPLE_RATE = 8000;

	private AudioRecord audioRecorder;
	private RandomAccessFile randomAccessWriter;
	private String filePath;
	private Thread recordingThread;
	private volatile boolean recording = false;
	private int payloadSize = 0;

	/**
	 * Only uncompressed recording exists, which is the only kind the app asks for.
	 */
	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		return new ExtAudioRecorder();
	}

	public void setOutputFile(String path) {
		filePath = path;
	}

	/**
	 * Opens the microphone and the output file, and writes the header with zero sizes.
	 */
	public void prepare() {
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		try {
			randomAccessWriter = new RandomAccessFile(filePath, "rw");
			randomAccessWriter.setLength(0);
			randomAccessWriter.writeBytes("RIFF");
			randomAccessWriter.write(Effects.intToByteArray(0), 0, 4);
			randomAccessWriter.writeBytes("WAVE");
			randomAccessWriter.writeBytes("fmt ");
			randomAccessWriter.write(Effects.intToByteArray(16), 0, 4);
			randomAccessWriter.write(Effects.shortToByteArray((short) 1), 0, 2);
			randomAccessWriter.write(Effects.shortToByteArray((short) 1), 0, 2);
			randomAccessWriter.write(Effects.intToByteArray(SAMPLE_RATE), 0, 4);
			randomAccessWriter.write(Effects.intToByteArray(SAMPLE_RATE * 2), 0, 4);
			randomAccessWriter.write(Effects.shortToByteArray((short) 2), 0, 2);
			randomAccessWriter.write(Effects.shortToByteArray((short) 16), 0, 2);
			randomAccessWriter.writeBytes("data");
			randomAccessWriter.write(Effects.intToByteArray(0), 0, 4);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void start() {
		audioRecorder.startRecording();
		recording = true;
		recordingThread = new Thread(new Runnable() {
			public void run() {
				short[] samples = new short[SAMPLE_RATE / 10];
				byte[] bytes = new byte[samples.length * 2];
				while (recording) {
					int read = audioRecorder.read(samples, 0, samples.length);
					for (int i = 0; i < read; i++) {
						bytes[2 * i] = (byte) (samples[i] & 0xFF);
						bytes[2 * i + 1] = (byte) ((samples[i] >> 8) & 0xFF);
					}
					try {
						if (read > 0) {
							randomAccessWriter.write(bytes, 0, read * 2);
							payloadSize += read * 2;
						}
					} catch (IOException e) {
						e.printStackTrace();
						recording = false;
					}
				}
			}
		});
		recordingThread.start();
	}

	/**
	 * Ends the recording thread and writes the RIFF and data sizes into the header.
	 */
	public void stop() {
		recording = false;
		try {
			recordingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRecorder.stop();
		try {
			randomAccessWriter.seek(4);
			randomAccessWriter.write(Effects.intToByteArray(36 + payloadSize), 0, 4);
			randomAccessWriter.seek(40);
			randomAccessWriter.write(Effects.intToByteArray(payloadSize), 0, 4);
			randomAccessWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void release() {
		audioRecorder.release();
	}
}
