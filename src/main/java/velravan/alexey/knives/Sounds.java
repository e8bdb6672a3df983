/*
 * Holds the game's sound pool and volume, and turns game events into vibration. The constructor
 * writes default settings to Storage on first run, builds the pool for the running API level and
 * caches the stored volume. setVolume updates that cache and writes it back, and vibrate checks
 * the stored vibration flag on every call.
 */
package velravan.alexey.knives;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Vibrator;

class Sounds {
	private SoundPool soundPool;
	private float volume;
	Context context;
	@SuppressLint("NewApi")
	public Sounds(MainActivity gameActivity) {
		context = gameActivity;
		// A missing volume key marks first run: volume 1.0 and vibration on are written, so the
		// volume read at the end of the constructor is 1.0 rather than Storage's fallback of 0.
		if(!gameActivity.getSharedPreferences(Storage.SETTINGS_NAME, Context.MODE_PRIVATE).contains(Storage.VOLUME)) {
			Storage.setFloat(Storage.VOLUME, gameActivity, 1.0f);
			Storage.setBoolean(Storage.VIBRO, gameActivity, true);
		}

		// API 21 and up use the builder with game audio attributes and at most 6 streams; older
		// levels use the legacy constructor.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			AudioAttributes attr = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			soundPool = new SoundPool.Builder().setAudioAttributes(attr)
					.setMaxStreams(6)
					.build();
		} else soundPool = new SoundPool(20, -1, 100);
		volume = Storage.getFloat(Storage.VOLUME, context);
	}
	
	int button;
	int heartStreamId;
	void playButton(float volume_, float balance) {
		float leftVolume  = volume_ * volume * (1);
		float rightVolume = volume_ * volume * (1 - 1);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
		thread.start();
		
	}
	
	void stopHeart() {
		// Zero is taken to mean there is no heart stream to stop.
		if(heartStreamId != 0)
			soundPool.stop(heartStreamId);
	}
	

	void playExploide(float volume_, float balance) {
		float leftVolume  = volume_ * volume * (0);
		float rightVolume = volume_ * volume * (1 - 0);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {

				// The settings read and the 500 ms vibration request run on a new thread, off the
				// caller's thread.
				vibrate(500);
			}
		});
		thread.start();
	}
	
	void playDie(float volume_, float balance) {
		float leftVolume  = volume_ * volume * balance;
		float rightVolume = volume_ * volume * (1 - balance);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {

			}
		});
		thread.start();
	}
	
	void playWin(float volume_, float balance) {
		float leftVolume  = volume_ * volume * balance;
		float rightVolume = volume_ * volume * (1 - balance);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
		thread.start();
	}
	
	void playWrong(float volume_, float balance) {
		float leftVolume  = volume_ * volume * balance;
		float rightVolume = volume_ * volume * (1 - balance);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
			}
		});
		thread.start();
	}
	
	
	public void setVolume(float volumeNew) {
		volume = volumeNew;
		Storage.setFloat(Storage.VOLUME, context, volumeNew);
	}
	
	public float getVolume() {
		return volume;
	}
	
	void vibrate(int time) {
		// The flag is read on every call, so a changed vibration setting applies at once; a flag
		// that was never stored reads as false and nothing vibrates.
		if(Storage.getBoolean(Storage.VIBRO, context)) {
			Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(time);
		}

	}
}
