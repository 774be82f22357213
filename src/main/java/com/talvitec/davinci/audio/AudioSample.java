/*
 * Resolves a sound name to an asset, external storage, a plain path or, last, an asset, and
 * records the chosen name, source kind and size. Duration is measured by preparing a temporary
 * AudioChannel whose player this sample's onPrepared reads and releases, so the length is known
 * only after that asynchronous step. Each play call then builds a new AudioChannel from the stored
 * name and source kind.
 */
package com.talvitec.davinci.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.talvitec.davinci.DaVinci;

import java.io.File;
import java.util.regex.Pattern;

public class AudioSample implements MediaPlayer.OnPreparedListener {
	private static final String TAG = "AudioSample";	
	private static final String kAssets = "v10_assets";
	private static final String kSdcard = "/sdcard";
	/**
	 * A separate counter from channels, so a sample id and a channel id can be equal.
	 */
	private static int sNextUniqueId = 0;
	
	private String _filename;
	private boolean _useAssetManager;
	private boolean _streaming;
	private float _length;
	private int _filesize;	
	private int _uniqueId = 0;
	
	private final DaVinci _daVinci;
	
	public AudioSample(DaVinci daVinci) {
		_daVinci = daVinci;
		_useAssetManager = false;
		_streaming = false;
		_length = 0.0f;
		_filesize = 0;
		_uniqueId = sNextUniqueId++;
	}
	
	public boolean Init(final String filename, final boolean streamming, AudioService service) {
		Log.i(TAG, "AudioSample::Init:" + filename);
		boolean didLoad = false;
		_streaming = streamming;
		
		// indexOf == 0 is a prefix test.
		if (filename.indexOf(kAssets + "/") == 0) {
			didLoad = LoadFromAssetManager(filename);
	    }
	    
		if (!didLoad && filename.indexOf(kSdcard + "/") == 0) {
			// Pattern.quote makes the prefix literal; "/sdcard/music/a.ogg" becomes
			// "/music/a.ogg", then the external storage directory plus that path.
			String loadPath = filename.replaceFirst(Pattern.quote(kSdcard), "");
			loadPath = Environment.getExternalStorageDirectory() + loadPath;
			didLoad = LoadFile(loadPath);
		}
		
		if (!didLoad) {
			// Each Load call overwrites _filename and _useAssetManager, so the last attempt
			// decides what play uses.
			didLoad = LoadFile(filename);	
		}
		
		if (!didLoad) {
			didLoad = LoadFromAssetManager(filename);
	    }
		
		if (didLoad)
		{
			// Replacing the prepared listener means the channel's own onPrepared never runs, so it
			// never starts; pause(true) only sets the flag because the channel is not yet
			// prepared. This channel is not added to the service's list.
			AudioChannel tempChannel = new AudioChannel(_daVinci, service);
			tempChannel.getMediaPlayer().setOnPreparedListener(this);
			tempChannel.play(_filename, _useAssetManager);
			tempChannel.pause(true);			
		}
		
		Log.i(TAG, "AudioSample length" + String.valueOf(_length));
		
	    return didLoad;
	}
	
	public void onPrepared(MediaPlayer mp) {
		// _length stays 0 until preparation finishes, so the log in Init usually shows 0.
		_length = mp.getDuration()/1000.0f;
		
		Log.i(TAG, "AudioSample length for " + _filename + " is " + String.valueOf(_length));
		
		// Frees the temporary player; its channel is not used again.
		mp.release();
	}
	
	public float getLength() {
		return _length;
	}
	
	public int getUniqueId() {
		return _uniqueId;
	}
	
	public int getBytesTotal() {
		return _filesize;
	}
	
	/**
	 * Each call makes an independent channel with its own player, so one sample can sound several
	 * times at once.
	 */
	public AudioChannel play(boolean paused, AudioService service) {
		final AudioChannel channel = new AudioChannel(_daVinci, service);
		channel.play(_filename, _useAssetManager);	
		
		if (paused)
		{
			channel.pause(true);
		}
		
		return channel;
	}
	
	private boolean LoadFromAssetManager(final String filename) {
		_useAssetManager = true;
		_filename = filename;
		
		try (AssetFileDescriptor afd = _daVinci.getMainActivity().getAssets().openFd(filename)) {
			// Size comes from the descriptor length; if openFd throws, _filesize keeps its
			// previous value.
			_filesize = (int) afd.getLength();
		} catch (final Exception e) {
			Log.e(TAG, "assets exception", e);
		}
		
		return true;
	}
	
	private boolean LoadFile(final String filename) {
		_useAssetManager = false;
		_filename = filename;
		// File.length gives 0 for a missing file, so success is decided by isFile instead.
		_filesize = (int) new File(filename).length();
		
		return new File(filename).isFile();
	}
}
