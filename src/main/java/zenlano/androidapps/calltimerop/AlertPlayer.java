/*
 * Plays the configured notification sound and vibrates for call-timer alerts, using values from
 * the default SharedPreferences. The constructor and setContext load the vibration length, volume
 * level and sound URI. play raises the music stream to its maximum, sets the player's own volume
 * from the level, and hands off to a VolumeRestorer that later restores the stream and releases
 * the player. Each instance owns one MediaPlayer, which is released after one play, and play
 * clears the context, so setContext is needed before vibrate or play are used again.
 */
package zenlano.androidapps.calltimerop;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

public class AlertPlayer {

	private Context context = null;
	
	/**
	 * The field initializers are replaced in the constructor by stored preferences or by the
	 * constructor's own defaults.
	 */
	private int vibrationDuration = 2;
	private String soundUri = "content://settings/system/notification_sound";
	private int volume = 3;

	boolean enabled = false;
	
	/**
	 * Music-stream volume captured by play before raising it to max; VolumeRestorer writes it
	 * back.
	 */
	int savedVolume = 10;

	MediaPlayer player = null;

	private VolumeRestorer volumeRestorer = null;

	public AlertPlayer(final Context ctx) {
		
		context = ctx;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		vibrationDuration = pref.getInt("viberationduration", 
				5);
		volume = pref.getInt("soundvolume", 
				3);
		soundUri = pref.getString("soundconfig", 
				"content://settings/system/notification_sound");
		
		player = new MediaPlayer();

	}
	
	/**
	 * An IllegalStateException, for example after release, is logged and reported as not playing.
	 */
	public boolean isPlaying() {
		
		boolean isPlaying = false;
		
		if (player != null) {
			
			try {
				isPlaying = player.isPlaying();
			} catch (IllegalStateException e) {
				Log.e("CallTimer", "isPlaying() error - illegal state");
			}
		}
		
		return isPlaying;
	}
	
	/**
	 * Calls the restorer directly because stopping does not fire the completion listener. It
	 * depends on play having created volumeRestorer first.
	 */
	public void stop() {
		
		if (player != null) {
			try {
				player.stop();
				volumeRestorer.onCompletion(player);
			} catch (IllegalStateException e) {
				Log.e("CallTimer", "Media player stop() error - illegal state");
			}
		}
	}
	
	public void setContext(final Context ctx) {
		
		context = ctx;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		vibrationDuration = pref.getInt("viberationduration", 
				5);
		volume = pref.getInt("soundvolume", 
				3);
		soundUri = pref.getString("soundconfig", 
				"content://settings/system/notification_sound");
	}
	
	/**
	 * duration is in 200 ms units; the default 5 gives a 1000 ms vibration.
	 */
	public void vibrate(int duration) {
		
		final Vibrator vibrator = (Vibrator) context.getSystemService(
				Context.VIBRATOR_SERVICE);
    	
    	final long dur = duration * 200L; 
    	
    	vibrator.vibrate(dur);
	}
	
	public void vibrateDefault() {
		vibrate(vibrationDuration);
	}
	
	public void playDefault() {
		play(soundUri, volume);
	}
	
	public void playAtVolume(final int vol) {
		
		play(soundUri, vol);
	}
	
	/**
	 * level is expected in 0..5. Example: level 3 gives 1 - ln2/ln5, about 0.57; level 0 gives 0
	 * (silent), and level 4 gives 1.
	 */
	public void play(String uriString, final int level) {
		
		// logarithmic volume curve over the 0..5 level range; level 5, where the log is of zero,
		// plays at full volume like level 4
		float vol = (float)Math.min(1, 1 - (Math.log(5 - level)
				/Math.log(5)));
				
		final AudioManager audioManager = (AudioManager) context.getSystemService(
				Context.AUDIO_SERVICE);
		
		// Read before setStreamVolume below, so the restorer gets the user's own volume rather
		// than the maximum.
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		Uri playUri = Uri.parse(uriString);
		
		if (DebugFlags.debugEnabled) {
			Log.d("CallTimer", "Uri: " + playUri.toString());
		}

		// A URI equal to Uri.EMPTY is only logged, and the context is still cleared.
		if (playUri.compareTo(Uri.EMPTY) != 0) {
			
			// Restores the volume and releases the player when the sound completes, when it
			// fails below, or when stop ends it early.
			volumeRestorer = new VolumeRestorer();
			volumeRestorer.setContext(context);
			try {
				
				// With the stream at max, loudness is set by the per-player volume vol,
				// independent of the user's media volume.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
						audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
		    			0);
				
				player.setDataSource(context, playUri);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnErrorListener(new MediaErrorLogger());
				// prepare is synchronous and blocks until the source is ready; setVolume is
				// applied after start.
				player.prepare();
				player.setLooping(false);
				
				player.start();
    			
    			player.setVolume(vol, vol);
				

				player.setOnCompletionListener(volumeRestorer);
					
			} catch (IllegalStateException e) {
				Log.e("CallTimer", "IllegalState Exception");
				volumeRestorer.onCompletion(player);
			} catch (RuntimeException e) {
				Log.e("CallTimer", "Error when try to create sound: " + e.getMessage());
				volumeRestorer.onCompletion(player);
			} catch (IOException e) {
				Log.e("CallTimer", "Create sound IO exception" + e.getMessage());
				e.printStackTrace();
				volumeRestorer.onCompletion(player);
			} finally {
				// Clears only the outer context; the restorer keeps its own reference until it
				// runs.
				context = null;
			}

			
    	} else {
    		Log.e("CallTimer", "Sound Uri is null ");
    		context = null;
    	}
	}
	
    /**
     * Returning false makes MediaPlayer call the completion listener after an error, so the
     * restorer still runs if it was already set.
     */
    private static class MediaErrorLogger implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			
			Log.e("CallTimer", "Error code: " + what);
			return false;
		}
    	
    }
	
	/**
	 * Inner class so it can read the outer savedVolume. It restores only when the saved value is
	 * below max, since otherwise the stream already sits at max. It then releases the player,
	 * after which this AlertPlayer cannot play again.
	 */
	private class VolumeRestorer implements MediaPlayer.OnCompletionListener {
		
		private Context context;
		
		public VolumeRestorer() {
		}
		
		public void setContext(final Context ctx) {
			context = ctx;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			if (DebugFlags.debugEnabled) {
				Log.d("CallTimer", "Media Vol on exit: " + savedVolume);
			}

			final AudioManager audioManager = (AudioManager) context.getSystemService(
					Context.AUDIO_SERVICE);
			
			if (savedVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			}

			context = null;
			mp.release();
		}
	}

	

}
