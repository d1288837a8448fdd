/*
 * Callback tied to one similarity search task; it keeps the task, and both of its callbacks do
 * nothing.
 */
package com.obrivex.jbv1;

class SignalsSimilarityDialogListener
  implements CancelableCallback
{
  /**
   * Set once by the constructor; neither callback reads it.
   */
  final SignalsActivity.SimilaritySearchTask task;
  
  SignalsSimilarityDialogListener(SignalsActivity.SimilaritySearchTask task)
  {
    this.task = task;
  }
  
  @Override
  public void onFinished() {}
  
  public void onCancel() {}
}
