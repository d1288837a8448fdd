/*
 * Serves the settings screens: it exports and imports all shared preferences as one
 * Java-serialized map, resets preferences to the defaults in each screen XML, exports and imports
 * user marks as CSV, and searches or indexes the preference XML resources. Settings go out as
 * JBV1App.defaultPrefs.getAll() through an ObjectOutputStream. They come back through the
 * class-filtered stream from openSettingsStream into a cleared editor. Reset, mark export and mark
 * parsing run on new threads and report through postToast, a main-looper Handler or a callback.
 * getScreenResIds is the cached screen table that reset, search and the preference index all walk.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.opencsv.CSVReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public abstract class PrefsUtil
{
    /**
     * Filled on the first getScreenResIds call with screen key to XML resource id, then returned
     * as is for the rest of the process, so entries added to the table take effect only in a fresh
     * process.
     */
    private static HashMap screenIdCache;
    /**
     * Preference key to TextEntry index, assigned by buildPreferenceIndex only after every screen
     * XML has been parsed; it stays null until a build completes, so a failed build is retried on
     * the next findPreferenceEntry call.
     */
    private static HashMap preferenceCache;


    /**
     * Toast.makeText needs a thread with a Looper, so this runs only as the body posted by
     * postToast or on the main thread itself.
     */
    private static void showToast(Context context, String msg)
    {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    static void postToast(Context context, String msg)
    {
        // The Handler targets the context's main looper, so postToast can be called from the
        // worker threads below; the toast appears after the main thread's current work, not before
        // this method returns.
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        mainThreadHandler.post(() -> showToast(context, msg));
    }

    /**
     * Each class descriptor in the stream passes through resolveClass, and any name outside the
     * list throws InvalidClassException, an IOException, before that class is loaded. The list
     * covers the HashMap that getAll() returns, the HashSet used for string sets and the value
     * types SharedPreferences stores.
     */
    private static ObjectInputStream openSettingsStream(InputStream in) throws IOException
    {
        return new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                // java.lang.Number has to be listed because the serialized descriptors of Integer,
                // Long and Float carry their superclass Number, and resolveClass is asked to
                // resolve it as well.
                if (!Arrays.asList(
                        "java.util.HashMap",
                        "java.util.HashSet",
                        "java.lang.Boolean",
                        "java.lang.Integer",
                        "java.lang.Long",
                        "java.lang.Float",
                        "java.lang.Number",
                        "java.lang.String").contains(name))
                {
                    throw new InvalidClassException(name, "unexpected class in settings export");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Returns the message to show the user, or null when the fragment has no activity. Editor
     * changes are staged until apply(), so a failure in the header or in readObject leaves the
     * existing preferences untouched; once the map has been read, clear() and the puts replace
     * everything in a single apply().
     */
    static String importSettings(Fragment fragment, DocumentFile documentFile)
    {
        String ret = null;

        Context context = fragment.getActivity();
        if (context != null)
        {
            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try
            {
                // The busy flag and carputerConnected are raised before anything is read and
                // lowered in finally, so every path, including failures, restores them.
                PresetManager.setBusy(true);
                JBV1App.carputerConnected = true;
                fileInputStream = (FileInputStream) context.getContentResolver().openInputStream(documentFile.getUri());
                // The ObjectInputStream constructor reads the stream header here, so a document
                // that is not serialized data fails at this point with StreamCorruptedException.
                objectInputStream = openSettingsStream(fileInputStream);
                final SharedPreferences.Editor p = JBV1App.defaultPrefs.edit();
                // An editor applies clear() before its puts regardless of call order, so keys
                // missing from the file are removed and every key in the file is written.
                p.clear();
                Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();
                int exceptionCount = 0;
                // Each entry has its own try, so one bad value is logged and counted without
                // stopping the rest. A value that matches none of the branches, such as null, is
                // skipped without being counted.
                for (Map.Entry<String, ?> entry : entries.entrySet())
                {
                    String key = null;
                    try
                    {
                        key = entry.getKey();
                        Object v = entry.getValue();
                        if (v instanceof Boolean)
                        {
                            p.putBoolean(key, (Boolean) v);
                        }
                        else if (v instanceof Float)
                        {
                            p.putFloat(key, (Float) v);
                        }
                        else if (v instanceof Integer)
                        {
                            p.putInt(key, (Integer) v);
                        }
                        else if (v instanceof Long)
                        {
                            p.putLong(key, (Long) v);
                        }
                        else if (v instanceof String)
                        {
                            p.putString(key, ((String) v));
                        }
                        else if (v instanceof Set<?>)
                        {
                            p.putStringSet(key, ((Set<String>) v));
                        }
                    }
                    catch (Exception exc)
                    {
                        Log.e("PrefsUtil", "error importing preference: " + key, exc);
                        exceptionCount++;
                        // exceptionCount is passed with each logged event as a running number, so
                        // the first failure is logged with 1 and the second with 2.
                        JBV1Util.logEventWithDetail("exception", "settings import",
                                exceptionCount, "key=" + key + ", exc=" + exc.getMessage());
                    }
                }
                p.apply();
                ret = "Settings imported";
                // Worked example: with two failed entries the message reads "Settings imported,
                // with exceptions (2).  See event log for details."
                if (exceptionCount > 0)
                {
                    ret += ", with exceptions (" + exceptionCount + ").  See event log for details.";
                }
            }
            catch (StreamCorruptedException sce)
            {
                // StreamCorruptedException is a subclass of IOException, so this catch has to stay
                // ahead of the IOException catch to produce the "not a settings export" message.
                ret = "Error: " + documentFile.getName() + " is not a settings export";
            }
            catch (ClassNotFoundException | IOException ce)
            {
                Log.e("PrefsUtil", "error", ce);
                // An InvalidClassException from the class filter in openSettingsStream lands here,
                // so a file holding any other type reports that message and imports nothing.
                ret = "Error: " + ce.getMessage();
            }
            catch (Exception e)
            {
                Log.e("PrefsUtil", "error", e);
                ret = "Error: " + e.getMessage();
            }
            finally
            {
                // Closing the object stream also closes the file stream beneath it; the second
                // close on the same FileInputStream then has no further effect.
                if (objectInputStream != null)
                {
                    try
                    {
                        objectInputStream.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e("PrefsUtil", "error", ioe);
                    }
                }
                if (fileInputStream != null)
                {
                    try
                    {
                        fileInputStream.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e("PrefsUtil", "error", ioe);
                    }
                }
                JBV1App.carputerConnected = false;
                PresetManager.setBusy(false);
            }
        }
        return ret;
    }

    /**
     * Performs the same map-to-editor import as importSettings, but from a plain File and without
     * a user message. It returns false only when opening the file, the header or readObject throws
     * ClassNotFoundException or IOException, including a class rejected by openSettingsStream.
     * Entries that fail one by one are logged and skipped, and the result stays true.
     */
    static boolean importSettingsFile(File inFile)
    {
        // A single-element array holding the result; only the ClassNotFoundException/IOException
        // catch below changes it to false.
        final boolean[] ret = {true};

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try
        {
            PresetManager.setBusy(true);
            JBV1App.carputerConnected = true;
            fileInputStream = new FileInputStream(inFile);
            objectInputStream = openSettingsStream(fileInputStream);
            final SharedPreferences.Editor p = JBV1App.defaultPrefs.edit();
            p.clear();
            Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet())
            {
                String key = null;
                try
                {
                    key = entry.getKey();
                    Object v = entry.getValue();
                    if (v instanceof Boolean)
                    {
                        p.putBoolean(key, (Boolean) v);
                    }
                    else if (v instanceof Float)
                    {
                        p.putFloat(key, (Float) v);
                    }
                    else if (v instanceof Integer)
                    {
                        p.putInt(key, (Integer) v);
                    }
                    else if (v instanceof Long)
                    {
                        p.putLong(key, (Long) v);
                    }
                    else if (v instanceof String)
                    {
                        p.putString(key, ((String) v));
                    }
                    else if (v instanceof Set<?>)
                    {
                        p.putStringSet(key, ((Set<String>) v));
                    }
                }
                catch (Exception exc)
                {
                    // Per-entry failures are only logged here; unlike importSettings, they are not
                    // counted or reported to the caller.
                    Log.e("PrefsUtil", "error loading preference: " + key, exc);
                }
            }
            p.apply();
        }
        catch (ClassNotFoundException | IOException ce)
        {
            Log.e("PrefsUtil", "error", ce);
            ret[0] = false;
        }
        finally
        {
            if (objectInputStream != null)
            {
                try
                {
                    objectInputStream.close();
                }
                catch (IOException ioe)
                {
                    Log.e("PrefsUtil", "error", ioe);
                }
            }
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException ioe)
                {
                    Log.e("PrefsUtil", "error", ioe);
                }
            }
            JBV1App.carputerConnected = false;
            PresetManager.setBusy(false);
        }

        return ret[0];
    }

    /**
     * Checks only that the document opens and starts with a Java serialization header; no object
     * is read, so a file with a valid header and any content returns true. Any failure while
     * opening, including a null stream or a failed cast, is logged and returns false.
     */
    static boolean validateSettingsFile(Context context, DocumentFile documentFile)
    {
        boolean ret = true;

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try
        {
            fileInputStream = (FileInputStream) context.getContentResolver().openInputStream(documentFile.getUri());
            objectInputStream = new ObjectInputStream(fileInputStream);
        }
        catch (Exception ce)
        {
            Log.e("PrefsUtil", "error validating settings export", ce);
            ret = false;
        }
        finally
        {
            if (objectInputStream != null)
            {
                try
                {
                    objectInputStream.close();
                }
                catch (IOException ioe)
                {
                    Log.e("PrefsUtil", "error", ioe);
                }
            }
            if (fileInputStream != null)
            {
                try
                {
                    fileInputStream.close();
                }
                catch (IOException ioe)
                {
                    Log.e("PrefsUtil", "error", ioe);
                }
            }
        }
        return ret;
    }

    /**
     * Writes the whole map from getAll() as one serialized object into a new document named
     * jbv1Settings_ plus a local yyyyMMdd_HHmmss timestamp, inside the chosen folder. Returns the
     * message to show, or null when the fragment has no activity. The map written here is what
     * importSettings reads back through openSettingsStream's class list.
     */
    static String exportSettings(Fragment fragment, DocumentFile documentFile)
    {
        String ret = null;

        Context context = fragment.getActivity();
        if (context != null)
        {
            String suffix = DateFormat.format("yyyyMMdd_HHmmss", new java.util.Date()).toString();
            FileOutputStream fileOutputStream = null;
            DocumentFile op;
            ObjectOutputStream objectOutputStream = null;
            try
            {
                // createFile returns null when the provider cannot create the document, which is
                // reported as "Unable to create file". The provider may add an extension or change
                // the name, so the messages use op.getName() rather than the requested name.
                op = documentFile.createFile("application/octet-stream", "jbv1Settings_" + suffix);
                if (op == null)
                {
                    Log.e("PrefsUtil", "error creating file");
                    ret = "Error: Unable to create file";
                }
                else
                {
                    fileOutputStream = (FileOutputStream) context.getContentResolver().openOutputStream(op.getUri());
                    // openOutputStream can return null; that case is reported as a write error and
                    // nothing is written.
                    if (fileOutputStream != null)
                    {
                        objectOutputStream = new ObjectOutputStream(fileOutputStream);
                        objectOutputStream.writeObject(JBV1App.defaultPrefs.getAll());
                        Log.d("PrefsUtil", "settings exported to " + op.getName());
                        ret = "Settings exported to " + op.getName();
                    }
                    else
                    {
                        Log.e("PrefsUtil", "unable to write to file " + op.getName());
                        ret = "Error: Unable to write to file";
                    }
                }
            }
            catch (Exception ce)
            {
                Log.e("PrefsUtil", "error", ce);
                ret = "Error: " + ce.getMessage();
            }
            finally
            {
                // The object stream is flushed before anything is closed so that its buffered data
                // reaches the file stream; the file stream is then flushed and closed separately.
                if (objectOutputStream != null)
                {
                    try
                    {
                        objectOutputStream.flush();
                        objectOutputStream.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e("PrefsUtil", "error", ioe);
                    }
                }
                if (fileOutputStream != null)
                {
                    try
                    {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    catch (IOException ioe)
                    {
                        Log.e("PrefsUtil", "error", ioe);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The File counterpart of exportSettings: it serializes getAll() into outFile, replacing its
     * contents, and returns false only when an IOException is thrown while opening or writing.
     */
    static boolean exportSettingsFile(File outFile)
    {
        boolean ret = true;

        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(outFile);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(JBV1App.defaultPrefs.getAll());
        }
        catch (IOException ce)
        {
            Log.e("PrefsUtil", "error", ce);
            ret = false;
        }
        finally
        {
            if (objectOutputStream != null)
            {
                try
                {
                    objectOutputStream.flush();
                    objectOutputStream.close();
                }
                catch (IOException ioe)
                {
                    Log.e("PrefsUtil", "error", ioe);
                }
            }
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                catch (IOException ioe)
                {
                    Log.e("PrefsUtil", "error", ioe);
                }
            }
        }
        return ret;
    }

    /**
     * Starts the reset on a new thread and returns immediately; the callback is then invoked on
     * that worker thread, not on the main thread.
     */
    static void resetPreferences(final ResetCallback callback)
    {
        Thread thread = new Thread(() -> resetPreferencesNow(callback));
        thread.start();
    }

    /**
     * Clears every preference and then reapplies the XML defaults of each screen listed in
     * getScreenResIds. readAgain is true because setDefaultValues keeps its "already applied"
     * marker outside the cleared store; without it, files processed earlier would be skipped and
     * their keys would stay empty.
     */
    private static void resetPreferencesNow(final ResetCallback callback)
    {
        boolean result;
        try
        {
            JBV1App app = JBV1App.getInstance();
            if (app != null)
            {
                if (JBV1App.defaultPrefs != null)
                {
                    result = true;
                    // carputerConnected stays true while the store is cleared and rebuilt, and it
                    // is lowered after the try on every path, including when the app instance or
                    // the preferences are missing.
                    JBV1App.carputerConnected = true;
                    // commit() blocks until the clear is written, so the defaults written next
                    // land in an empty store; blocking is acceptable here because this runs on the
                    // worker thread.
                    JBV1App.defaultPrefs.edit().clear().commit();
                    for (Object o : getScreenResIds().values())
                    {
                        // Each map value is an Integer resource id that is unboxed for
                        // setDefaultValues.
                        int res2 = (int) o;
                        PreferenceManager.setDefaultValues(app, res2, true);
                    }
                }
                else
                {
                    result = false;
                    Log.e("PrefsUtil", "resetPreferences: JBV1App preferences is null!");
                }
            }
            else
            {
                result = false;
                Log.e("PrefsUtil", "resetPreferences: JBV1App instance is null!");
            }
        }
        catch (Exception e)
        {
            result = false;
            Log.e("PrefsUtil", "error", e);
        }
        JBV1App.carputerConnected = false;

        // result is false when the app instance or the preferences are null or any step throws;
        // with a null callback the result is simply dropped.
        if (callback != null)
            callback.onResetComplete(result);
    }

    /**
     * Builds the list of mark type codes from the markExport* flags and writes the matching marks
     * on a new thread. The codes agree with the switch in parseMarksFile: 2 RLC, 3 SC, 10 and 11
     * Avg, 5 ST, 6 PH, and 4, 7 and 8 for the three Other types. Each flag adds its codes with a
     * leading comma.
     */
    static void exportMarks(Fragment fragment, DocumentFile documentFile)
    {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null)
        {
            String alertTypes = "";
            if (JBV1App.defaultPrefs.getBoolean("markExportRlc", false))
            {
                alertTypes += ",2";
            }
            if (JBV1App.defaultPrefs.getBoolean("markExportSc", false))
            {
                alertTypes += ",3";
            }
            if (JBV1App.defaultPrefs.getBoolean("markExportAvg", false))
            {
                alertTypes += ",10,11";
            }
            if (JBV1App.defaultPrefs.getBoolean("markExportSt", false))
            {
                alertTypes += ",5";
            }
            if (JBV1App.defaultPrefs.getBoolean("markExportPh", false))
            {
                alertTypes += ",6";
            }
            // The user's custom names for the Other types are read only when that type is
            // exported; writeMarksFile uses them only for marks with codes 4, 7 and 8.
            String textOther = "Other";
            if (JBV1App.defaultPrefs.getBoolean("markExportOth", false))
            {
                alertTypes += ",4";
                textOther = JBV1App.defaultPrefs.getString("markTextOther", "Other");
            }
            String textOther2 = "Other2";
            if (JBV1App.defaultPrefs.getBoolean("markExportOth2", false))
            {
                alertTypes += ",7";
                textOther2 = JBV1App.defaultPrefs.getString("markTextOther2", "Other2");
            }
            String textOther3 = "Other3";
            if (JBV1App.defaultPrefs.getBoolean("markExportOth3", false))
            {
                alertTypes += ",8";
                textOther3 = JBV1App.defaultPrefs.getString("markTextOther3", "Other3");
            }
            if (alertTypes.isEmpty())
            {
                // No type enabled: the toast is made directly on the calling thread, unlike the
                // worker's messages, which go through postToast.
                Toast.makeText(activity, "Nothing to export!", Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Worked example: with only RLC and Avg enabled, alertTypes is ",2,10,11";
                // substring(1) drops the first comma, giving "(2,10,11)".
                String markTypes = "(" + alertTypes.substring(1) + ")";
                String prefsExportMarkFormat = JBV1App.defaultPrefs.getString("markExportFormat", "text/csv");
                String suffix = DateFormat.format("yyyyMMdd_HHmmss", new java.util.Date()).toString();
                // Effectively final copies of the reassigned label variables, which the lambda
                // below needs in order to capture them.
                String finalTextOther = textOther;
                String finalTextOther2 = textOther2;
                String finalTextOther3 = textOther3;
                try
                {
                    // The database query and the file writing run on the new thread. This try
                    // covers only creating and starting that thread, so failures inside
                    // writeMarksFile are reported from there.
                    new Thread(() ->
                            writeMarksFile(markTypes, activity, documentFile, prefsExportMarkFormat, suffix, finalTextOther, finalTextOther2, finalTextOther3))
                            .start();
                }
                catch (Exception ioe)
                {
                    Log.e("PrefsUtil", "error", ioe);
                    Toast.makeText(activity, "ERROR - " + ioe.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by exportMarks. It queries the marks for the parenthesised
     * type list, creates the document with the chosen MIME type and writes CSV text. Every message
     * goes through postToast because a plain Thread has no looper for Toast.
     */
    private static void writeMarksFile(String alertTypes, FragmentActivity activity, DocumentFile documentFile, String prefsExportMarkFormat, String suffix, String finalTextOther, String finalTextOther2, String finalTextOther3)
    {
        ArrayList<AlertMarker> al = JBV1App.primaryDatabase.getUserMarks(alertTypes);
        // When no marks match, no document is created.
        if (al.isEmpty())
        {
            PrefsUtil.postToast(activity, "No marks found to export");
        }
        else
        {
            DocumentFile op = documentFile.createFile(prefsExportMarkFormat, "jbv1Marks_" + suffix);
            if (op != null)
            {
                FileOutputStream fileOutputStream = null;
                try
                {
                    fileOutputStream = (FileOutputStream) activity.getContentResolver().openOutputStream(op.getUri());
                    if (fileOutputStream != null)
                    {
                        // For JSON the document is created and then closed and deleted, and the
                        // method returns without the success toast.
                        if ("application/json".equals(prefsExportMarkFormat))
                        {
                            PrefsUtil.postToast(activity, "JSON format is under construction");
                            fileOutputStream.close();
                            op.delete();
                            return;
                        }
                        else
                        {
                            // Seven quoted column names. The type, subtype, latitude, longitude
                            // and bearing names are the ones parseMarksFile searches for, so an
                            // exported file is re-imported with its columns located by header;
                            // type_name and subtype_name are ignored on import.
                            String headers = "\"type\",\"type_name\",\"subtype\",\"subtype_name\",\"latitude\",\"longitude\",\"bearing\"\n";
                            fileOutputStream.write(headers.getBytes(StandardCharsets.UTF_8));
                            for (AlertMarker am : al)
                            {
                                String tn = "";
                                // Codes 4, 7 and 8 take the custom names captured in exportMarks;
                                // every other code uses the marker's own type label.
                                switch (am.typeCode)
                                {
                                    case 4:
                                        tn = finalTextOther;
                                        break;
                                    case 7:
                                        tn = finalTextOther2;
                                        break;
                                    case 8:
                                        tn = finalTextOther3;
                                        break;
                                    default:
                                        tn = am.getTypeLabel();
                                        break;
                                }
                                // Column mapping: type gets typeCode, subtype gets speedCount,
                                // subtype_name gets the direction label, and bearing gets
                                // speedValue rounded with Math.round, so 89.6 is written as 90.
                                // Only the two name fields are quoted.
                                String row = am.typeCode + ",\"" + tn + "\"," + am.speedCount + ",\"" + am.getDirectionLabel() + "\","
                                        + am.latitude + "," + am.longitude + "," + Math.round(am.speedValue) + "\n";
                                fileOutputStream.write(row.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        PrefsUtil.postToast(activity, "Marks exported to " + op.getName());
                    }
                    else
                    {
                        PrefsUtil.postToast(activity, "ERROR - Unable to write to file");
                    }
                }
                catch (Exception ioe)
                {
                    // Any failure is logged and shown to the user; the stream is closed, but a
                    // partly written document stays in place.
                    Log.e("PrefsUtil", "error", ioe);
                    PrefsUtil.postToast(activity, "ERROR - " + ioe.getMessage());
                    if (fileOutputStream != null)
                    {
                        try
                        {
                            fileOutputStream.close();
                        }
                        catch (IOException e)
                        {
                            Log.e("PrefsUtil", "error", e);
                        }
                    }
                }
            }
            else
            {
                PrefsUtil.postToast(activity, "ERROR - Unable to create file");
            }
        }
    }


    /**
     * Reads the import filters and the replace flag on the calling thread, then parses the
     * document on a new thread, so the parse sees the settings as they were when the import began.
     */
    static void importMarks(Context context, DocumentFile documentFile)
    {
        // A one-element array lets the worker lambda record a failure message that
        // confirmMarkImport reads later; it stays null when parsing finishes without error.
        final String[] action = {null};
        boolean prefsImportRLC = JBV1App.defaultPrefs.getBoolean("markImportRlc", true);
        boolean prefsImportSc = JBV1App.defaultPrefs.getBoolean("markImportSc", true);
        boolean prefsImportAvg = JBV1App.defaultPrefs.getBoolean("markImportAvg", true);
        boolean prefsImportSt = JBV1App.defaultPrefs.getBoolean("markImportSt", true);
        boolean prefsImportPh = JBV1App.defaultPrefs.getBoolean("markImportPh", true);
        boolean prefsImportOth = JBV1App.defaultPrefs.getBoolean("markImportOth", true);
        boolean prefsImportOth2 = JBV1App.defaultPrefs.getBoolean("markImportOth2", true);
        boolean prefsImportOth3 = JBV1App.defaultPrefs.getBoolean("markImportOth3", true);
        boolean prefsImportReplace = JBV1App.defaultPrefs.getBoolean("markImportReplace", false);
        String textOther = JBV1App.defaultPrefs.getString("markTextOther", "Other");
        String textOther2 = JBV1App.defaultPrefs.getString("markTextOther2", "Other2");
        String textOther3 = JBV1App.defaultPrefs.getString("markTextOther3", "Other3");
        Thread thread = new Thread(() -> parseMarksFile(context, documentFile, action, prefsImportRLC, prefsImportSc, prefsImportAvg, prefsImportSt, prefsImportPh, prefsImportOth, prefsImportOth2, prefsImportOth3, prefsImportReplace));
        thread.start();
    }

    /**
     * Parses the CSV into AlertMarkers, keeps only rows whose type is enabled, then posts
     * confirmMarkImport to the main looper with the list and any error held in action[0]. A parse
     * error stops at its line but keeps the rows already collected. An unknown type code is logged
     * and skipped without stopping.
     */
    private static void parseMarksFile(Context context, DocumentFile documentFile, String[] action, boolean prefsImportRLC, boolean prefsImportSc, boolean prefsImportAvg, boolean prefsImportSt, boolean prefsImportPh, boolean prefsImportOth, boolean prefsImportOth2, boolean prefsImportOth3, boolean prefsImportReplace)
    {
        try
        {
            ArrayList<AlertMarker> importlist = new ArrayList<AlertMarker>();
            FileInputStream fis = null;
            CSVReader inputStreamReader = null;
            try
            {
                fis = (FileInputStream) context.getContentResolver().openInputStream(documentFile.getUri());
                inputStreamReader = new CSVReader(new InputStreamReader(fis));

                int lineNumber = 0;
                int colIdxType = -1;
                int colIdxSubtype = -1;
                int colIdxLatitude = -1;
                int colIdxLongitude = -1;
                int colIdxBearing = -1;
                // readAll loads the whole file before the loop starts; the label lets each field's
                // catch block leave the loop from inside its own try.
                headerloop:
                for (String[] line : inputStreamReader.readAll()) //default columns: type, sub, lat, lng, brg
                {
                    Log.d("PrefsUtil", "line = " + Arrays.toString(line));
                    // Only the first line is checked for header names, ignoring case, and names it
                    // does not know are ignored. For this class's own export header the result is
                    // type=0, subtype=2, latitude=4, longitude=5, bearing=6.
                    if (++lineNumber == 1)
                    {
                        for (int i = 0; i < line.length; i++)
                        {
                            switch (line[i].toLowerCase())
                            {
                                case "type":
                                    colIdxType = i;
                                    break;
                                case "subtype":
                                    colIdxSubtype = i;
                                    break;
                                case "latitude":
                                    colIdxLatitude = i;
                                    break;
                                case "longitude":
                                    colIdxLongitude = i;
                                    break;
                                case "bearing":
                                    colIdxBearing = i;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // When a required column is missing, a first line of exactly five fields
                        // with no "type" name is treated as data in the default order. For
                        // example, "2,0,40.1,-75.2,90" falls through and is parsed as the first
                        // mark; any other incomplete header ends the parse with "Invalid data
                        // format".
                        if (colIdxType < 0 || colIdxSubtype < 0 || colIdxLatitude < 0 ||
                                colIdxLongitude < 0 || colIdxBearing < 0)
                        {
                            //assume if first line is 5 fields/columns, then use standard defaults if header row not found
                            if (line.length != 5 || colIdxType >= 0)
                            {
                                action[0] = "Invalid data format";
                                break headerloop;
                            }
                            else
                            {
                                Log.d("PrefsUtil", "header row not found, trying default column order");
                            }
                            colIdxType = 0;
                            colIdxSubtype = 1;
                            colIdxLatitude = 2;
                            colIdxLongitude = 3;
                            colIdxBearing = 4;
                        }
                        else
                        {
                            Log.d("PrefsUtil", "found header row");
                            // A complete header is skipped here; without this continue it would be
                            // parsed as data and fail on the text "type".
                            continue;
                        }
                    }
                    //data row
                    int type;
                    try
                    {
                        // A non-integer value or a row too short for the column index both land in
                        // this catch, which ends the parse at this line.
                        type = Integer.parseInt(line[colIdxType]);
                    }
                    catch (Exception re)
                    {
                        Log.e("PrefsUtil", "error parsing type at line " + lineNumber + ": " + re.getMessage());
                        action[0] = "Error parsing type at line " + lineNumber;
                        break headerloop;
                    }
                    boolean importType;
                    // Codes 10 and 11 share the Avg filter. Any other code only skips its row, so
                    // an unknown type never ends the import.
                    switch (type)
                    {
                        case 2: //RLC
                            importType = prefsImportRLC;
                            break;
                        case 3: //SC
                            importType = prefsImportSc;
                            break;
                        case 4: //Other
                            importType = prefsImportOth;
                            break;
                        case 5: //ST
                            importType = prefsImportSt;
                            break;
                        case 6: //PH
                            importType = prefsImportPh;
                            break;
                        case 7: //Other2
                            importType = prefsImportOth2;
                            break;
                        case 8: //Other3
                            importType = prefsImportOth3;
                            break;
                        case 10: //Avg
                        case 11: //Avg
                            importType = prefsImportAvg;
                            break;
                        default:
                            Log.e("PrefsUtil", "unknown type at line" + lineNumber);
                            importType = false;
                            break;
                    }
                    if (!importType)
                        continue;
                    int subtype;
                    try
                    {
                        subtype = Integer.parseInt(line[colIdxSubtype]);
                    }
                    catch (Exception re)
                    {
                        Log.e("PrefsUtil", "error parsing subtype at line " + lineNumber + ": " + re.getMessage());
                        action[0] = "Error parsing subtype at line " + lineNumber;
                        break headerloop;
                    }
                    double lat;
                    try
                    {
                        lat = Double.parseDouble(line[colIdxLatitude]);
                    }
                    catch (Exception re)
                    {
                        Log.e("PrefsUtil", "error parsing latitude at line " + lineNumber + ": " + re.getMessage());
                        action[0] = "Error parsing latitude at line " + lineNumber;
                        break headerloop;
                    }
                    double lng;
                    try
                    {
                        lng = Double.parseDouble(line[colIdxLongitude]);
                    }
                    catch (Exception re)
                    {
                        Log.e("PrefsUtil", "error parsing longitude at line " + lineNumber + ": " + re.getMessage());
                        action[0] = "Error parsing longitude at line " + lineNumber;
                        break headerloop;
                    }
                    int bearing;
                    try
                    {
                        // The bearing may have a decimal part and is rounded to the nearest int;
                        // "89.6" gives 90 and "-0.4" gives 0.
                        bearing = Math.round(Float.parseFloat(line[colIdxBearing]));
                    }
                    catch (Exception re)
                    {
                        Log.e("PrefsUtil", "error parsing bearing at line " + lineNumber + ": " + re.getMessage());
                        action[0] = "Error parsing bearing at line " + lineNumber;
                        break headerloop;
                    }
                    // A row that reaches this point is kept even if a later row fails to parse.
                    importlist.add(new AlertMarker(type, subtype, lat, lng, bearing));
                }
            }
            catch (Exception e)
            {
                // Failures while opening or reading the file, outside the per-field catches, store
                // their message in action[0] for confirmMarkImport.
                Log.e("PrefsUtil", "error", e);
                action[0] = "Error: " + e.getMessage();
            }
            finally
            {
                // Exceptions thrown while closing leave this finally and reach the outer catch,
                // which only logs them; in that case no confirmation is posted.
                if (inputStreamReader != null)
                {
                    inputStreamReader.close();
                }
                if (fis != null)
                {
                    fis.close();
                }
            }
            Log.d("PrefsUtil", "import marks count = " + importlist.size());
            // confirmMarkImport shows a dialog or a toast, so it is posted from this worker thread
            // to the main looper.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(()  -> confirmMarkImport(importlist, prefsImportReplace, context, action));
        }
        catch (Exception ioe)
        {
            Log.e("PrefsUtil", "error", ioe);
        }
    }

    /**
     * Runs on the main thread. When any rows were parsed, it asks for confirmation and
     * MarkImportCallback performs the database import on finish; action[0] is not shown in that
     * case. With no rows it shows the recorded error, or "No user marks found" when none was
     * recorded, for example when every type was filtered out.
     */
    private static void confirmMarkImport(ArrayList<AlertMarker> importlist, boolean prefsImportReplace, Context context, String[] action)
    {
        if (!importlist.isEmpty())
        {
            ConfirmDialogs.showDialogWithButtons(
                    context,
                    "Import " + importlist.size() + " user marks?",
                    prefsImportReplace ?
                            "These will REPLACE any existing user marks of the same type(s)." :
                            "These will be appended to your existing user marks.",
                    "IMPORT", null,
                    60L,
                    new MarkImportCallback(importlist, prefsImportReplace, context));
        }
        else
        {
            if (action[0] != null && !action[0].isEmpty())
            {
                PrefsUtil.postToast(context, action[0]);
            }
            else
            {
                PrefsUtil.postToast(context, "No user marks found");
            }

        }
    }

    /**
     * Collects matches from every screen XML in getScreenResIds, in that map's iteration order.
     * When the audio routing mode is not 0, screens whose key contains "audio_rout"
     * (audio_routing_screen and audio_routing_aa_screen) are left out.
     */
    static ArrayList searchPreferences(Context context, String searchText)
    {
        ArrayList searchResults = new ArrayList();
        boolean hideAA = JBV1Util.getAudioRoutingMode() != 0;
        Iterator sri = getScreenResIds().entrySet().iterator();
        while (sri.hasNext())
        {
            Map.Entry em = (Map.Entry)sri.next();
            String k = (String)em.getKey();
            if (hideAA && k.contains("audio_rout"))
                continue;
            int v = (int)em.getValue();
            searchResults.addAll(searchPreferenceXml(context, v, searchText));
        }
        Log.d("PrefsUtil", "Search Results = " + searchResults.size());
        return searchResults;
    }

    /**
     * Walks one preference XML with a pull parser and returns KeyLabel results. The enclosing
     * screen and category are kept as AlertRecord3, with their parents saved on stacks. Matching
     * is a case-insensitive substring test, and with Sabre disabled any text containing "sabre"
     * never matches. A screen or category whose title matches is flagged, so every keyed, titled
     * preference inside it is returned.
     */
    private static ArrayList searchPreferenceXml(Context context, int screenResId, String searchText)
    {
        String searchTextLower = searchText.toLowerCase();
        ArrayList searchResults = new ArrayList();

        boolean hideSabre = !BitFlags.isSabreEnabled(context);
        XmlResourceParser parser;
        try
        {
            // A resource id that cannot be read gives an empty list instead of an error.
            parser = context.getResources().getXml(screenResId);
        }
        catch (Exception e)
        {
            return searchResults;
        }

        Stack<AlertRecord3> screens = new Stack<>();
        Stack<AlertRecord3> categories = new Stack<>();
        AlertRecord3 currentScreen = null;
        AlertRecord3 currentCategory = null;

        // eventType starts at -1, so the first loop pass handles no tag and only advances the
        // parser to its first event.
        int eventType = -1;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            try
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    switch (parser.getName())
                    {
                        case "PreferenceScreen":
                            // get the key and title if exists, add to stack
                            int keyNo = -1;
                            int titleNo = -1;
                            // Only key and title count here; other attributes continue past the
                            // early-exit check, which stops the scan once both indices are known.
                            for (int i = 0; i < parser.getAttributeCount(); i++)
                            {
                                if ("key".equals(parser.getAttributeName(i)))
                                {
                                    keyNo = i;
                                }
                                else if ("title".equals(parser.getAttributeName(i)))
                                {
                                    titleNo = i;
                                }
                                else
                                {
                                    continue;
                                }
                                if (keyNo >= 0 && titleNo >= 0)
                                    break;
                            }
                            // A screen without a key is neither pushed nor made current. A screen
                            // with a key saves the current screen on the stack, and the matching
                            // END_TAG restores it.
                            if (keyNo >= 0)
                            {
                                screens.push(currentScreen);
                                if (titleNo >= 0)
                                {
                                    currentScreen = new AlertRecord3(parser.getAttributeValue(keyNo), parser.getAttributeValue(titleNo));
                                    if (parser.getAttributeValue(titleNo).toLowerCase().contains(searchTextLower) &&
                                            (!hideSabre || !parser.getAttributeValue(titleNo).toLowerCase().contains("sabre")))
                                    {
                                        currentScreen.matched = true;
                                        // A matching screen is a result on its own, with no
                                        // category or preference attached.
                                        searchResults.add(new KeyLabel(currentScreen, null, null));
                                    }
                                }
                                else
                                {
                                    currentScreen = new AlertRecord3(parser.getAttributeValue(keyNo), null);
                                }
                            }
                            break;
                        case "PreferenceCategory":
                            // get the key and title if exists, add to stack
                            keyNo = -1;
                            titleNo = -1;
                            for (int i = 0; i < parser.getAttributeCount(); i++)
                            {
                                if ("key".equals(parser.getAttributeName(i)))
                                {
                                    keyNo = i;
                                }
                                else if ("title".equals(parser.getAttributeName(i)))
                                {
                                    titleNo = i;
                                }
                                else
                                {
                                    continue;
                                }
                                if (keyNo >= 0 && titleNo >= 0)
                                    break;
                            }
                            // Every category pushes its parent, keyed or not, which keeps the
                            // pushes paired with the pops at END_TAG. A category without a title
                            // breaks out here and leaves the enclosing category current.
                            categories.push(currentCategory);
                            if (titleNo >= 0)
                            {
                                if (keyNo >= 0)
                                    currentCategory = new AlertRecord3(parser.getAttributeValue(keyNo), parser.getAttributeValue(titleNo));
                                else
                                    currentCategory = new AlertRecord3(null, parser.getAttributeValue(titleNo));
                            }
                            else
                            {
                                break;
                            }
                            if (parser.getAttributeValue(titleNo).toLowerCase().contains(searchTextLower) &&
                                    (!hideSabre || !parser.getAttributeValue(titleNo).toLowerCase().contains("sabre")))
                            {
                                currentCategory.matched = true;
                                // A matched category without a key is not listed, but its matched
                                // flag still passes the match to the preferences inside it.
                                if (keyNo >= 0)
                                {
                                    searchResults.add(new KeyLabel(currentScreen, currentCategory, null));
                                }
                            }
                            break;
                        // Any other tag is a candidate preference. It needs both a key and a
                        // title, and it matches through its screen, its category, its title or its
                        // summary. For example, searching "volume" inside a category titled
                        // "Volume" returns every keyed, titled preference in that category.
                        default:
                            // get the key and title if exists
                            keyNo = -1;
                            titleNo = -1;
                            int summaryNo = -1;
                            for (int i = 0; i < parser.getAttributeCount(); i++)
                            {
                                if ("key".equals(parser.getAttributeName(i)))
                                {
                                    keyNo = i;
                                }
                                else if ("title".equals(parser.getAttributeName(i)))
                                {
                                    titleNo = i;
                                }
                                else if ("summary".equals(parser.getAttributeName(i)))
                                {
                                    summaryNo = i;
                                }
                                else
                                {
                                    continue;
                                }
                                if (keyNo >= 0 && titleNo >= 0 && summaryNo >= 0)
                                    break;
                            }
                            if (keyNo >= 0 && titleNo >= 0 &&       //keyNo = preference with a key and title
                                    (currentScreen != null && currentScreen.matched ||          //if matching screen title
                                            currentCategory != null && currentCategory.matched ||      //if matching category title
                                            parser.getAttributeValue(titleNo).toLowerCase().contains(searchTextLower) || //if matches this pref title
                                            (summaryNo >= 0 && parser.getAttributeValue(summaryNo).toLowerCase().contains(searchTextLower)))    //if matches this pref desc
                                    && (!hideSabre || !(parser.getAttributeValue(titleNo).toLowerCase().contains("sabre")
                                    || summaryNo >= 0 && parser.getAttributeValue(summaryNo).toLowerCase().contains("sabre"))))
                            {
                                searchResults.add(new KeyLabel(currentScreen, currentCategory, new AlertRecord3(parser.getAttributeValue(keyNo), parser.getAttributeValue(titleNo))));
                            }
                            break;
                    }
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    // At END_TAG an empty stack is left as it is, and the current screen or
                    // category is kept.
                    if ("PreferenceScreen".equals(parser.getName()))
                    {
                        // get parent from stack
                        if (!screens.isEmpty())
                        {
                            currentScreen = screens.pop();
                        }
                    }
                    else if ("PreferenceCategory".equals(parser.getName()))
                    {
                        // get parent for categories from stack
                        if (!categories.isEmpty())
                        {
                            currentCategory = categories.pop();
                        }
                    }
                }
                // Advancing happens at the end of each pass, after the current event has been
                // handled.
                eventType = parser.next();
            }
            catch (Exception e)
            {
                Log.e("PrefsUtil", "xml error", e);
            }
        }
        parser.close();
        return searchResults;
    }

    /**
     * Builds the screen key to XML resource map on the first call and returns the cached map
     * afterwards. Reset, search and the preference index all iterate this map, so a screen XML
     * that is not listed here gets no defaults on reset and is not searched or indexed.
     */
    static HashMap getScreenResIds()
    {
        if (screenIdCache != null)
            return screenIdCache;
        HashMap idList = new HashMap();
        // The empty key stands for the root preference XML, which getScreenResId also returns for
        // null, empty or unknown keys.
        idList.put("", R.xml.jbv1_prefs);
        idList.put("mike_screen", R.xml.jbv1_mike);
        idList.put("deprecated_screen", R.xml.jbv1_deprecated);
        idList.put("permissions_screen", R.xml.jbv1_permissions);
        idList.put("savvy_screen", R.xml.jbv1_savvy);
        idList.put("switch_screen", R.xml.jbv1_switches);
        idList.put("buttons_screen", R.xml.jbv1_buttons);
        idList.put("buttons_media_screen", R.xml.jbv1_buttons_media);
        idList.put("buttons_flic2_screen", R.xml.jbv1_buttons_flic2);
        idList.put("general_screen", R.xml.jbv1_general);
        idList.put("general_v1_screen", R.xml.jbv1_general_v1);
        idList.put("geofencing_screen", R.xml.jbv1_geofencing);
        idList.put("carputer_screen", R.xml.jbv1_carputer);
        idList.put("carputer_adsb_screen", R.xml.jbv1_carputer_adsb);
        idList.put("carputer_gps_screen", R.xml.jbv1_carputer_gps);
        idList.put("carputer_signals_screen", R.xml.jbv1_carputer_signals);
        idList.put("data_cache_screen", R.xml.jbv1_data_cache);
        idList.put("display_screen", R.xml.jbv1_display);
        idList.put("display_day_screen", R.xml.jbv1_display_day);
        idList.put("display_colors_screen", R.xml.jbv1_display_colors);
        idList.put("display_themes_screen", R.xml.jbv1_display_themes);
        idList.put("display_grid_screen", R.xml.jbv1_display_grid);
        idList.put("display_table_screen", R.xml.jbv1_display_table);
        idList.put("display_autotheme_screen", R.xml.jbv1_display_autotheme);
        idList.put("display_brightness_screen", R.xml.jbv1_display_brightness);
        idList.put("display_dimmer_screen", R.xml.jbv1_display_dimmer);
        idList.put("display_flasher_screen", R.xml.jbv1_display_flasher);
        idList.put("display_flasher_gen1_screen", R.xml.jbv1_display_flasher_gen1);
        idList.put("display_buttons_screen", R.xml.jbv1_display_buttons);
        idList.put("display_overlays_alert_screen", R.xml.jbv1_display_overlays_alert);
        idList.put("display_priority_screen", R.xml.jbv1_display_priority);
        idList.put("display_map_screen", R.xml.jbv1_display_map);
        idList.put("display_map_ranges_screen", R.xml.jbv1_display_map_ranges);
        idList.put("display_map_overlays_screen", R.xml.jbv1_display_map_overlays);
        idList.put("display_map_srp_screen", R.xml.jbv1_display_map_srp);
        idList.put("display_map_ramp_screen", R.xml.jbv1_display_map_ramp);
        idList.put("display_map_markers_screen", R.xml.jbv1_display_map_markers);
        idList.put("display_map_circles_screen", R.xml.jbv1_display_map_circles);
        idList.put("display_v1_alert_screen", R.xml.jbv1_display_v1_alert);
        idList.put("display_v1_display_screen", R.xml.jbv1_display_v1_display);
        idList.put("display_speedo_font_screen", R.xml.jbv1_display_speedo_font);
        idList.put("downloads_screen", R.xml.jbv1_downloads);
        idList.put("audio_screen", R.xml.jbv1_audio);
        idList.put("audio_notifications_screen", R.xml.jbv1_audio_notifications);
        idList.put("audio_routing_screen", R.xml.jbv1_audio_routing);
        idList.put("audio_routing_aa_screen", R.xml.jbv1_audio_routing_aa);
        idList.put("audio_v1_alerts_screen", R.xml.jbv1_audio_v1_alerts);
        idList.put("audio_v1_volume_screen", R.xml.jbv1_audio_v1_volume);
        idList.put("audio_v1_volume_normal_band_screen", R.xml.jbv1_audio_v1_volume_normal_band);
        idList.put("audio_v1_volume_speed_band_screen", R.xml.jbv1_audio_v1_volume_speed_band);
        idList.put("audio_volume_screen", R.xml.jbv1_audio_volume);
        idList.put("audio_volume_demo_screen", R.xml.jbv1_audio_volume_demo);
        idList.put("mute_screen", R.xml.jbv1_mute);
        idList.put("mute_laser_screen", R.xml.jbv1_mute_laser);
        idList.put("mute_ka_screen", R.xml.jbv1_mute_ka);
        idList.put("mute_ka_gen1_screen", R.xml.jbv1_mute_ka_gen1);
        idList.put("mute_k_screen", R.xml.jbv1_mute_k);
        idList.put("mute_k_gen1_screen", R.xml.jbv1_mute_k_gen1);
        idList.put("mute_x_screen", R.xml.jbv1_mute_x);
        idList.put("mute_x_gen1_screen", R.xml.jbv1_mute_x_gen1);
        idList.put("mute_ku_screen", R.xml.jbv1_mute_ku);
        idList.put("mute_ku_gen1_screen", R.xml.jbv1_mute_ku_gen1);
        idList.put("boxes_screen", R.xml.jbv1_boxes);
        idList.put("ka_boxes_screen", R.xml.jbv1_ka_boxes);
        idList.put("k_boxes_screen", R.xml.jbv1_k_boxes);
        idList.put("x_boxes_screen", R.xml.jbv1_x_boxes);
        idList.put("ku_boxes_screen", R.xml.jbv1_ku_boxes);
        idList.put("lockouts_screen", R.xml.jbv1_lockouts);
        idList.put("lockouts_adv_screen", R.xml.jbv1_lockouts_adv);
        idList.put("marks_screen", R.xml.jbv1_marks);
        idList.put("marks_export_screen", R.xml.jbv1_marks_export);
        idList.put("marks_import_screen", R.xml.jbv1_marks_import);
        idList.put("marks_cc_screen", R.xml.jbv1_marks_cc);
        idList.put("marks_rlc_screen", R.xml.jbv1_marks_rlc);
        idList.put("marks_sc_screen", R.xml.jbv1_marks_sc);
        idList.put("marks_st_screen", R.xml.jbv1_marks_st);
        idList.put("marks_ph_screen", R.xml.jbv1_marks_ph);
        idList.put("marks_avg_screen", R.xml.jbv1_marks_avg);
        idList.put("marks_alpr_screen", R.xml.jbv1_marks_alpr);
        idList.put("marks_oth_screen", R.xml.jbv1_marks_oth);
        idList.put("marks_oth2_screen", R.xml.jbv1_marks_oth2);
        idList.put("marks_oth3_screen", R.xml.jbv1_marks_oth3);
        idList.put("alert_logging_screen", R.xml.jbv1_alert_logging);
        idList.put("connection_screen", R.xml.jbv1_connection);
        idList.put("connection_adv_screen", R.xml.jbv1_connection_adv);
        idList.put("connection_standalone_screen", R.xml.jbv1_connection_standalone);
        idList.put("obd2_screen", R.xml.jbv1_obd2);
        idList.put("obd2_protocol_screen", R.xml.jbv1_obd2_protocol);
        idList.put("obd2_advanced_screen", R.xml.jbv1_obd2_advanced);
        idList.put("obd2_speed_correction_screen", R.xml.jbv1_obd2_speed_correction);
        idList.put("obd2_temperature_screen", R.xml.jbv1_obd2_temperature);
        idList.put("obd2_fuel_screen", R.xml.jbv1_obd2_fuel);
        idList.put("tmg_screen", R.xml.jbv1_tmg);
        idList.put("speed_limit_screen", R.xml.jbv1_speed_limit);
        idList.put("geocode_screen", R.xml.jbv1_geocode);
        idList.put("geocode_provider_screen", R.xml.jbv1_geocode_provider);
        idList.put("csa_screen", R.xml.jbv1_csa);
        idList.put("csa_adv_screen", R.xml.jbv1_csa_adv);
        idList.put("csa_other_screen", R.xml.jbv1_csa_other);
        idList.put("csa_atudo_screen", R.xml.jbv1_csa_atudo);
        idList.put("paws_screen", R.xml.jbv1_paws);
        idList.put("paws_downloads_screen", R.xml.jbv1_paws_downloads);
        idList.put("paws_adv_screen", R.xml.jbv1_paws_adv);
        idList.put("presets_screen", R.xml.jbv1_presets);
        idList.put("recorder_screen", R.xml.jbv1_recorder);
        idList.put("tracker_screen", R.xml.jbv1_tracker);
        idList.put("voice_screen", R.xml.jbv1_voice);
        idList.put("voice_commands_screen", R.xml.jbv1_voice_commands);
        idList.put("weather_screen", R.xml.jbv1_weather);
        idList.put("weather_alert_screen", R.xml.jbv1_weather_alert);
        idList.put("intents_screen", R.xml.jbv1_intents);
        idList.put("hardware_screen", R.xml.jbv1_hardware);
        idList.put("developer_screen", R.xml.jbv1_developer);
        idList.put("developer_ramp_screen", R.xml.jbv1_developer_ramp);
        idList.put("settings_export_screen", R.xml.jbv1_settings_export);
        idList.put("settings_import_screen", R.xml.jbv1_settings_import);

        // Cached so that later calls, including every search and reset, reuse the same map.
        screenIdCache = idList;
        return idList;
    }

    /**
     * Performs the same lookup as getScreenResId, but any exception is logged and the root XML id
     * is returned instead.
     */
    static int getScreenResIdSafe(String key)
    {
        int xmlId = R.xml.jbv1_prefs;
        try
        {
            xmlId = getScreenResId(key);
        }
        catch (Exception e)
        {
            Log.e("PrefsUtil", "xml decode error", e);
        }
        return xmlId;
    }

    /**
     * A key that is null, empty or not in the table falls back to the root preference XML, so the
     * result is always either a table value or the root id.
     */
    static int getScreenResId(String key)
    {
        if (key != null && !key.isEmpty())
        {
            HashMap screenResIds = getScreenResIds();
            if (screenResIds != null)
            {
                Integer screenResId = (Integer) screenResIds.get(key);
                if (screenResId != null)
                {
                    return screenResId;
                }
            }
        }
        return R.xml.jbv1_prefs;
    }

    /**
     * Returns the TextEntry for a preference key from the cached index, or null for an unknown key
     * or when building the index fails. OutOfMemoryError is caught as well, so a failed build also
     * returns null.
     */
    static TextEntry findPreferenceEntry(Context context, String selectedEntry)
    {
        try
        {
            HashMap index = buildPreferenceIndex(context);
            if (index != null)
                return (TextEntry) index.get(selectedEntry);
        }
        catch (Exception | OutOfMemoryError e)
        {
            Log.e("PrefsUtil", "error", e);
        }
        return null;
    }

    /**
     * Parses every screen XML and maps each key of a custom preference tag (fully qualified under
     * com.obrivex.jbv1., categories excluded) to a TextEntry. Each entry holds its title, the
     * file's screen key and title, and any entries arrays. Framework tags are not indexed. A key
     * that appears in several files keeps the entry from the file read last in map order.
     */
    private static HashMap buildPreferenceIndex(Context context)
    {
        if (preferenceCache != null)
            return preferenceCache;

        HashMap preferenceIndex = new HashMap();
        HashMap screenResIds = getScreenResIds();
        Iterator resId = screenResIds.entrySet().iterator();
        while (resId.hasNext())
        {
            Map.Entry em = (Map.Entry)resId.next();
            int v = (int)em.getValue();

            XmlResourceParser parser;
            try
            {
                parser = context.getResources().getXml(v);
            }
            catch (Exception e)
            {
                // An XML that cannot be read is logged and skipped; the remaining files are still
                // indexed.
                Log.e("PrefsUtil", "error reading xml for " + (String) em.getKey());
                continue;
            }

            // Reset for each file, so a preference is labelled only by a screen from its own file.
            String screenTitle = null;
            String screenKey = null;

            int eventType = -1;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                try
                {
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        String tagName = parser.getName();
                        if (tagName == null)
                            continue;
                        if ("PreferenceScreen".equals(tagName))
                        {
                            // the first titled screen of the file labels its preferences
                            if (screenTitle == null)
                            {
                                for (int i = 0; i < parser.getAttributeCount(); i++)
                                {
                                    String attributeName = parser.getAttributeName(i);
                                    if ("title".equals(attributeName))
                                        screenTitle = parser.getAttributeValue(i);
                                    else if ("key".equals(attributeName))
                                        screenKey = parser.getAttributeValue(i);
                                    // Stops once both values are known. If a screen supplies only
                                    // a key, later screens are scanned again until one provides a
                                    // title, and each scan can overwrite screenKey.
                                    if (screenTitle != null && screenKey != null)
                                        break;
                                }
                            }
                        }
                        else if (tagName.startsWith("com.obrivex.jbv1.") && !tagName.endsWith("PreferenceCategory"))
                        {
                            int keyNo = -1;
                            int titleNo = -1;
                            int entriesNo = -1;
                            int entryValuesNo = -1;
                            for (int i = 0; i < parser.getAttributeCount(); i++)
                            {
                                switch (parser.getAttributeName(i))
                                {
                                    case "key":
                                        keyNo = i;
                                        break;
                                    case "title":
                                        titleNo = i;
                                        break;
                                    case "entries":
                                        entriesNo = i;
                                        break;
                                    case "entryValues":
                                        entryValuesNo = i;
                                        break;
                                    default:
                                        continue;
                                }
                            }
                            if (keyNo >= 0)
                            {
                                String currentKey = parser.getAttributeValue(keyNo);
                                // Without a title, the key also serves as the label.
                                String currentKeyLabel = titleNo >= 0 ?
                                        parser.getAttributeValue(titleNo) :
                                        currentKey;
                                TextEntry te;
                                if (entriesNo >= 0)
                                {
                                    // In compiled XML a resource reference reads as "@" followed
                                    // by the decimal id, so substring(1) leaves the id; for
                                    // example "@1234" parses to 1234.
                                    int entriesRes = Integer.parseInt(parser.getAttributeValue(entriesNo).substring(1));
                                    String[] entries = context.getResources().getStringArray(entriesRes);
                                    // With entries but no entryValues, the display strings also
                                    // serve as the stored values.
                                    String[] entryValues = entries;
                                    if (entryValuesNo >= 0)
                                    {
                                        int entryValuesRes = Integer.parseInt(parser.getAttributeValue(entryValuesNo).substring(1));
                                        entryValues = context.getResources().getStringArray(entryValuesRes);
                                    }
                                    te = new TextEntry(
                                            currentKey,
                                            currentKeyLabel,
                                            screenKey,
                                            screenTitle,
                                            entries,
                                            entryValues);
                                }
                                else if (entryValuesNo >= 0)
                                {
                                    // With only entryValues, that one array is used for both the
                                    // labels and the values.
                                    int entryValuesRes = Integer.parseInt(parser.getAttributeValue(entryValuesNo).substring(1));
                                    String[] entries = context.getResources().getStringArray(entryValuesRes);
                                    te = new TextEntry(
                                            currentKey,
                                            currentKeyLabel,
                                            screenKey,
                                            screenTitle,
                                            entries,
                                            entries);
                                }
                                else
                                {
                                    // A preference with no arrays gets the four-argument
                                    // TextEntry.
                                    te = new TextEntry(
                                            currentKey,
                                            currentKeyLabel,
                                            screenKey,
                                            screenTitle);
                                }
                                // put replaces any entry already stored under the same key,
                                // including one from an earlier file.
                                preferenceIndex.put(currentKey, te);
                            }
                        }
                    }
                    eventType = parser.next();
                }
                catch (Exception e)
                {
                    Log.e("PrefsUtil", "xml error", e);
                }
            }
            parser.close();
        }
        // Assigned only after every file has been processed, so an exception thrown earlier leaves
        // the cache null.
        preferenceCache = preferenceIndex;
        return preferenceIndex;
    }

    /**
     * Gets the reset result on the worker thread started by resetPreferences. true means the store
     * was cleared and every screen's defaults were written without an exception.
     */
    interface ResetCallback
    {
        void onResetComplete(boolean success);
    }
}
