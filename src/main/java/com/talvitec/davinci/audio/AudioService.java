/*
 * Owns every loaded sample and playing channel, and hands out their integer ids; most public
 * methods find a channel or sample by id and forward the call, returning a default such as 0, -1
 * or false when the id is unknown. Master volume, mute and system pause are kept here and pushed
 * to every channel through UpdateVolume and UpdatePause. Activity pause, resume and focus changes
 * drive the system pause. Channels leave the list only through stop(id), so ones that finished
 * playing still count toward the 16-channel cap in playSample. The constructor calls four native
 * init routines.
 */
package com.talvitec.davinci.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.talvitec.davinci.ActivityService;
import com.talvitec.davinci.DaVinci;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioService 
extends ActivityService
implements MediaPlayer.OnErrorListener
{
	private static final String TAG = "AudioService";

	/**
	 * Checked against the list size in playSample.
	 */
	private static final int SOUND_MAX_CHANNELS = 16;

	private final DaVinci _daVinci;
	private float _masterVolume = 1.0f;
	private boolean _muted = false;
	private boolean _systemPaused = false;
	private List<AudioSample> _samples = new ArrayList<AudioSample>();
	private List<AudioChannel> _channels = new ArrayList<AudioChannel>();
	
	private static float s_masterVolume = 1.0f;
	
	private static native void nativeAudioInitChannel();
	private static native void nativeAudioInitRenderer();
	private static native void nativeAudioInitSample();
	private static native void nativeAudioInitVibration();
	
	public AudioService(final DaVinci daVinci) {
		_daVinci = daVinci;
		
		AudioService.nativeAudioInitRenderer();
		AudioService.nativeAudioInitSample();
		AudioService.nativeAudioInitChannel();
		AudioService.nativeAudioInitVibration();
	}
	
	@Override
	public void onPause() {
		systemPause(true);
	}

	/**
	 * Without window focus the sound stays paused until onWindowFocusChanged(true) arrives.
	 */
	@Override
	public void onResume() {
		if ( _daVinci.hasWindowFocus() ) {
			systemPause(false);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		systemPause(!hasFocus);
	}

	public boolean isPaused() { return _systemPaused;}
	public boolean isMuted() { return _muted;}
	
	public void systemPause(boolean toSet)
	{
		_systemPaused = toSet;
		UpdatePause();
	}
	
	public void playVibration() {
		final Vibrator v = ( Vibrator ) _daVinci.getMainActivity().getSystemService( Context.VIBRATOR_SERVICE );
		
		if ( v != null )
		{
			// Duration in milliseconds.
			v.vibrate(400);
		}
	}
	
	public boolean isVibrationSupported() {
		final Vibrator v = ( Vibrator ) _daVinci.getMainActivity().getSystemService( Context.VIBRATOR_SERVICE );
		return v != null ? v.hasVibrator() : false;
	}
	
	/**
	 * Removing through the iterator avoids a ConcurrentModificationException; the player is
	 * released first and the slot counts again toward the channel cap.
	 */
	public void stop(final int channelId)  { 
		final Iterator<AudioChannel> iter = _channels.listIterator();

		while(iter.hasNext()) {
			final AudioChannel itrChannel = iter.next();
			if (itrChannel.getUniqueId() == channelId)
			{
				itrChannel.stop();
				iter.remove();
			}
		}
	}
	
	public void pause(final int channelId, final boolean toSet)  { 
		final AudioChannel channel = GetAudioChannel(channelId);
		
		if (channel != null) {
			channel.pause(toSet);
		}
	}

	public boolean isPlaying(final int channelId) {
		final AudioChannel channel = GetAudioChannel(channelId);
		
		return channel != null ? channel.isPlaying() : false;
	}

	/**
	 * The loop count is set before the seek, and a seek before preparation is only stored until
	 * onPrepared.
	 */
	public void loop(final int channelId, final int loopCount, final float start)  { 
		final AudioChannel channel = GetAudioChannel(channelId);
		
		if (channel != null) {
			channel.loop(loopCount);
			channel.setPosition(start);
		}
	}
	
	public float getPosition(final int channelId) {
		final AudioChannel channel = GetAudioChannel(channelId);
		
		return channel != null ? channel.getPosition() : 0.0f;
	}
	
	public void setPosition(final int channelId, final float seconds) { 
		final AudioChannel channel = GetAudioChannel(channelId);
		
		if (channel != null) {
			channel.setPosition(seconds);
		}
	}
	
	public float getVolume(final int channelId) {
		final AudioChannel channel = GetAudioChannel(channelId);
		
		return channel != null ? channel.getVolume() : 0.0f;
	}
	
	public void setVolume(final int channelId, final float volumeToSet)  { 
		final AudioChannel channel = GetAudioChannel(channelId);
		
		if (channel != null) {
			channel.setVolume(volumeToSet);
		}
	}
	
	public void setPan(final int channelId, final float panToSet) {
		final AudioChannel channel = GetAudioChannel(channelId);
		
		if (channel != null) {
			channel.setPan(panToSet);
		}
	}
	
	/**
	 * -1 for an unknown sample; a known sample whose preparation has not finished still reports 0.
	 */
	public float getDuration(final int sampleId)  {
		final AudioSample sample = GetAudioSample(sampleId);	
		
		return (sample != null) ? sample.getLength() : -1;
	}

	public int getBytesTotal(final int sampleId) {
		final AudioSample sample = GetAudioSample(sampleId);	
		
		return (sample != null) ? sample.getBytesTotal() : 0;
	}

	public int getBytesLoaded(final int sampleId) {
		// Loading progress is not tracked.
		return 0;
	}
		
	public void mute(final boolean toSet)  { 
		_muted = toSet;
		UpdateVolume();
	}

	public void setMasterVolume(final float toSet)  {
		_masterVolume = toSet;
		UpdateVolume();
	}
	
	public float getMasterVolume() {
		return _masterVolume;
	}
	
	/**
	 * Returns the sample id, or -1 when Init fails, in which case the sample is not kept.
	 */
	public int createSampleFromFile(final String filename, final boolean streaming) {
		int id = -1;
		final AudioSample sample = new AudioSample(_daVinci);
		
		if (sample.Init(filename, streaming, this)) {
			Log.i(TAG, "createSampleFromFile(): success");
			_samples.add(sample);
			id = sample.getUniqueId();
		}
		
		return id;
	}
	
	/**
	 * Returns -1 when the cap is reached or the sample id is unknown.
	 */
	public int playSample(final int sampleId, final boolean paused) {
		int id = -1;
		if (_channels.size() >= SOUND_MAX_CHANNELS) {
			Log.i(TAG, "MAX SOUND CHANNELS REACHED, be sure to call stop on sounds that no longer need to play");
		} else {
			final AudioSample sample = GetAudioSample(sampleId);	
			AudioChannel channel;
			
			if (sample != null && (channel = sample.play(paused, this)) != null) {
				_channels.add(channel);
				id = channel.getUniqueId();
			} else {
				Log.i(TAG, "sample not found:" + String.valueOf(sampleId));
			}
		}
		return id;
	}
	
	/**
	 * Linear search; ids are distinct, so the first match is the only one.
	 */
	private AudioSample GetAudioSample(final int sampleId) {
		final Iterator<AudioSample> iter = _samples.listIterator();
		
		while(iter.hasNext()) {
			final AudioSample sample = iter.next();
			
			if (sample.getUniqueId() == sampleId)
			{
				return sample;
			}
		}
		
		return null;
	}
	
	private AudioChannel GetAudioChannel(final int channelId) {
		final Iterator<AudioChannel> iter = _channels.listIterator();
		
		while(iter.hasNext()) {
			final AudioChannel channel = iter.next();
			
			if (channel.getUniqueId() == channelId)
			{
				return channel;
			}
		}

		return null;
	}
	
	/**
	 * Returning false lets MediaPlayer go on to call the completion listener, so the channel's
	 * onCompletion decides whether to restart or mark itself stopped.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError: what = " + what + ", extra = " + extra);
		return false;
	}

	private void UpdateVolume() {
		final Iterator<AudioChannel> iter = _channels.listIterator();
		
		while(iter.hasNext()) {
			final AudioChannel itrChannel = iter.next();
			itrChannel.updateVolume();
		}
	}
	
	/**
	 * Runs on every system pause change; channels not yet prepared ignore it and pick up the state
	 * in onPrepared.
	 */
	private void UpdatePause() {
		final Iterator<AudioChannel> iter = _channels.listIterator();
		
		while(iter.hasNext()) {
			final AudioChannel itrChannel = iter.next();
			itrChannel.updatePause();
		}
	}
}
