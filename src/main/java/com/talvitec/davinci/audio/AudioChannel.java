/*
 * Wraps one MediaPlayer for a single playback of a sound, and tracks its own pause flag, volume,
 * pan, pending seek and loop count. play opens the asset or file and starts asynchronous
 * preparation; onPrepared then applies volume, starts playback, and either seeks to a stored
 * position or reapplies the pause state. Effective pause and volume combine this channel's
 * settings with the AudioService's system pause, mute and master volume, so the service calls
 * updatePause and updateVolume whenever those change. After stop releases the player the field is
 * null, and methods that touch the player cannot be used.
 */
package com.talvitec.davinci.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.talvitec.davinci.DaVinci;

import java.io.File;
import java.io.FileInputStream;

public class AudioChannel 
implements
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnSeekCompleteListener
{
	private static final String TAG = "AudioChannel";
	
	/**
	 * Shared by all channels; each constructor takes the next value, so channel ids are distinct
	 * within the process and AudioService can find channels by id.
	 */
	private static int sNextUniqueId = 0;
	
	private final DaVinci _daVinci;
	private AudioService _service;
	private MediaPlayer _mediaPlayer = null;
	private int _uniqueId = 0;
	private boolean _paused = false;
	private boolean _prepared = false;
	private float _channelPan = 0.0f;
	private float _channelVolume = 1.0f;
	/**
	 * Seconds requested before preparation finished; onPrepared applies it.
	 */
	private float _seekPosition = 0.0f;
	private	boolean _stopped = false;
	/**
	 * Read in onCompletion: above 1 replays and counts down, negative replays forever, and 0 or 1
	 * ends playback.
	 */
	private int _loopCount = 0;
	
	public AudioChannel(DaVinci daVinci, AudioService service) {
		_daVinci = daVinci;
		_service = service;
		_uniqueId = sNextUniqueId++;

		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setOnPreparedListener(this);
		// Errors go to the service, whose onError logs and returns false.
		_mediaPlayer.setOnErrorListener(_service);
		_mediaPlayer.setOnCompletionListener(this);
		_mediaPlayer.setOnSeekCompleteListener(this);
	}
	
	/**
	 * Returns false when the asset or file cannot be opened or setDataSource or prepareAsync fails.
	 */
	public boolean play(final String filename, final boolean useAssetManager) {
		// Set before setDataSource and prepareAsync so the stream type applies to this source.
		_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		if (useAssetManager)
        {
			final AssetManager assets = _daVinci.getMainActivity().getApplicationContext().getResources().getAssets();
			AssetFileDescriptor afd;
			
			try {
				afd = assets.openFd(filename);
			} catch (final Exception e) {
				Log.e(TAG, "assets exception", e);
				return false;
			}
			
			if (afd != null) {
		        // The descriptor is closed when this block ends; MediaPlayer does not need it open
		        // after setDataSource returns.
		        try (afd) {
					_mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength()); 
					_mediaPlayer.prepareAsync();
				} catch (final Exception e) {
					Log.e(TAG, "MediaPlayer exception", e);
					return false;
				}
			}
        } 
		else 
        {
        	FileInputStream fis;
        	
        	try {
        		final File file = new File(filename);
            	fis = new FileInputStream (file); 
			} catch (final Exception e) {
				Log.e(TAG, "file exception", e);
				return false;
			}
			
			if (fis != null) {
		        try (fis) {
		            _mediaPlayer.setDataSource(fis.getFD());
		            _mediaPlayer.prepareAsync();
				} catch (final Exception e) {
					Log.e(TAG, "MediaPlayer exception", e);
					return false;
				}
			}
        }
		
		// True only means preparation was requested; sound starts later, in onPrepared.
		return true;
	}
	
	public MediaPlayer getMediaPlayer() {
		return _mediaPlayer;
	}
	
	public void stop() {
		_stopped = true;
		
		// Nulling the field makes later getPosition, setPosition or volume calls fail, so callers
		// drop the channel after stop, as AudioService.stop does.
		_mediaPlayer.release();
		_mediaPlayer = null;
	}
	
	public void pause(final boolean pause) {
		_paused = pause;	
		
		updatePause();
	}
	
	public boolean isPlaying() {
		// Stays true while paused; it turns false only after stop or after the final completion in
		// onCompletion.
		return !_stopped;
	}
	
	public void loop(final int loopCount)
	{
		_loopCount = loopCount;
	}
	
	public float getPosition() {
		return _mediaPlayer.getCurrentPosition() / 1000.0f;		
	}
	
	/**
	 * Before preparation the value is only stored; afterwards it is clamped to the duration, e.g.
	 * 7.5 s on a 5000 ms track gives 7500 > 5000, so seekTo(5000).
	 */
	public void setPosition(float seconds) {
		if (!_prepared)
		{
			_seekPosition = seconds;
		}
		else
		{
			if (seconds*1000 <= _mediaPlayer.getDuration())
			{
				_mediaPlayer.seekTo((int) (seconds*1000));
			}
			else
			{
				_mediaPlayer.seekTo(_mediaPlayer.getDuration());	
			}
		}
	}
	
	public float getVolume() {
		return _channelVolume;	
	}

	public void updateVolume() {
		if ( _service.isMuted() ) {
			_mediaPlayer.setVolume(0.0f, 0.0f);
		} else {
			// Positive pan cuts only the left side and negative pan only the right. Example:
			// volume 0.8, master 0.5, pan 0.25 gives left 0.8*0.5*0.75 = 0.3 and right 0.4.
			final float leftvolume = _channelVolume * _service.getMasterVolume() * (_channelPan > 0.0f ? 1.0f-_channelPan : 1.0f);
			final float rightvolume = _channelVolume * _service.getMasterVolume() * (_channelPan < 0.0f ? 1.0f+_channelPan : 1.0f);

			_mediaPlayer.setVolume( leftvolume,rightvolume );
		}
	}
	
	
	/**
	 * Does nothing before preparation; onPrepared and onSeekComplete call it again, so a pause
	 * requested early still takes effect.
	 */
	public void updatePause() {
		if (_prepared) {
			if (!_stopped) {
				if ( _service.isPaused() || _paused ) {
					_mediaPlayer.pause();			
				} else {
					_mediaPlayer.start();
				}
			}
		}
	}
	
	public void setVolume(final float channelVolume) {
		_channelVolume = channelVolume;
		
		updateVolume();
	}

    public void setPan(final float channelPan) {
		// Values outside -1..1 are silently ignored.
		if (channelPan >= -1 && channelPan <= 1) {
			_channelPan = channelPan;
		}
		
		updateVolume();
	}

    public int getUniqueId() {
    	return _uniqueId;
    }
    
	/**
	 * A seek started in onPrepared ends here, which applies any pause requested before
	 * preparation.
	 */
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		try {
			updatePause();
		} catch (final Exception e) {
			Log.e(TAG, "MediaPlayer::start exception", e);
		}
	}
	
	/**
	 * With loopCount 3: first completion drops it to 2 and replays, second drops it to 1 and
	 * replays, third stops, so three plays in all.
	 */
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (_loopCount > 1)
		{
			--_loopCount;
			mediaPlayer.start();
		}
		else if (_loopCount < 0) {
			mediaPlayer.start();
		}
		else
		{
			_stopped = true;
		}
	}
	
	/**
	 * The player is started before seeking; the seek then reaches onSeekComplete, which pauses if
	 * needed. A stored position of 0 takes the else branch and pauses right away if requested.
	 */
	public void onPrepared(MediaPlayer mediaPlayer) {
		try {
			_prepared = true;
			updateVolume();
			if (_seekPosition > 0.0f)
			{
				_mediaPlayer.start();
				setPosition(_seekPosition);
			}
			else
			{
				_mediaPlayer.start();
				updatePause();				
			}
			
			
		} catch (final Exception e) {
			Log.e(TAG, "MediaPlayer::start exception", e);
		}
	}	
}
