/*
 * A callback with one method for completion and one for cancellation; neither takes arguments.
 */
package com.obrivex.jbv1;

public interface CancelableCallback
{
  void onFinished();
  void onCancel();
}
