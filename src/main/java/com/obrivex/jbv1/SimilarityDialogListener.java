package com.obrivex.jbv1;

// callback for the whitelist filter dialog opened from a similarity row
class SimilarityDialogListener implements CancelableCallback
{
	/**
	 * Keeps the task that opened the filter dialog; both callbacks do nothing.
	 */
	final SignalRecordingsActivity.SimilarityTask task;
	
	SimilarityDialogListener(SignalRecordingsActivity.SimilarityTask task)
	{
		this.task = task;
	}
	
	@Override
	public void onCancel() {

	}

	@Override
	public void onFinished() {
		
	}
}
