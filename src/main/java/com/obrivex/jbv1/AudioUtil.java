/*
 * Plays spoken announcements and alert sounds through shared static state, taking transient
 * ducking audio focus before each one and handing it back afterwards. speak lazily builds one
 * TextToSpeech instance, preferring Google's engine, and speaks once the engine reports ready; raw
 * sounds go through a throwaway SoundPool and URIs through a MediaPlayer. Every path runs
 * initAudio, directly or via requestAudioFocus, so the manager, attributes and focus listener
 * exist, then posts the actual playback to the main looper after a delay. Completion and error
 * callbacks end in releaseFocusDelayed, and release drops the shared state and shuts speech down.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.List;

public abstract class AudioUtil
{
	/**
	 * the one speech engine shared by all speak calls; created on first use, set back to null when
	 * its init reports an error or when release runs
	 */
	private static TextToSpeech tts;
	/**
	 * volatile because speak writes it on the caller's thread while speakText reads it later on
	 * the main thread
	 */
	private static volatile float speechRate = 1.0f;
	private static AudioManager audioManager;
	private static AudioAttributes audioAttributes;
	/**
	 * the request built by the latest requestAudioFocus on API 26+, kept so abandonFocus can give
	 * back that same object
	 */
	private static AudioFocusRequest focusRequest;
	private static AudioManager.OnAudioFocusChangeListener focusListener;
	
	static void speak(final Context context, final String text)
	{
		String engineToUse = null;
		// prefs hold these as strings, so a non-numeric value throws here before anything else
		// runs; the defaults give rate 1.25 and a 500 ms delay
		speechRate = Float.parseFloat(JBV1App.defaultPrefs.getString("speechRate", "1.25"));
		final int delayMs = Integer.parseInt(JBV1App.defaultPrefs.getString("speechDelay", "500"));
		
		// first call: set up audio, pick an engine and create the instance; the text is spoken
		// from the init callback rather than here
		if(tts == null)
		{
			initAudio(context);
			
			Log.d("AudioUtil", "creating tts");
			TextToSpeech tmp = null;
			try
			{
				Log.d("AudioUtil", "checking default tts engine");
				// a temporary instance with no listener, used only to read the default engine and
				// the list of installed engines
				tmp = new TextToSpeech(context.getApplicationContext(), null);
				String defaultEngine = tmp.getDefaultEngine();
				
				// engineToUse stays null when Google's engine is already the default or isn't
				// installed, and only becomes its package name when it is installed but not the
				// default
				if(!"com.google.android.tts".equals(defaultEngine))
				{
					Log.d("AudioUtil", "not using google tts engine");
					List<TextToSpeech.EngineInfo> engines = tmp.getEngines();
					Log.d("AudioUtil", "available engines = " + engines);
					for(TextToSpeech.EngineInfo e : engines)
					{
						if("com.google.android.tts".equals(e.name))
						{
							engineToUse = "com.google.android.tts";
							break;
						}
					}
				}
				else
				{
					Log.d("AudioUtil", "already using google engine");
				}
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "error checking available tts engines", e);
			}
			
			//the probe instance is only used to query the engines
			if(tmp != null)
			{
				try
				{
					tmp.shutdown();
				}
				catch(Exception e){}
			}
			
			try
			{
				// a null engine leaves the choice to the platform default; onTtsInit then takes
				// focus and speaks after delayMs
				tts = new TextToSpeech(context.getApplicationContext(), (final int status) ->
					onTtsInit(context, text, delayMs, status), engineToUse);
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "tts failed for engine " + engineToUse, e);
				// if the chosen engine can't be constructed, retry once with the default engine
				// and the alternate listener
				try
				{
					tts = new TextToSpeech(context.getApplicationContext(), (final int status) ->
						onTtsInitFallback(context, text, delayMs, status));
				}
				catch(Exception ex)
				{
					Log.e("AudioUtil", "error creating tts", ex);
				}
			}
		}
		else
		{
			// later calls reuse the instance; if focus is refused the text is dropped, otherwise
			// it is spoken after the configured delay on the main thread
			if(requestAudioFocus(context))
			{
				new Handler(Looper.getMainLooper()).postDelayed(() ->
					speakAfterDelay(text), delayMs);
			}
		}
	}
	
	/**
	 * plays audio at a URI with the given volume on both channels 500 ms after focus is granted;
	 * nothing plays when focus is refused
	 */
	static void playMediaUri(final Context context, final Uri uri, final float volume)
	{
		Log.d("AudioUtil", "mpPlay()");
		
		initAudio(context);
		
		if(requestAudioFocus(context))
		{
			new Handler(Looper.getMainLooper()).postDelayed(() ->
				playMedia(context, uri, volume), 500);
		}
	}
	
	static void playSoundNamed(final Context context, final String preferenceName, final float baseVolume)
	{
		playSoundResource(context, getAlertResId(preferenceName), baseVolume);
	}
	
	/**
	 * plays a raw resource through a new SoundPool 500 ms after focus is granted; the same handler
	 * is passed on so the later unload also runs on the main looper
	 */
	static void playSoundResource(final Context context, final int resId, final float volume)
	{
		Log.d("AudioUtil", "spPlay()");
		
		initAudio(context);
		
		if(requestAudioFocus(context))
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() ->
				loadSoundPool(volume, handler, context, resId), 500);
		}
	}
	
	//maps an alert preference name to a raw sound resource id
	static int getAlertResId(final String prefName)
	{
		// a null name throws NullPointerException from the string switch; any name not listed
		// falls back to alert_default
		switch(prefName)
		{
		default:
			return R.raw.alert_default;
			
		case "csaAlertSound":
			return R.raw.alert_csa;
			
		case "alertLaser":
			return R.raw.alert_laser;
			
		case "alertTMG":
			return R.raw.alert_tmg;
			
		case "alertK0":
			return R.raw.tone_k0;
			
		case "alertK1":
			return R.raw.tone_k1;
			
		case "alertK2":
			return R.raw.tone_k2;
			
		case "alertK3":
			return R.raw.tone_k3;
			
		case "alertK4":
			return R.raw.tone_k4;
			
		case "alertK5":
			return R.raw.tone_k5;
			
		case "alertK6":
			return R.raw.tone_k6;
			
		case "alertK7":
			return R.raw.tone_k7;
			
		case "alertK8":
			return R.raw.tone_k8;
			
		case "alertK9":
			return R.raw.tone_k9;
			
		case "alertK10":
			return R.raw.tone_k10;
			
		case "alertK11":
			return R.raw.tone_k11;
			
		case "alertK12":
			return R.raw.tone_k12;
			
		case "alertK13":
			return R.raw.tone_k13;
			
		case "alertK14":
			return R.raw.tone_k14;
			
		case "alertKa0":
			return R.raw.tone_ka0;
			
		case "alertKa1":
			return R.raw.tone_ka1;
			
		case "alertKa2":
			return R.raw.tone_ka2;
			
		case "alertKa3":
			return R.raw.tone_ka3;
			
		case "alertKa4":
			return R.raw.tone_ka4;
			
		case "alertKa5":
			return R.raw.tone_ka5;
			
		case "alertKa6":
			return R.raw.tone_ka6;
			
		// from here on the Ka names map onto K tone resources
		case "alertKa7":
			return R.raw.tone_k8;
			
		case "alertKa8":
			return R.raw.tone_k4;
			
		case "alertKa9":
			return R.raw.tone_k6;
			
		case "alertKa10":
			return R.raw.tone_k7;
			
		case "alertKa11":
			return R.raw.tone_k3;
			
		case "alertKa12":
			return R.raw.tone_k1;
			
		case "alertKa13":
			return R.raw.tone_k9;
			
		case "alertKa14":
			return R.raw.tone_k10;
			
		case "alertKa15":
			return R.raw.tone_k11;
			
		case "alertKa16":
			return R.raw.tone_k12;
			
		case "alertKa17":
			return R.raw.tone_k13;
			
		case "alertKa18":
			return R.raw.tone_k14;
			
		// every bogey name shares one sound
		case "bogeyKu":
		case "bogeyK":
		case "bogeyX":
			return R.raw.alert_bogey;
			
		case "bogeyKa0":
		case "bogeyKa1":
		case "bogeyKa2":
		case "bogeyKa3":
		case "bogeyKa4":
		case "bogeyKa5":
		case "bogeyKa6":
			return R.raw.alert_bogey;
		}
	}
	
	/**
	 * posts to the main looper so callbacks on other threads can call it; does nothing if
	 * initAudio hasn't run yet or release has cleared the manager
	 */
	static void releaseFocusDelayed(final int delayMs)
	{
		if(audioManager != null)
		{
			new Handler(Looper.getMainLooper()).postDelayed(() -> 
				abandonFocus(), delayMs);
		}
	}
	
	/**
	 * each piece is created only when missing, so every play path can call this first at no extra
	 * cost
	 */
	static void initAudio(final Context context)
	{
		if(audioManager == null)
		{
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		getAudioAttributes();
		if(focusListener == null)
		{
			focusListener = (final int focusChange) -> onFocusChange(focusChange);
		}
	}
	
	/**
	 * after this, the next speak builds a new engine and the next play call runs initAudio again
	 */
	static void release()
	{
		audioManager = null;
		audioAttributes = null;
		focusListener = null;
		
		if(tts != null)
		{
			try
			{
				tts.stop();
				tts.shutdown();
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "error", e);
			}
			tts = null;
		}
	}
	
	/**
	 * built once and shared by the speech engine, MediaPlayer, SoundPool and the API 26+ focus
	 * request, so all of them are tagged as navigation speech
	 */
	static AudioAttributes getAudioAttributes()
	{
		if(audioAttributes == null)
		{
			final AudioAttributes.Builder builder = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
			
			audioAttributes = builder.build();
		}
		
		return audioAttributes;
	}
	
	private static void abandonFocus()
	{
		// API 26+ abandons the stored request object; older releases abandon by the same listener
		// that was passed when requesting
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			try
			{
				if(focusRequest != null)
				{
					audioManager.abandonAudioFocusRequest(focusRequest);
					Log.d("AudioUtil", "audio focus abandoned");
				}
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "error abandoning audio focus", e);
			}
		}
		else
		{
			try
			{
				audioManager.abandonAudioFocus(focusListener);
				Log.d("AudioUtil", "audio focus abandoned");
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "error abandoning audio focus", e);
			}
		}
	}
	
	private static void onTtsInit(final Context context,
		final String text,
		final int delayMs,
		final int status)
	{
		// any status other than ERROR counts as ready; audioAttributes is already set because
		// speak ran initAudio before creating the engine
		if(status != TextToSpeech.ERROR)
		{
			Log.d("AudioUtil", "tts created");
			try
			{
				tts.setAudioAttributes(audioAttributes);
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "error setting tts audio attribs", e);
			}
			tts.setOnUtteranceProgressListener(new SpeechListener());
			if(requestAudioFocus(context))
			{
				new Handler(Looper.getMainLooper()).postDelayed(() ->
					speakAfterInit(text), delayMs);
			}
		}
		else
		{
			Log.e("AudioUtil", "tts not available");
			// clearing the field lets the next speak call try to create an engine again
			tts = null;
		}
	}
	
	/**
	 * same as onTtsInit, except it attaches SpeechListenerAlt and speaks through
	 * speakAfterFallback
	 */
	private static void onTtsInitFallback(final Context context, 
		final String text, 
		final int delayMs, 
		final int status)
	{
		if(status != TextToSpeech.ERROR)
		{
			Log.d("AudioUtil", "tts created");
			try
			{
				tts.setAudioAttributes(audioAttributes);
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "error setting tts audio attribs", e);
			}
			tts.setOnUtteranceProgressListener(new SpeechListenerAlt());
			if(requestAudioFocus(context))
			{
				new Handler(Looper.getMainLooper()).postDelayed(() ->
					speakAfterFallback(text), delayMs);
			}
		}
		else
		{
			Log.e("AudioUtil", "tts not available");
			tts = null;
		}
	}
	
	/**
	 * volume comes from an integer percent pref, e.g. 80 gives 0.8f; a missing pref gives 1.0f,
	 * and a read that throws keeps 1.0f
	 */
	private static void speakText(final String text)
	{
		if(tts != null)
		{
			float volAnn = 1.0f;
			try
			{
				volAnn = JBV1App.defaultPrefs.getInt("volAnnouncement", 100) / 100.0f;
			}
			catch(Exception e){}
			
			final Bundle p = new Bundle();
			p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
				volAnn);
			
			try
			{
				// a zero or negative rate is skipped, leaving the engine's previous rate in place
				if(speechRate > 0)
				{
					tts.setSpeechRate(speechRate);
				}
			}
			catch(Exception e)
			{
				Log.e("AudioUtil", "error setting tts speech rate", e);
			}
			Log.d("AudioUtil", "speaking: " + text);
			// QUEUE_ADD appends behind any utterance still playing; the elapsed-realtime string is
			// the utterance id passed to the progress listener
			tts.speak(text,
				TextToSpeech.QUEUE_ADD,
				p,
				String.valueOf(JBV1Util.getElapsedRealtime()));
		}
		else
		{
			Log.e("AudioUtil", "m_tts is null");
		}
	}
	
	/**
	 * speakAfterInit, speakAfterDelay and speakAfterFallback all simply delegate to speakText
	 */
	private static void speakAfterInit(final String text)
	{
		speakText(text);
	}
	
	private static void speakAfterDelay(final String text)
	{
		speakText(text);
	}
	
	private static void speakAfterFallback(final String text)
	{
		speakText(text);
	}
	
	//media player callback: start playback once prepared
	private static void onMediaPrepared(final MediaPlayer mp, final MediaPlayer mp1)
	{
		Log.d("AudioUtil", "playing audio");
		mp.start();
	}
	
	//media player callback: release player and audio focus when done
	private static void onMediaCompletion(final MediaPlayer mp, final MediaPlayer mp1)
	{
		releaseFocusDelayed(500);
		mp.release();
		Log.d("AudioUtil", "completed");
	}
	
	/**
	 * the flow is prepareAsync, then onMediaPrepared starts playback, then onMediaCompletion frees
	 * the player and focus; any exception during setup gives focus back at once
	 */
	private static void playMedia(final Context context,
		final Uri uri,
		final float baseVolume)
	{
		try
		{
			final MediaPlayer mp = MediaPlayer.create(context, uri);
			mp.reset();
			mp.setAudioAttributes(audioAttributes);
			mp.setDataSource(context, uri);
			mp.setVolume(baseVolume, baseVolume);
			mp.setOnCompletionListener((final MediaPlayer mp1) ->
				onMediaCompletion(mp, mp1));
			mp.setOnPreparedListener((final MediaPlayer mp1) ->
				onMediaPrepared(mp, mp1));
			Log.d("AudioUtil", "preparing audio");
			mp.prepareAsync();
		}
		catch(final Exception e)
		{
			Log.e("AudioUtil", "error", e);
			releaseFocusDelayed(0);
		}
	}

	
	/**
	 * each sound gets its own pool of at most two streams; loading is asynchronous, and the
	 * listener plays the sample once it is decoded
	 */
	private static void loadSoundPool(final float volume, 
		final Handler handler, 
		final Context context, 
		final int resId)
	{
		try
		{
			final SoundPool.Builder builder = new SoundPool.Builder()
				.setMaxStreams(2);
			
			builder.setAudioAttributes(audioAttributes);
			final SoundPool sp = builder.build();
			
			sp.setOnLoadCompleteListener((final SoundPool pool, 
				final int sampleId, 
				final int status) -> 
			{
				onSoundLoaded(sp, volume, handler, pool, sampleId, status);
			});
			
			Log.d("AudioUtil", "loading resource");
			sp.load(context, resId, 1);
		}
		catch(final Exception e)
		{
			Log.e("AudioUtil", "error", e);
			releaseFocusDelayed(0);
		}
	}
	
	/**
	 * timeline from load completion: play at 0 ms, unload at 300 ms, then focus is abandoned and
	 * the pool released at about 500 ms
	 */
	private static void unloadSound(SoundPool pool, final int sampleId)
	{
		releaseFocusDelayed(200);
		pool.unload(sampleId);
		new Handler(Looper.getMainLooper()).postDelayed(() ->
			pool.release(), 200);
	}
	
	private static void onSoundLoaded(final SoundPool pool,
		final float volume,
		final Handler handler,
		final SoundPool sp,
		final int sampleId,
		final int status)
	{
		// status 0 means the sample loaded; it plays at the given volume on both sides, priority
		// 0, no loop, normal rate
		if(status == 0)
		{
			try
			{
				Log.d("AudioUtil", "playing audio");
				pool.play(sampleId, volume, volume, 0, 0, 1.0f);
				handler.postDelayed(() -> unloadSound(pool, sampleId), 300);
			}
			catch(final Exception e)
			{
				Log.e("AudioUtil", "error", e);
				releaseFocusDelayed(0);
			}
		}
		else
		{
			// a failed load frees the pool and focus straight away, since nothing will play
			Log.e("AudioUtil", "resource not loaded");
			releaseFocusDelayed(0);
			pool.release();
		}
	}

	
	/**
	 * on API 26+ every call builds a fresh request and overwrites focusRequest; result starts at
	 * -1, so an exception from the manager counts as not granted
	 */
	static boolean requestAudioFocus(final Context context)
	{
		initAudio(context);
		
		boolean ret;
		int result = -1;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// may-duck transient gain asks other apps to lower their volume briefly rather than
			// stop; refusing delayed gain means the answer is granted or failed at once
			final AudioFocusRequest.Builder focusRequestBuilder = AudioFocusHelper.newFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			
			focusRequest = focusRequestBuilder
				.setAudioAttributes(audioAttributes)
				.setAcceptsDelayedFocusGain(false)
				.setOnAudioFocusChangeListener(focusListener)
				.build();
			
			try
			{
				result = audioManager.requestAudioFocus(focusRequest);
			}
			catch(final Exception e)
			{
				Log.e("AudioUtil", "error requesting audio focus", e);
			}
		}
		else
		{
			try
			{
				result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			}
			catch(final Exception e)
			{
				Log.e("AudioUtil", "error requesting audio focus", e);
			}
		}
		
		ret = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		
		if(ret)
		{
			Log.d("AudioUtil", "audio focus granted");
		}
		else
		{
			Log.d("AudioUtil", "audio focus not granted");
		}
		
		return ret;
	}
	
	/**
	 * only logs; no playback is paused, ducked or stopped in response to focus changes
	 */
	private static void onFocusChange(final int focusChange)
	{
		switch(focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
			{
				Log.d("AudioUtil", "AUDIOFOCUS_GAIN");
				break;
			}
			
			case AudioManager.AUDIOFOCUS_LOSS:
			{
				Log.d("AudioUtil", "AUDIOFOCUS_LOSS");
				break;
			}
			
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			{
				Log.d("AudioUtil", "AUDIOFOCUS_LOSS_TRANSIENT");
				break;
			}
			
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			{
				Log.d("AudioUtil", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
			}
			
			default:
			{
				Log.d("AudioUtil", "unknown audio focus change: " + focusChange);
				break;
			}
		}
	}
}
