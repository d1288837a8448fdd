/*
 * Turns one static call into a View.OnClickListener by capturing ten dialog-related references at
 * construction and forwarding them on each click. Every field is final, so one instance always
 * forwards the same widgets, context, dialog and callback, and a different dialog needs a new
 * listener.
 */
package com.obrivex.jbv1;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Holds the dialog's widgets and callback so a click can pass them all, plus the clicked view, to
 * ScrubDialog.startScrub. Nothing is started when the listener is built.
 */
public final class ConfirmDialogClickListener implements android.view.View.OnClickListener {
   public final EditText nameInput;
   public final RadioButton optionA;
   public final RadioButton optionB;
   public final Button confirmButton;
   public final Context context;
   public final Button cancelButton;
   public final Dialog dialog;
   public final android.widget.ProgressBar progressBar;
   public final TextView statusText;
   public final AlertDatabase.DialogCallback callback;


   public ConfirmDialogClickListener(EditText nameInput, RadioButton optionA, RadioButton optionB, Button confirmButton, Context context, Button cancelButton, Dialog dialog, android.widget.ProgressBar progressBar, TextView statusText, AlertDatabase.DialogCallback callback) {
      this.nameInput = nameInput;
      this.optionA = optionA;
      this.optionB = optionB;
      this.confirmButton = confirmButton;
      this.context = context;
      this.cancelButton = cancelButton;
      this.dialog = dialog;
      this.progressBar = progressBar;
      this.statusText = statusText;
      this.callback = callback;
   }

   @Override
   public final void onClick(View view) {
      // Argument order must match ScrubDialog.startScrub's parameter list exactly. Several
      // arguments share a type (two RadioButtons, two Buttons), so swapping them would still
      // compile but hand the wrong widgets over. The clicked view goes last.
      ScrubDialog.startScrub(this.nameInput, this.optionA, this.optionB, this.confirmButton, this.context, this.cancelButton, this.dialog, this.progressBar, this.statusText, this.callback, view);
   }
}
