/*
 * Speech progress callbacks that hand audio focus back, one second after an utterance finishes or
 * at once on error.
 */
package com.obrivex.jbv1;

import android.speech.tts.UtteranceProgressListener;

class SpeechListener extends UtteranceProgressListener
{
	@Override
	public void onDone(final String utteranceId)
	{
		AudioUtil.releaseFocusDelayed(1000);
	}
	
	@Override
	public void onError(final String utteranceId)
	{
		AudioUtil.releaseFocusDelayed(0);
	}
	
	@Override
	public void onStart(final String utteranceId){}
}
