/*
 * Shows short text messages either as Android toasts or as labels laid over the current V1Screen,
 * choosing by whether the constructing Context is a V1Screen. The show methods pick a style. The
 * post methods run the display code directly on the main thread, or queue it through a main-looper
 * Handler from other threads. The show*View methods build the message and fall back to a plain
 * system toast on any error. Custom toasts replace the previous one through the shared toast
 * field, while overlay labels are faded out and detached later by fadeAndRemove and fadeOut.
 */
package com.obrivex.jbv1;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Toaster
{
	private final Context context;
	/**
	 * Bound to the main looper so work posted from background threads runs on the UI thread.
	 */
	private final Handler handler;
	/**
	 * Non-null only when the Context is a V1Screen; every show method checks it to choose between
	 * an overlay and a toast.
	 */
	private V1Screen screen;
	/**
	 * Holds the latest custom toast so the next one can cancel it; plain toasts and overlay labels
	 * are not tracked here.
	 */
	private Toast toast;

	Toaster(Context context)
	{
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		if (context instanceof V1Screen) screen = (V1Screen) context;
		else screen = null;
		toast = null;
	}

	private void runToastView(String text, int layout, int duration)
	{
		showToastView(text, layout, duration);
	}

	private void runOverlayView(String text, int gravity, int textSize, int textColor, int bgResource, int duration)
	{
		showOverlayView(text, gravity, textSize, textColor, bgResource, duration);
	}

	void cancelToast()
	{
		try
		{
			if (toast != null) toast.cancel();
		}
		catch (Exception e)
		{
			Log.e("Toaster", "error", e);
		}
	}

	private void postToastView(String text, int layout, int duration)
	{
		try
		{
			// A thread without a looper gets null from myLooper(), fails this test and takes the
			// posted path.
			if (Looper.getMainLooper().equals(Looper.myLooper()))
				showToastView(text, layout, duration);
			else
				handler.post(() -> runToastView(text, layout, duration));
		}
		catch (Exception e)
		{
			Log.e("Toaster", "toast_layout error", e);
		}
	}

	private void postOverlayView(String text, int gravity, int textSize, int textColor, int bgResource, int duration)
	{
		try
		{
			if (Looper.getMainLooper().equals(Looper.myLooper()))
				showOverlayView(text, gravity, textSize, textColor, bgResource, duration);
			else
				handler.post(() -> runOverlayView(text, gravity, textSize, textColor, bgResource, duration));
		}
		catch (Exception e)
		{
			Log.e("Toaster", "toast_layout2 error", e);
		}
	}

	private void showPlainToast(String text)
	{
		try
		{
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			Log.e("Toaster", "toast_regular error", e);
		}
	}

	private void showToastView(String text, int layout, int duration)
	{
		try
		{
			// On Android 11 (API 30) and later, while JBV1App.gpsFixed is true, only a plain text
			// toast appears and the layout is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && JBV1App.gpsFixed) showPlainToast(text);
			else
			{
				cancelToast();
				View toast_view = LayoutInflater.from(context).inflate(layout, null);
				TextView toast_textview = toast_view.findViewById(R.id.toast_text);
				toast_textview.setTypeface(JBV1App.boldTypeface, Typeface.NORMAL);
				toast_textview.setText(text);
				toast = new Toast(context);
				toast.setGravity(Gravity.TOP, 0, 160);
				toast.setDuration(duration);
				toast.setView(toast_view);
				toast.show();
			}
		}
		catch (Exception eToast)
		{
			Log.e("Toaster", "toast_root error", eToast);
			showPlainToast(text);
		}
	}

	private void showOverlayView(String text, int gravity, int textSize, int textColor, int bgResource, int duration)
	{
		// Without a V1Screen there is nowhere to add the label, so a plain toast is the only
		// output.
		if (screen == null)
		{
			Log.e("Toaster", "error: no v1screen");
			showPlainToast(text);
		}
		else
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && JBV1App.gpsFixed) showPlainToast(text);
				else
				{
					cancelToast();
					TextView toastTV = new TextView(context);
					RelativeLayout.LayoutParams pTV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// gravity is a RelativeLayout rule such as CENTER_HORIZONTAL or
					// CENTER_IN_PARENT, not a Gravity flag.
					pTV.addRule(gravity);
					pTV.topMargin = JBV1Util.toastMarginY;
					pTV.bottomMargin = JBV1Util.toastMarginY;
					pTV.leftMargin = JBV1Util.toastMarginX;
					pTV.rightMargin = JBV1Util.toastMarginX;
					int p = JBV1Util.DP_12;
					toastTV.setTypeface(JBV1App.boldTypeface, Typeface.NORMAL);
					toastTV.setPadding(p, JBV1Util.DP_5, p, JBV1Util.toastPaddingBottom);
					if (bgResource != 0) toastTV.setBackgroundResource(bgResource);
					toastTV.setText(text);
					toastTV.setTextColor(textColor);
					toastTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
					// A very large elevation makes the label draw above sibling views with lower
					// elevation.
					toastTV.setElevation(JBV1Util.dpToPxInt(1000));
					toastTV.setGravity(Gravity.CENTER);
					screen.M6.addView(toastTV, pTV);
					// duration is the number of milliseconds before the 400 ms fade starts. Each
					// call adds its own label, so several labels can be on screen at once.
					handler.postDelayed(() -> fadeAndRemove(toastTV), duration);
				}
			}
			catch (Exception eTV)
			{
				Log.e("Toaster", "toast_root2 error", eTV);
				showPlainToast(text);
			}
		}
	}

	private void fadeAndRemove(TextView view)
	{
		try
		{
			fadeOut(view, true, 400);
		}
		catch (Exception e)
		{
			Log.e("Toaster", "error removing tv", e);
		}
	}

	/**
	 * When remove is true, the view is detached at the end of the fade and also on cancel, so an
	 * interrupted fade does not leave an invisible view attached.
	 */
	void fadeOut(View view, final boolean remove, int duration)
	{
		try
		{
			view.animate().setDuration(duration).alpha(0f).setListener(new Animator.AnimatorListener()
			{
				/** Notifies the start of the animation. */
				@Override
				public void onAnimationStart(Animator animator)
				{
				}

				/** Notifies the end of the animation. */
				@Override
				public void onAnimationEnd(Animator animator)
				{
					if (remove)
						try
						{
							ViewGroup parent = (ViewGroup) view.getParent();
							if (parent != null) parent.removeView(view);
						}
						catch (Exception e1)
						{
							Log.e("Toaster", "error", e1);
						}
				}

				/** Notifies the cancellation of the animation. */
				@Override
				public void onAnimationCancel(Animator animator)
				{
					if (remove)
						try
						{
							ViewGroup parent = (ViewGroup) view.getParent();
							if (parent != null) parent.removeView(view);
						}
						catch (Exception e)
						{
							Log.e("Toaster", "error", e);
						}
				}

				/** Notifies the repetition of the animation. */
				@Override
				public void onAnimationRepeat(Animator animator)
				{
				}
			});
		}
		catch (Exception e)
		{
			Log.e("Toaster", "error", e);
		}
	}

	/**
	 * Each style pairs a toast layout and Toast length, used without a screen, with an overlay
	 * rule, dp text size, colour, background and display time in ms, used with one. For example,
	 * notices last 3000 ms and warnings 5000 ms.
	 */
	void showNotice(String text)
	{
		if (screen == null) postToastView(text, R.layout.toast_layout, Toast.LENGTH_SHORT);
		else postOverlayView(text, RelativeLayout.CENTER_HORIZONTAL, 12, Color.parseColor("#050505"),
					R.drawable.round_corners_dark_dim, 3000);
	}

	void showWarning(String text)
	{
		if (screen == null) postToastView(text, R.layout.toast_layout_alert, Toast.LENGTH_LONG);
		else postOverlayView(text, RelativeLayout.CENTER_HORIZONTAL, 12, Color.parseColor("#F5F5F5"),
					R.drawable.round_corners_dark_slight, 5000);
	}

	void showStatus(String text)
	{
		if (screen == null) postToastView(text, R.layout.toast_layout_inverse, Toast.LENGTH_SHORT);
		else postOverlayView(text, RelativeLayout.CENTER_HORIZONTAL, 30, Color.parseColor("#F5F5F5"),
					R.drawable.round_corners_dark, 3000);
	}

	void showStatusLong(String text)
	{
		if (screen == null) postToastView(text, R.layout.toast_layout_inverse_long, Toast.LENGTH_LONG);
		else postOverlayView(text, RelativeLayout.CENTER_HORIZONTAL, 30, Color.parseColor("#F5F5F5"),
					R.drawable.round_corners_dark_ds, 5000);
	}

	void showAlertRed(String text)
	{
		if (screen == null) postToastView(text, R.layout.toast_layout_red, Toast.LENGTH_LONG);
		else postOverlayView(text, RelativeLayout.CENTER_HORIZONTAL, 30, Color.parseColor("#050505"),
					R.drawable.round_corners_dark_ds_red, 5000);
	}

	void showAlertRedWide(String text)
	{
		// Same as showAlertRed except that CENTER_IN_PARENT centres the overlay both ways.
		if (screen == null) postToastView(text, R.layout.toast_layout_red, Toast.LENGTH_LONG);
		else postOverlayView(text, RelativeLayout.CENTER_IN_PARENT, 30, Color.parseColor("#050505"),
					R.drawable.round_corners_dark_ds_red, 5000);
	}

	void showStatusAlt(String text)
	{
		if (screen == null) postToastView(text, R.layout.toast_layout_inverse, Toast.LENGTH_LONG);
		else postOverlayView(text, RelativeLayout.CENTER_HORIZONTAL, 30, Color.parseColor("#F5F5F5"),
					R.drawable.round_corners_dark, 5000);
	}

	void showError(String text)
	{
		if (screen == null) postToastView(text, R.layout.toast_layout_failed, Toast.LENGTH_LONG);
		else postOverlayView(text, RelativeLayout.CENTER_HORIZONTAL, 12, Color.parseColor("#050505"),
					R.drawable.round_corners_dark_ds_warn, 5000);
	}

	// The names the screen's callers use for the notice, long status and plain status.
	void showMessage(String text)
	{
		showNotice(text);
	}

	void showInfo(String text)
	{
		showStatusLong(text);
	}

	void showToast(String text)
	{
		showStatusAlt(text);
	}
}
