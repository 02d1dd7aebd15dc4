/*
 * Replacement for net.reecam.SimpleAudioTrack, part of the camera maker's SDK, which no registry
 * serves. Written from this app's callers; it hands the camera's sound on to android.media.AudioTrack.
 */
package net.reecam;

import android.media.AudioManager;
import android.media.AudioTrack;

public class SimpleAudioTrack {
	private final int sampleRate, channelConfig, audioFormat;
	private AudioTrack track;

	public SimpleAudioTrack(int sampleRate, int channelConfig, int audioFormat) {
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
	}

	public void init() {
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize,
				AudioTrack.MODE_STREAM);
		track.play();
	}

	public void playAudioTrack(byte[] data, int offset, int length) {
		track.write(data, offset, length);
	}
}
