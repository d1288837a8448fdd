/*
 * Shows a two-button confirmation dialog as soon as a Confirm is constructed. The constructor
 * builds an untitled Dialog from a layout, sets the prompt text, and wires each button to call the
 * optional listener and then dismiss the dialog.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Confirm {
	/**
	 * Pressing back dismisses the dialog without calling either method, because a Dialog is
	 * cancelable by default.
	 */
	interface ConfirmListener {
		public void onConfirm();
		public void onCancel();
	}

	public Confirm(Context context, String prompt, final ConfirmListener listener) {

		final Dialog dialog = new Dialog(context);
		// This must come before setContentView, because window features can't be requested once
		// content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window dw = dialog.getWindow();
		if(dw != null) {
			try{
				dw.setWindowAnimations(R.style.DialogSlideAcrossLeft);
			}
			catch(Exception ex) {
				// not worth worrying
			}
			dw.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		}

		dialog.setContentView(R.layout.confirm_large_dialog);

		TextView tvPrompt = (TextView) dialog.findViewById(R.id.tvPrompt);
		Button btOK = (Button) dialog.findViewById(R.id.btOK);
		Button btCancel = (Button) dialog.findViewById(R.id.btCancel);

		tvPrompt.setText(prompt);

		btOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener runs before dismiss, so it may still rely on the dialog being
				// shown.
				if (listener != null) {
					listener.onConfirm();
				}
				dialog.dismiss();
			}});

		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
				dialog.dismiss();
			}});

		dialog.show();

	}

}
