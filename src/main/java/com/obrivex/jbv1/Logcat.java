/*
 * Screen that shows the database event log for the last 24 hours followed by recent logcat output,
 * and lets the user e-mail it as an attachment. onCreate disables the send button and starts
 * LoadLogTask, which builds the text in the background into the shared logText field, then shows
 * it and enables the button. Tapping send writes logText under an app version and device header to
 * logcat.txt in the files directory. It then shares that file through a FileProvider content URI
 * in an e-mail intent.
 */
package com.obrivex.jbv1;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

// Display recent database event log messages as well as logcat messages.
public class Logcat extends AppCompatActivity
{
    TextView logView;
    FloatingActionButton sendButton;

    /**
     * Written on the background thread by LoadLogTask and read on the UI thread after the task
     * finishes, and the send button stays disabled until then.
     */
    String logText = "";
    /**
     * Set by saveLogToFile and read by emailLogcat to build the attachment URI.
     */
    File logFile = null;

    /**
     * The text is framed by begin and end marker lines such as "--------- beginning of event log
     * (24 hours)". An empty list adds "no events", and an exception from the database adds its
     * message instead of failing.
     */
    private String buildLogText(int lookbackHours) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("---------").append(" beginning of event log (").append(lookbackHours).append(" hours)\n");
        try {
            ArrayList<String> list = JBV1App.primaryDatabase.getEventLog(lookbackHours);
            if (!list.isEmpty()) {
                for (String s : list) {
                    buffer.append(s);
                    buffer.append("\n");
                }
            } else {
                String text = "no events\n";
                buffer.append(text);
            }
        } catch (Exception ex) {
            String text = "exception: " + ex.getMessage() + "\n";
            buffer.append(text);
        }
        String end = "---------" + " end of event log\n";
        buffer.append(end);
        return buffer.toString();
    }

    private class LoadLogTask extends AsyncTask {

        protected String loadLog(String... params) {
            logText = JBV1Util.readLogcat(5000);
            // The event log text is placed in front of the logcat text read just above.
            logText = buildLogText(24) + logText;
            return "done";
        }

        protected void displayLog(String unused) {
            super.onPostExecute(unused);
            if (logText == null || logText.isEmpty()) {
                logView.setText("No logcat data!");
            } else {
                logView.setText(logText);
                sendButton.setEnabled(true);
            }
        }

        @Override
        protected Object doInBackground(Object[] p) {
            // The cast works because execute is called with a String[], which Java passes as the
            // varargs array itself, and any other argument type would fail here.
            return loadLog((String[])p);
        }

        @Override
        protected void onPostExecute(Object o) {
            displayLog((String)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            logView.setText("Loading logcat...");
        }
    }

    private void onSendClicked(View v) {
        emailLogcat();
    }

    // Save log text to a file for emailing.
    private boolean saveLogToFile(String text) {
        try {
            logFile = new File(JBV1App.getFilesDirectory(), "logcat.txt");
            try {
                FileOutputStream outputStream = new FileOutputStream(logFile);
                try {
                    String appVersion = "JBV1 v" + JBV1Util.getAppVersion(this);
                    String deviceInfo = Build.MODEL + ", SDK " + Build.VERSION.SDK_INT;
                    String separator = "\n";
                    String header = appVersion + separator + deviceInfo + separator;
                    // The file holds an app version line, then a line with the device model and
                    // SDK level, then the log text, all as UTF-8.
                    outputStream.write(header.getBytes(StandardCharsets.UTF_8));
                    outputStream.write(text.getBytes(StandardCharsets.UTF_8));
                    outputStream.close();
                } catch (Exception e) {
                    try { outputStream.close(); } catch (Exception ignored) { }
                    return false;
                }
            } catch (FileNotFoundException e) {
                return false;
            }
            // Failures opening or writing the file return false, but an exception reaching the
            // outer catch, such as one from onLogcatSaved, is only logged and true is still
            // returned.
            JBV1App.primaryDatabase.onLogcatSaved();
        } catch (Exception e) {
            Log.e("Logcat", "error", e);
        }
        return true;
    }

    private void emailLogcat() {
        // Send logs by e-mail
        if (saveLogToFile(logText)) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "JBV1 Logcat");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "JBV1 logcat data attached.");
            // setFlags replaces any flags with the read grant, so the receiving mail app can open
            // the content URI.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // getUriForFile throws when no provider matches this authority or the file lies
                // outside its configured paths, and the outer catch turns that into a toast.
                Uri contentUri = FileProvider.getUriForFile(this, "com.obrivex.jbv1", logFile);
                emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                emailIntent.setType("message/rfc822");
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("Logcat", "error starting activity for emailIntent", ex);
                    // When no app handles the intent directly, a chooser is offered instead.
                    startActivity(Intent.createChooser(emailIntent, "Sending logcat to developer, choose an email client:"));
                }
            } catch (Exception e) {
                Log.e("Logcat", "attachment error", e);
                Toast.makeText(this, "Unable to attach logcat data", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Unable to save logcat data for attachment", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result closes this screen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.logcat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        sendButton = findViewById(R.id.fab);
        sendButton.setOnClickListener(this::onSendClicked);
        // Stays disabled until LoadLogTask has text to send.
        sendButton.setEnabled(false);
        logView = findViewById(R.id.log);

        new LoadLogTask().execute(new String[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return true;
    }
}
