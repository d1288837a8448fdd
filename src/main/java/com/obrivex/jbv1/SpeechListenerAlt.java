/*
 * Alternate speech listener for the fallback engine path, releasing focus one second after each
 * utterance or at once on error.
 */
package com.obrivex.jbv1;

import android.speech.tts.UtteranceProgressListener;

class SpeechListenerAlt extends UtteranceProgressListener
{

	@Override
	public void onDone(String utteranceId)
	{
		AudioUtil.releaseFocusDelayed(1000);
	}

	@Override
	public void onError(String utteranceId)
	{
		AudioUtil.releaseFocusDelayed(0);
	}

	@Override
	public void onStart(String utteranceId)
	{
		
	}
}
