/*
 * Stores aircraft reference data in a local SQLCipher database and uses it to fill in details on
 * Aircraft objects. The import methods stream comma-separated or JSON data into the
 * aircraft_master, aircraft_reference, aircraft_canada, aircraft_opensky and aircraft_type tables.
 * While they run they post step labels and progress to the caller's views through a Handler. They
 * poll a StateFlag after each line and, on cancel, delete what they have loaded and set its
 * pending field. The enrichFrom methods look a record up by ICAO address first, then by
 * registration, and copy its fields into the Aircraft. A parameter table holds named string
 * values, and db_stats holds the time and file size of the last vacuum.
 */
package com.obrivex.jbv1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public class AircraftDatabase {

    private static final String TAG = "DBaircraft";

    private final AircraftDatabaseHelper dbHelper;
    /**
     * Single handle used by every query and import here. It is left null when the constructor
     * fails to open the database, and getDatabase then returns null.
     */
    private SQLiteDatabase database;
    /**
     * Kept only so getDatabaseSize can resolve the database file path.
     */
    private Context context;

    /**
     * Opens the database at once, so the instance is usable as soon as it is built. An opening
     * failure is logged rather than thrown.
     */
    AircraftDatabase(Context mcontext) {
        context = mcontext;
        dbHelper = new AircraftDatabaseHelper(mcontext);
        try {
            database = dbHelper.openDatabase();
        } catch(Exception e) {
            Log.e(TAG,"error opening aircraft database", e);
            database = null;
        }
    }

    /**
     * These static show/set helpers change only the views passed in. They are called only from
     * lambdas given to handler.post, so they run on the handler's thread and never on the thread
     * doing the import.
     */
    private static void showOpenskyCanceling(TextView tv) {
        tv.setText("Canceling...");
    }

    /**
     * Disables cancel while the opensky indexes are built, because the import loop that polls for
     * cancel has already finished by then.
     */
    private static void showOpenskyIndexStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(false);
        tv.setText("3/4: Indexing");
        pb.setIndeterminate(true);
    }

    private static void showOpenskyIndexDone(TextView tv) {
        tv.setText("4/4: Indexing");
    }

    /**
     * Resets the bar to a determinate 0 before the master rows start, since the previous step may
     * have left it indeterminate.
     */
    private static void showMasterInstallStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(true);
        tv.setText("4/8: Installing");
        pb.setIndeterminate(false);
        pb.setProgress(0);
    }

    /**
     * Scales a row count to a percentage with 295000 as the full count: 147500 rows gives
     * round(50.0) = 50. The caller caps count at 295000 so the bar never passes 100.
     */
    private static void setMasterProgress(ProgressBar pb, int count) {
        pb.setProgress(Math.round(count * 100.0f / 295000));
    }

    private static void showMasterCanceling(TextView tv) {
        tv.setText("Canceling...");
    }

    private static void showRefInstallStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(true);
        tv.setText("5/8: Installing");
        pb.setIndeterminate(false);
        pb.setProgress(0);
    }

    /**
     * Same scaling with 90000 as the full count: 45000 reference rows shows 50.
     */
    private static void setRefProgress(ProgressBar pb, int count) {
        pb.setProgress(Math.round(count * 100.0f / 90000));
    }

    private static void showRefCanceling(TextView tv) {
        tv.setText("Canceling...");
    }

    private static void setProgressComplete(ProgressBar pb) {
        pb.setProgress(100);
    }

    private static void showAircraftTypeParsing(TextView tv, ProgressBar pb) {
        tv.setText("2/4: Parsing");
        pb.setIndeterminate(true);
    }

    private static void showAircraftTypeInstalling(TextView tv, ProgressBar pb) {
        tv.setText("3/4: Installing");
        pb.setProgress(0);
        pb.setIndeterminate(false);
    }

    /**
     * Unlike the other progress setters, this takes a percentage the caller has already computed,
     * not a row count.
     */
    private static void setAircraftTypeProgress(ProgressBar pb, int count) {
        pb.setProgress(count);
    }

    private static void showAircraftTypeIndexing(TextView tv, ProgressBar pb) {
        tv.setText("4/4: Indexing");
        pb.setIndeterminate(true);
    }

    private static void setDeterminate(ProgressBar pb) {
        pb.setIndeterminate(false);
    }

    /**
     * Hides the progress bar and turns the cancel button into an enabled OK button so the user can
     * dismiss the error.
     */
    private static void showError(TextView tv, String text, Button button, ProgressBar pb) {
        tv.setText(text);
        button.setText("OK");
        button.setEnabled(true);
        pb.setIndeterminate(false);
        pb.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the bar visible at 100, unlike showError and showCanceled, which hide it.
     */
    private static void showDone(TextView tv, Button button, ProgressBar pb) {
        tv.setText("Done");
        button.setText("OK");
        button.setEnabled(true);
        pb.setIndeterminate(false);
        pb.setProgress(100);
    }

    private static void showCanceled(TextView tv, Button button, ProgressBar pb) {
        tv.setText("Canceled");
        button.setText("OK");
        button.setEnabled(true);
        pb.setIndeterminate(false);
        pb.setVisibility(View.INVISIBLE);
    }

    private static void showCanadaInstallStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(true);
        tv.setText("2/4: Installing");
        pb.setIndeterminate(false);
        pb.setProgress(0);
    }

    /**
     * Scales Canadian rows with 35000 as the full count: 7000 rows shows 20.
     */
    private static void setCanadaProgress(ProgressBar pb, int count) {
        pb.setProgress(Math.round(count * 100.0f / 35000));
    }

    private static void showCanadaCanceling(TextView tv) {
        tv.setText(("Canceling..."));
    }

    private static void showCanadaIndexStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(false);
        tv.setText("3/4: Indexing");
        pb.setIndeterminate(true);
    }

    private static void showCanadaIndexDone(TextView tv) {
        tv.setText("4/4: Indexing");
    }

    /**
     * Cancel is disabled here because deleting the old registry tables runs before any loop that
     * checks for cancel.
     */
    private static void showFaaUninstallStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(false);
        tv.setText("3/8: Uninstalling");
        pb.setIndeterminate(true);
    }

    private static void showFaaIndexStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(false);
        tv.setText("6/8: Indexing");
        pb.setIndeterminate(true);
    }

    private static void showFaaMasterIndexDone(TextView tv) {
        tv.setText("7/8: Indexing");
    }

    private static void showFaaRefIndexDone(TextView tv) {
        tv.setText("8/8: Indexing");
    }

    private static void showOpenskyInstallStart(Button cancelButton, TextView tv, ProgressBar pb) {
        cancelButton.setEnabled(true);
        tv.setText("2/4: Installing");
        pb.setIndeterminate(false);
        pb.setProgress(0);
    }

    /**
     * Scales opensky rows with 510000 as the full count: 255000 rows shows 50.
     */
    private static void setOpenskyProgress(ProgressBar pb, int count) {
        pb.setProgress(Math.round(count * 100.0f / 510000.0f));
    }

    /**
     * Drops both canada indexes before deleting so the bulk delete does not have to update them,
     * and resets the canada_database parameter to "0". Returns the number of rows deleted.
     */
    int clearCanadaDatabase() {
        database.execSQL("drop index if exists aircraft_canada_idx");
        database.execSQL("drop index if exists aircraft_canada_reg_idx");
        int count = database.delete("aircraft_canada",null,null);
        setParameter("canada_database","0");
        return  count;
    }

    /**
     * Fills ac from aircraft_canada and returns true only if a record is found and copied without
     * an exception. Country, airport code, manufacturer, model, flags, airline and category are
     * always overwritten, while icao and registration are filled only when missing.
     */
    boolean enrichFromCanada(Aircraft ac) {
        Aircraft faaAc = null;
        // The ICAO lookup is tried only for a 6-character address; otherwise, or when it finds
        // nothing, the registration is tried as a c_number. importCanada stores c_number with a
        // "C-" prefix, so a registration must be in that form to match.
        if (ac.icao != null && ac.icao.length() == 6) faaAc = findCanadaByIcao(ac.icao);
        if (faaAc == null && ac.registration.length() > 0) faaAc = findCanadaByCNumber(ac.registration);
        if (faaAc != null) {
            try {
                ac.country = faaAc.country;
                // Keeps a valid 6-character ICAO already on ac and takes the record's address only
                // when ac has none.
                if (ac.icao == null || ac.icao.length() != 6) ac.icao = faaAc.icao;
                if (ac.registration.length() == 0) ac.registration = faaAc.registration;
                ac.airportCode = faaAc.airportCode;
                // Manufacturer and model are converted to title case, while airline is lower-cased
                // below.
                ac.manufacturer = JBV1Util.toTitleCase(faaAc.manufacturer);
                ac.model = JBV1Util.toTitleCase(faaAc.model);
                ac.isLight = faaAc.isLight;
                ac.isJet = faaAc.isJet;
                ac.isTwin = faaAc.isTwin;
                ac.isHelicopter = faaAc.isHelicopter;
                ac.airline = faaAc.airline.toLowerCase();
                ac.category = faaAc.category;
                return true;
            } catch (Exception e) {
                Log.e(TAG,"faa error",e);
            }
        }
        return false;
    }

    /**
     * Exposes the raw handle; importAircraftTypes gets it this way through the app-wide instance.
     */
    SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Clears both registry tables and returns the sum of rows deleted from aircraft_master and
     * aircraft_reference. The indexes are dropped first, as in the other clear methods.
     */
    int clearFaaRegistry() {
        database.execSQL("drop index if exists aircraft_master_idx");
        database.execSQL("drop index if exists aircraft_master_n_idx");
        database.execSQL("drop index if exists aircraft_reference_idx");
        int result = 0;
        result += database.delete("aircraft_master",null,null);
        result += database.delete("aircraft_reference",null,null);
        setParameter("faa_registry","0");
        return result;
    }

    /**
     * Fills ac from the joined aircraft_master/aircraft_reference record and, when ac has no type
     * code, tries to derive one. It returns true whenever a record is found, even if copying
     * fields throws part way; the other enrichFrom methods return false in that case.
     */
    boolean enrichFromFaa(Aircraft ac) {
        boolean result = false;
        Aircraft faaAc = null;
        // Lookup order is ICAO address, then registration, then altRegistration. The registration
        // lookups apply only to values starting with "N", because the registry stores numbers
        // without that prefix.
        if (ac.icao != null && ac.icao.length() == 6) faaAc = findFaaByIcao(ac.icao);
        if (faaAc == null && ac.registration.startsWith("N")) faaAc = findFaaByNNumber(ac.registration);
        if (faaAc == null && ac.altRegistration.startsWith("N")) faaAc = findFaaByNNumber(ac.altRegistration);
        if (faaAc != null) {
            try {
                ac.country = faaAc.country;
                ac.manufacturer = faaAc.manufacturer;
                ac.category = faaAc.category;
                ac.isLight = faaAc.isLight;
                ac.isJet = faaAc.isJet;
                ac.isTwin = faaAc.isTwin;
                ac.isHelicopter = faaAc.isHelicopter;
                ac.seatCount = faaAc.seatCount;
                ac.airportCode = faaAc.airportCode;
                if (ac.icao == null || ac.icao.length() != 6) ac.icao = faaAc.icao;
                // The finders always build registration as "N" plus the stored number, so after a
                // successful lookup the record's registration is normally used.
                if (faaAc.registration != null && faaAc.registration.length() > 0) ac.registration = faaAc.registration;
                else if (ac.altRegistration != null && ac.altRegistration.length() > 0) ac.registration = faaAc.altRegistration;
                // Airline is copied from the registry owner only when ac carries no operator of
                // its own, so an operator from another source wins.
                if (ac.operator == null || ac.operator.length() == 0) ac.airline = faaAc.airline;
                // Type derivation runs only when ac has no typeCode. Each step below runs only if
                // the earlier ones produced no aircraft_type row, and the first hit wins.
                if (ac.typeCode == null || ac.typeCode.length() == 0) {
                    ac.model = faaAc.model;
                    // First choice is the opensky type code for this ICAO, checked against
                    // aircraft_type so that an unknown code falls through to the model-based
                    // guesses.
                    String typeCode = findOpenskyTypeCode(ac.icao);
                    AircraftInfo atc = typeCode == null ? null : findAircraftType(typeCode);
                    if (atc == null && faaAc.manufacturer.length() > 0 && faaAc.model.length() > 0) {  // model may be empty
                        // Splits the model at a space or hyphen that follows a digit: "737-800"
                        // gives ["737", "800"], while "PA-28" stays whole because "A" is not a
                        // digit.
                        String[] m_array = faaAc.model.split("(?<=\\d)( |-)");
                        if (faaAc.model.length() > 1) {
                            // Fuzzy LIKE search on model and manufacturer. It returns null when
                            // the match is ambiguous, so a guess is never taken from two candidate
                            // types.
                            typeCode = findTypeByModelAndManufacturer(faaAc.model, faaAc.manufacturer);
                            atc = typeCode == null ? null : findAircraftType(typeCode);
                        }

                        if (atc == null && faaAc.model.length() >= 3) {
                            // Manufacturer initial plus the first three model characters:
                            // manufacturer "CESSNA" with model "172S" tries "C172".
                            typeCode = String.valueOf(faaAc.manufacturer.charAt(0)) + faaAc.model.substring(0, 3);
                            atc = findAircraftType(typeCode);
                            if (atc == null) {
                                typeCode = faaAc.model;
                                atc = findAircraftType(typeCode);
                                if (atc == null && faaAc.model.length() > 3) {
                                    // Last guess, used only for a three-character first segment
                                    // followed by a segment that starts with a digit. Manufacturer
                                    // "BOEING" with model "737-800" gives "B" + "73" + "8" =
                                    // "B738".
                                    if (m_array.length > 1 && m_array[0].length() == 3 && JBV1Util.DIGIT_PATTERN.matcher("" + m_array[1].charAt(0)).find()) {
                                        typeCode = String.valueOf(faaAc.manufacturer.charAt(0)) + m_array[0].substring(0, 2) + m_array[1].charAt(0);
                                        atc = findAircraftType(typeCode);
                                    }
                                }
                            }
                        }
                    }
                    // Stores both the designator and the whole AircraftInfo row on ac, which keeps
                    // the description available to callers.
                    if (atc != null) {
                        ac.typeCode = atc.icao;
                        ac.airport = atc;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,"faa error",e);
            }
            // Set outside the try, so a field-copy exception still reports the record as found.
            result = true;
        }
        return result;
    }

    /**
     * Returns the single icao whose model_full_name starts with one spelling of the model, or null
     * when there is none or more than one. The search is case-insensitive because the input is
     * upper-cased and SQLite LIKE ignores ASCII case.
     */
    String findTypeByModelName(String model) {
        String result = null;
        String[] queryArgs = new String[3];
        String model_array = model.toUpperCase();
        // Three prefix patterns: "PA 28" gives "PA 28%", "PA-28%" and "PA28%", covering the
        // separators the type data may use.
        queryArgs[0] = model_array + "%";
        queryArgs[1] = model_array.replace(' ','-') + "%";
        queryArgs[2] = model_array.replace(" ","") + "%";
        Cursor csr = null;
        int count = 0;
        try {
            String queryString =
                    "select  distinct icao from aircraft_type " +
                            "where (model_full_name like ? or model_full_name like ? or model_full_name like ?) " +
                            "limit 2";        // a second row means the match is ambiguous
            csr = database.rawQuery(queryString, queryArgs);
            // With limit 2, a second distinct row resets the result to null and stops, so only a
            // unique match is returned.
            while (csr.moveToNext()) {
                count++;
                if (count > 1) {
                    result = null;
                    break;
                }
                result = csr.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "faa error", e);
        } finally {
            if (csr != null) csr.close();
        }
        return result;
    }

    /**
     * Like findTypeByModelName but also requires manufacturer_code to start with the
     * manufacturer's first word. It adds a fourth pattern built from the model's first
     * digit-terminated segment.
     */
    String findTypeByModelAndManufacturer(String model, String manufacturer) {
        String result = null;
        String[] queryArgs = new String[5];
        String model_array = model.toUpperCase();
        String[] m_array = model_array.split("(?<=\\d)( |-)");
        queryArgs[0] = model_array + "%";
        queryArgs[1] = model_array.replace(' ','-') + "%";
        queryArgs[2] = model_array.replace(" ","") + "%";
        // For "737-800" the first segment is "737", so "737%" also matches entries that spell the
        // variant differently.
        queryArgs[3] = m_array[0].replace(' ','-') + "%";
        // Only the first word is used, so "CESSNA AIRCRAFT CO" becomes "CESSNA%".
        queryArgs[4] = manufacturer.split(" ")[0].toUpperCase() + "%";

        Cursor csr = null;
        int count = 0;
        try {
            String queryString =
                    "select  distinct icao from aircraft_type " +
                            "where (model_full_name like ? or model_full_name like ? or model_full_name like ? or model_full_name like ?) " +
                            "and manufacturer_code like ? " +
                            "limit 2";        // a second row means the match is ambiguous
            csr = database.rawQuery(queryString, queryArgs);
            while (csr.moveToNext()) {
                count++;
                if (count > 1) {
                    result = null;
                    break;
                }
                result = csr.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "faa error", e);
        } finally {
            if (csr != null) csr.close();
        }
        // nothing found, retry by model name only
        if (count == 0) result = findTypeByModelName(model);
        // The model-only retry happens only when no row came back; an ambiguous result of two rows
        // returns null without a retry.
        return result;
    }

    /**
     * Keeps db_stats as a single row: it updates every existing row, and inserts only when nothing
     * was updated. Returns false on any database exception instead of throwing.
     */
    boolean saveDbStats(long optimized_date, long optimized_size ) {
        ContentValues values = new ContentValues();
        values.put("optimized_date",optimized_date);
        values.put("optimized_size",optimized_size);
        boolean result;
        try {
            // Passing no where clause means the update touches all rows; a count of 0 means the
            // table is empty.
            int csr = database.update("db_stats", values, null, null);
            if (csr == 0) {
                result = (database.insert("db_stats", "", values) != -1);
            } else result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Clears aircraft_opensky after dropping its two indexes, resets opensky_database to "0" and
     * returns the deleted row count.
     */
    int clearOpenskyDatabase() {
        database.execSQL("drop index if exists aircraft_opensky_idx");
        database.execSQL("drop index if exists aircraft_opensky_reg_idx");
        int count = database.delete("aircraft_opensky",null,null);
        setParameter("opensky_database","0");
        return count;
    }

    /**
     * Fills ac from aircraft_opensky, trying the 6-character ICAO first and then the registration,
     * and returns true if a record is found and copied without an exception.
     */
    boolean enrichFromOpensky(Aircraft ac) {
        Aircraft osAc = null;
        if (ac.icao != null && ac.icao.length() == 6) osAc = findOpenskyByIcao(ac.icao);
        if (osAc == null && !ac.registration.isEmpty()) osAc = findOpenskyByRegistration(ac.registration);
        if (osAc != null) {
            try {
                ac.country = osAc.country;
                if (ac.icao == null || ac.icao.length() != 6) ac.icao = osAc.icao;
                if (ac.registration.isEmpty()) ac.registration = osAc.registration;
                // When ac has no operator, a non-empty opensky operator becomes both operator and
                // airline. Otherwise airline is the lower-cased airline value from the record, and
                // an operator already on ac is left alone.
                if (ac.operator == null || ac.operator.isEmpty()) {
                    if (!osAc.operator.isEmpty()) {
                        ac.operator = osAc.operator;
                        ac.airline = osAc.operator;
                    } else ac.airline = osAc.airline.toLowerCase();
                }
                ac.manufacturer = JBV1Util.toTitleCase(osAc.manufacturer);
                // A type code already on ac is kept. Otherwise the opensky type code is used, and
                // its aircraft_type description sets the flags through applyTypeDescription.
                if (ac.typeCode == null || ac.typeCode.isEmpty()) {
                    if (!osAc.typeCode.isEmpty()) {
                        ac.typeCode = osAc.typeCode;
                        ac.model = osAc.typeCode;
                        // Goes through the app-wide JBV1App.aircraftDatabase instance rather than
                        // this object's own findAircraftType.
                        AircraftInfo aircraftType = JBV1App.aircraftDatabase.findAircraftType(osAc.typeCode);
                        ac.airport = aircraftType;
                        // When the code is not in aircraft_type, only isHelicopter is set, from
                        // the type-code pattern; the other flags keep their values.
                        if (aircraftType != null) AircraftClient.applyTypeDescription(ac, aircraftType.description);
                        else ac.isHelicopter = AircraftClient.helicopterTypePattern.matcher(ac.typeCode).find();
                    } else {
                        ac.model = JBV1Util.toTitleCase(osAc.model);
                        // Only a three-character value is treated as a type description; any other
                        // length is ignored.
                        if (osAc.airportCode != null && osAc.airportCode.length( )== 3)
                            AircraftClient.applyTypeDescription(ac, osAc.airportCode);
                    }
                }
                // The opensky flags are copied only when ac.airportCode is null, so flags set
                // earlier from another source are not overwritten.
                if (ac.airportCode == null) {
                    ac.isLight = osAc.isLight;
                    ac.isJet = osAc.isJet;
                    ac.isTwin = osAc.isTwin;
                    ac.isHelicopter = osAc.isHelicopter;
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG,"faa error",e);
            }
        }
        return false;
    }

    /**
     * Exact-match lookup of one aircraft_type row by designator, returning null when there is none
     * or on a query error. Only the first row is used if there are duplicates.
     */
    AircraftInfo findAircraftType(String icao) {
        AircraftInfo result = null;
        String[] queryArgs = new String[1];
        queryArgs[0] = icao;
        Cursor csr = null;
        try {
            String queryString =
                    "select icao, description, manufacturer_code, model_full_name, wtc " +
                            "from aircraft_type where icao = ?";
            csr = database.rawQuery(queryString,queryArgs);
            if (csr.moveToNext()) {
                result = new AircraftInfo(csr.getString(0), csr.getString(1), csr.getString(2), csr.getString(3), csr.getString(4));
            }
        } catch (Exception e) {
            Log.e(TAG,"getAircraftType", e);
        }
        finally {
            if (csr != null) csr.close();
        }
        return result;
    }

    /**
     * Upsert of a named string value. It updates by name, and inserts a new row only when no row
     * was updated. Database exceptions are not caught here, so they reach the caller.
     */
    void setParameter(String name, String sValue) {
        String[] args = new String[1];
        args[0] = name;
        ContentValues values = new ContentValues();
        values.put("value",sValue);
        int csr = database.update("parameter",values,"name=?",args);
        // The name column is added to values only for the insert; the update needs only the value
        // column.
        if (csr == 0) {
            values.put("name",name);
            database.insert("parameter","",values);
        }
    }

    /**
     * Maps a type string to its clear method. Any other string deletes nothing and logs 0.
     */
    void clearDatabase(String type) {
        int rowsDeleted = 0;
        switch (type) {
            case "openskyDatabase":
                rowsDeleted = clearOpenskyDatabase();
                break;
            case "faaRegistry":
                rowsDeleted = clearFaaRegistry();
                break;
            case "canadaDatabase":
                rowsDeleted = clearCanadaDatabase();
                break;
        }
        Log.e(TAG,"rows deleted = " + rowsDeleted);
    }

    /**
     * Reads the first db_stats row, or returns null when the table is empty or the query fails.
     */
    OptimizationRecord getOptimizationRecord() {
        OptimizationRecord result = null;
        Cursor csr = null;
        try {
            csr = database.rawQuery("select optimized_date, optimized_size, analyzed_date from db_stats", null);
            if (csr.moveToNext()) {
                result = new OptimizationRecord(csr.getLong(0), csr.getLong(1), csr.getLong(2));
            }
        } catch (Exception e) {
            Log.e(TAG,"error",e);
        } finally {
            if (csr != null) csr.close();
        }
        return result;
    }

    /**
     * Returns the opensky type_code for a 6-character ICAO, or null. importOpensky stores icao in
     * lower case, so only lower-case hex matches.
     */
    String findOpenskyTypeCode(String icao) {
        String result = null;
        String[] queryArgs = new String[1];
        if (icao != null && icao.length() == 6) {        // don't pass "null" ICAO
            queryArgs[0] = icao;
            Cursor csr = null;
            try {
                String queryString =
                        "select  type_code from aircraft_opensky where icao = ?";
                csr = database.rawQuery(queryString, queryArgs);
                if (csr.moveToNext()) {
                    result = csr.getString(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "faa error", e);
            } finally {
                if (csr != null) csr.close();
            }
        }
        return result;
    }

    /**
     * Looks up one registry record by ICAO and builds an Aircraft from it, or returns null. The
     * icao column is stored lower-cased by importFaaMaster, so the address must be lower case to
     * match.
     */
    Aircraft findFaaByIcao(String icao) {
        Aircraft result = null;
        String[] queryArgs = new String[1];
        if (icao != null && icao.length() == 6) {        // don't pass "null" ICAO
            queryArgs[0] = icao;
            Cursor csr = null;
            try {
                // Left outer join, so a master row without a matching model_code still returns,
                // with null manufacturer, model, engine_count and seat_count.
                String queryString =
                        "select  m.icao, m.country, m.n_number, m.reg_type, m.name, m.aircraft_type, " +
                                "m.engine_type, r.manufacturer, r.model, r.engine_count, r.seat_count from aircraft_master m " +
                                "left outer join aircraft_reference r on r.model_code = m.model_code " +
                                "where m.icao = ?";
                csr = database.rawQuery(queryString, queryArgs);
                if (csr.moveToNext()) {
                    int reg_type;
                    try {
                        // Each numeric column is parsed separately with its own fallback, because
                        // a null or non-numeric value makes Integer.parseInt throw. Without this,
                        // one bad field would lose the whole record.
                        reg_type = Integer.parseInt(csr.getString(3));
                    } catch (Exception e) {
                        reg_type = 0;
                    }
                    int aircraft_type;
                    try {
                        aircraft_type = Integer.parseInt(csr.getString(5));
                    } catch (Exception e) {
                        // Fallbacks are used as given: 0 for reg_type, 11 for aircraft_type, and 9
                        // for the engine and seat fields.
                        aircraft_type = 11;
                    }
                    int engine_type;
                    try {
                        engine_type = Integer.parseInt(csr.getString(6));
                    } catch (Exception e) {
                        engine_type = 9;
                    }
                    int engine_count;
                    try {
                        engine_count = Integer.parseInt(csr.getString(9));
                    } catch (Exception e) {
                        engine_count = 9;
                    }
                    int seat_count;
                    try {
                        seat_count = Integer.parseInt(csr.getString(10));
                    } catch (Exception e) {
                        seat_count = 9;
                    }
                    // The registry stores n_number without its prefix, so "N" is prepended here:
                    // stored "12345" becomes "N12345".
                    result = new Aircraft(csr.getString(0), csr.getString(1), "N" + csr.getString(2),
                            reg_type, csr.getString(4), aircraft_type, engine_type,
                            csr.getString(7), csr.getString(8), engine_count, seat_count);
                }
            } catch (Exception e) {
                Log.e(TAG, "faa error", e);
            } finally {
                if (csr != null) csr.close();
            }
        }
        return result;
    }

    /**
     * Same query and parsing as findFaaByIcao but keyed on n_number. It requires a leading "N" and
     * at least one character after it.
     */
    Aircraft findFaaByNNumber(String n_number) {
        Aircraft result = null;
        Cursor csr = null;
        if (n_number != null && n_number.length() > 1 && n_number.charAt(0) == 'N') {
            try {
                String[] queryArgs = new String[1];

                // Strips the "N" to match the stored form: "N12345" queries "12345".
                queryArgs[0] = n_number.substring(1);
                String queryString =
                        "select  m.icao, m.country, m.n_number, m.reg_type, m.name, m.aircraft_type, " +
                                "m.engine_type, r.manufacturer, r.model, r.engine_count, r.seat_count from aircraft_master m " +
                                "left outer join aircraft_reference r on r.model_code = m.model_code " +
                                "where m.n_number = ?";
                csr = database.rawQuery(queryString, queryArgs);
                if (csr.moveToNext()) {
                    int reg_type;
                    try {
                        reg_type = Integer.parseInt(csr.getString(3));
                    } catch (Exception e) {
                        reg_type = 0;
                    }
                    int aircraft_type;
                    try {
                        aircraft_type = Integer.parseInt(csr.getString(5));
                    } catch (Exception e) {
                        aircraft_type = 11;
                    }
                    int engine_type;
                    try {
                        engine_type = Integer.parseInt(csr.getString(6));
                    } catch (Exception e) {
                        engine_type = 9;
                    }
                    int engine_count;
                    try {
                        engine_count = Integer.parseInt(csr.getString(9));
                    } catch (Exception e) {
                        engine_count = 9;
                    }
                    int seat_count;
                    try {
                        seat_count = Integer.parseInt(csr.getString(10));
                    } catch (Exception e) {
                        seat_count = 9;
                    }
                    result = new Aircraft(csr.getString(0), csr.getString(1), "N" + csr.getString(2),
                            reg_type, csr.getString(4), aircraft_type, engine_type,
                            csr.getString(7), csr.getString(8), engine_count, seat_count);
                }
            } catch (Exception e) {
                Log.e(TAG, "faa error", e);
            } finally {
                if (csr != null) csr.close();
            }
        }
        return result;
    }

    /**
     * Returns the first aircraft_opensky row for a 6-character ICAO as an Aircraft, or null.
     */
    Aircraft findOpenskyByIcao(String id) {
        Aircraft result = null;
        String[] queryArgs = new String[1];
        if (id != null && id.length() == 6) {        // don't pass "null" ICAO
            queryArgs[0] = id;
            Cursor csr = null;
            try {
                String queryString =
                        "select  icao, registration, manufacturer, model, type_code, icao_aircraft_type, operator, operator_icao, owner from aircraft_opensky where icao = ?";
                csr = database.rawQuery(queryString, queryArgs);
                if (csr.moveToNext()) {
                    result = new Aircraft(csr.getString(0), csr.getString(1), csr.getString(2),
                            csr.getString(3), csr.getString(4), csr.getString(5),
                            csr.getString(6), csr.getString(7), csr.getString(8));
                }
            } catch (Exception e) {
                Log.e(TAG, "faa error", e);
            } finally {
                if (csr != null) csr.close();
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive match on the registration text, since it is stored as read apart from
     * removing quotes.
     */
    Aircraft findOpenskyByRegistration(String registration) {
        Aircraft result = null;
        String[] queryArgs = new String[1];
        if (registration != null && registration.length() > 0) {
            queryArgs[0] = registration;
            Cursor csr = null;
            try {
                String queryString =
                        "select  icao, registration, manufacturer, model, type_code, icao_aircraft_type, operator, operator_icao, owner from aircraft_opensky where registration = ?";
                csr = database.rawQuery(queryString, queryArgs);
                if (csr.moveToNext()) {
                    result = new Aircraft(csr.getString(0), csr.getString(1), csr.getString(2),
                            csr.getString(3), csr.getString(4), csr.getString(5),
                            csr.getString(6), csr.getString(7), csr.getString(8));
                }
            } catch (Exception e) {
                Log.e(TAG, "opensky error", e);
            } finally {
                if (csr != null) csr.close();
            }
        }
        return result;
    }

    /**
     * Returns the first aircraft_canada row for a 6-character ICAO as an Aircraft, or null.
     */
    Aircraft findCanadaByIcao(String id) {
        Aircraft result = null;
        if (id != null && id.length() == 6) {
            String[] queryArgs = new String[1];
            queryArgs[0] = id;
            Cursor csr = null;
            try {
                String queryString =
                        "select  icao, c_number, icao_aircraft_type, manufacturer, model, " +
                                "category, engine_type, engine_count, owner, owner_type from aircraft_canada " +
                                "where icao = ?";
                csr = database.rawQuery(queryString, queryArgs);
                if (csr.moveToNext()) {
                    result = new Aircraft(csr.getString(0), csr.getString(1), csr.getString(2),
                            csr.getString(3), csr.getString(4), csr.getString(5),
                            csr.getString(6), csr.getString(7), csr.getString(8), csr.getString(9));
                }
            } catch (Exception e) {
                Log.e(TAG, "canada error", e);
            } finally {
                if (csr != null) csr.close();
            }
        }
        return result;
    }

    /**
     * Matches the stored c_number, which importCanada prefixes with "C-", so callers must pass the
     * prefixed form.
     */
    Aircraft findCanadaByCNumber(String id) {
        Aircraft result = null;
        if (id != null && !id.isEmpty()) {
            String[] queryArgs = new String[1];
            queryArgs[0] = id;
            Cursor csr = null;
            try {
                String queryString =
                        "select  icao, c_number, icao_aircraft_type, manufacturer, model, " +
                                "category, engine_type, engine_count, owner, owner_type from aircraft_canada " +
                                "where c_number = ?";
                csr = database.rawQuery(queryString, queryArgs);
                if (csr.moveToNext()) {
                    result = new Aircraft(csr.getString(0), csr.getString(1), csr.getString(2),
                            csr.getString(3), csr.getString(4), csr.getString(5),
                            csr.getString(6), csr.getString(7), csr.getString(8), csr.getString(9));
                }
            } catch (Exception e) {
                Log.e(TAG, "canada by tail error", e);
            } finally {
                if (csr != null) csr.close();
            }
        }
        return result;
    }

    /**
     * Size in bytes of the AIRCRAFT.db file; File.length returns 0 when the file does not exist.
     */
    long getDatabaseSize() {
        File aircraftDb = context.getDatabasePath("AIRCRAFT.db");
        return aircraftDb.length();
    }

    /**
     * Returns defValue when the row is missing or its value does not parse as a long. result
     * changes only after parseLong succeeds.
     */
    long getParameterLong(String name, long defValue) {
        long result = defValue;
        String sValue = "0";
        String[] args = new String[1];
        args[0] = name;
        Cursor csr = null;
        try {
            csr = database.rawQuery("select value from parameter where name = ?", args);
            if (csr.moveToNext()) {
                sValue = csr.getString(0);
                result = Long.parseLong(sValue);
            }
        } catch (Exception e) {
            Log.e(TAG,"error",e);
        } finally {
            try {
                if (csr != null) csr.close();
            } catch (Exception ignored) { }
        }
        return result;
    }

    /**
     * Vacuums, then records the current time and the file size measured after the vacuum, so the
     * stored size reflects the compacted file. Returns false if the vacuum throws.
     */
    boolean vacuumAndRecordStats() {
        boolean result;
        try {
            database.execSQL("vacuum;");
            saveDbStats(System.currentTimeMillis(),getDatabaseSize());
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "error", e);
            result = false;
        }
        return result;
    }

    /**
     * Loads aircraft_master from comma-separated lines, committing every 3000 rows. It expects the
     * caller to have emptied the table and dropped its indexes, as importFaaRegistry does. Returns
     * the row count, or 0 after a cancel.
     */
    int importFaaMaster(InputStream is, Handler handler, ProgressBar pb, TextView tv, Button cancelBtn, StateFlag uf) {
        final String METHOD = "importAcMaster";
        int rowsCreated = 0;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                Log.d(TAG, "creating master");
                if (handler != null) handler.post(() -> showMasterInstallStart(cancelBtn,tv,pb));
                database.beginTransaction();
                // The insert binds by position, so the nine binds below must follow the table's
                // column order.
                SQLiteStatement statement = database.compileStatement("INSERT INTO AIRCRAFT_MASTER VALUES(?,?,?,?,?,?,?,?,?)");
                String line;
                String[] cols;
                int recNbr = 0;
                boolean canceled = false;
                while ((line = br.readLine()) != null) {
                    // A plain comma split, so any line whose fields contain commas gives a column
                    // count other than 8 and is skipped silently.
                    cols = line.split(",");
                    // skip the header line
                    if (cols.length == 8 && recNbr > 0) {
                        statement.clearBindings();
                        // The value bound first is trimmed and lower-cased so it matches the
                        // lower-case ICAO lookups in findFaaByIcao.
                        statement.bindString(1, cols[7].trim().toLowerCase());
                        statement.bindString(2, cols[4]);
                        statement.bindString(3, cols[0]);
                        statement.bindString(4, cols[2]);
                        statement.bindString(5, cols[3].trim().toLowerCase());
                        statement.bindString(6, cols[1].trim());
                        statement.bindString(7, cols[5]);
                        statement.bindString(8, cols[6]);
                        // The ninth column is the constant "N" for every row.
                        statement.bindString(9, "N");
                        statement.executeInsert();
                        rowsCreated++;
                        // Commits every 3000 inserts and opens a new transaction, which keeps each
                        // transaction bounded and lets progress show between batches.
                        if (rowsCreated % 3000 == 0) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            // Copied into a final local because the posted lambda needs an
                            // effectively final value; it is capped at 295000 so the bar stays at
                            // or below 100.
                            int number = Math.min(rowsCreated, 295000);
                            if (handler != null) handler.post(() -> setMasterProgress(pb, number));
                            database.beginTransaction();
                        }
                    }
                    recNbr++;
                    // getRunning() turns true once the user asks to cancel
                    if (uf.getRunning()) {
                        canceled = true;
                        break;
                    }
                }
                statement.close();
                // Earlier batches are already committed, so the explicit delete is what removes
                // the partial rows. It runs in the open transaction, which is then marked
                // successful and ended in finally.
                if (canceled) {
                    setParameter("faa_registry","0");
                    if (handler != null) handler.post(() -> showMasterCanceling(tv));
                    database.execSQL("delete from aircraft_master");
                    rowsCreated = 0;
                    uf.pending = true;
                }
                // Marks the last, partial batch (or the cancel delete) for commit; endTransaction
                // in finally then commits it.
                database.setTransactionSuccessful();
            } catch (IOException e) {
                Log.d(TAG, METHOD, e);
            }
            finally {
                try {
                    // Always ends the open transaction. Without a preceding
                    // setTransactionSuccessful, as after an IOException, the last batch is rolled
                    // back.
                    database.endTransaction();
                } catch (Exception ignored) { }
                try {
                    is.close();
                } catch (IOException ignored) { }
            }
        } catch (Exception e) {
            Log.e(TAG, METHOD + " failed to create input stream",e);
        }
        Log.d(TAG, "master rows created = " + rowsCreated);
        return rowsCreated;
    }

    /**
     * Same flow as importFaaMaster for aircraft_reference: 7 columns, one header line skipped,
     * commits every 1000 rows and progress scaled to 90000.
     */
    int importFaaReference(InputStream is, Handler handler, ProgressBar pb, TextView tv, Button cancelBtn, StateFlag uf) {
        final String METHOD = "importAcRef";
        int rowsCreated = 0;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                Log.d(TAG, "creating ref");
                if (handler != null) handler.post(() -> showRefInstallStart(cancelBtn,tv,pb));
                database.beginTransaction();
                SQLiteStatement statement = database.compileStatement("INSERT INTO AIRCRAFT_REFERENCE VALUES(?,?,?,?,?,?,?)");
                String line;
                String[] cols;
                int recNbr = 0;
                boolean canceled = false;
                while ((line = br.readLine()) != null) {
                    cols = line.split(",");
                    // Only lines with exactly 7 comma-separated fields are inserted, and the first
                    // line is skipped as a header.
                    if (cols.length == 7 && recNbr > 0) {
                        statement.clearBindings();
                        statement.bindString(1, cols[0]);
                        statement.bindString(2, cols[1]);
                        statement.bindString(3, cols[2]);
                        statement.bindString(4, cols[3]);
                        statement.bindString(5, cols[4]);
                        statement.bindString(6, cols[5]);
                        statement.bindString(7, cols[6]);
                        statement.executeInsert();
                        rowsCreated++;
                        // Commits every 1000 rows, a smaller batch than the master import, so
                        // progress refreshes more often on the shorter file.
                        if (rowsCreated % 1000 == 0) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            int number = Math.min(rowsCreated, 90000);
                            if (handler != null) handler.post(() -> setRefProgress(pb, number));
                            database.beginTransaction();
                        }
                    }
                    recNbr++;
                    if (uf.getRunning()) {
                        canceled = true;
                        break;
                    }
                }
                statement.close();
                if (canceled) {
                    setParameter("faa_registry", "0");
                    if (handler != null) handler.post(() -> showRefCanceling(tv));
                    // A cancel here also clears aircraft_master, which importFaaMaster has already
                    // committed, so the registry is never left half-loaded.
                    database.execSQL("delete from aircraft_master");
                    database.execSQL("delete from aircraft_reference");
                    rowsCreated = 0;
                    uf.pending = true;
                }
                database.setTransactionSuccessful();
            } catch (IOException e) {
                Log.d(TAG, METHOD, e);
            } finally {
                try {
                    database.endTransaction();
                } catch (Exception ignored) { }
                try {
                    is.close();
                } catch (IOException ignored) { }
            }
        } catch (Exception e) {
            Log.e(TAG, METHOD + " failed to create input stream", e);
        }
        Log.d(TAG, "ref rows created = " + rowsCreated);
        return rowsCreated;
    }

    /**
     * Reads a whole JSON array of aircraft types into memory, checks it, then replaces
     * aircraft_type in one transaction and posts status to the views. The handler is used without
     * a null check here, unlike the other imports. Returns the number of array entries processed,
     * including ones that failed to insert.
     */
    int importAircraftTypes(InputStream is, Handler handler, ProgressBar pb, TextView tv, Button cancelBtn, StateFlag uf) {
        final String METHOD = "importAcTypes";
        int rowsCreated = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                char[] buffer = new char[8192];
                // read stream to buffer until it ends or the user cancels
                while (!uf.getRunning()) {
                    // Reads 8192 chars at a time and checks for cancel before each read; a return
                    // of -1 at end of stream stops the loop.
                    int read = reader.read(buffer);
                    if (read <= 0) break;
                    responseStrBuilder.append(buffer, 0, read);
                }
                reader.close();
                // inputStr is left null on cancel, and also feeds the "Error downloading data"
                // message below.
                if (!uf.getRunning()) {
                    inputStr = responseStrBuilder.toString();
                    Log.d(TAG, "response length = " + inputStr.length());
                    handler.post(() -> setProgressComplete(pb));
                } else inputStr = null;

                // check if user hit cancel
                if (uf.getRunning()) {
                    handler.post(() -> showCanceled(tv, cancelBtn, pb));
                } else {
                    handler.post(() -> showAircraftTypeParsing(tv, pb));
                    JSONArray jsonArray = null;
                    int recCount = 0;
                    if (inputStr != null) {
                        try {
                            jsonArray = new JSONArray(inputStr);
                            recCount = jsonArray.length();
                            Log.d(TAG, "jsonArray length = " + recCount);
                        } catch (Exception e) {
                            Log.e(TAG, "error parsing json array", e);
                            jsonArray = null;
                        }
                    }
                    int errorCount = 0;
                    int insertCount = 0;
                    if (jsonArray != null) {
                        try {
                            // if small will fail later with no data - don't do anything here
                            if (jsonArray.length() > 1000) {
                                // Uses the app-wide instance's handle; inserts, the transaction
                                // and the index builds all go through db.
                                SQLiteDatabase db = JBV1App.aircraftDatabase.getDatabase();
                                String icao = null;
                                boolean valid = false;
                                // make sure all field names of the first record are intact before clearing the table
                                try {
                                    // Only the first record is checked, and all eight keys must be
                                    // present, including three never stored. The existing table is
                                    // deleted only after this passes, so a malformed download
                                    // leaves the old data in place.
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    icao = jsonObject.getString("Designator");
                                    jsonObject.getString("AircraftDescription");
                                    jsonObject.getString("Description");
                                    jsonObject.getString("EngineCount");
                                    jsonObject.getString("EngineType");
                                    jsonObject.getString("ManufacturerCode");
                                    jsonObject.getString("ModelFullName");
                                    jsonObject.getString("WTC");
                                    valid = true;
                                } catch (Exception e) {
                                    Log.e(TAG, "error validating structure of aircraft type JSON, icao = " + icao, e);
                                }
                                if (!valid) {
                                    jsonArray = null;
                                } else {
                                    try {
                                        Log.d(TAG, "creating ac types");
                                        db.execSQL("drop index if exists aircraft_type_idx");
                                        db.execSQL("drop index if exists aircraft_type_mod_man_idx");
                                        // Indexes are dropped and the old rows deleted before the
                                        // transaction begins, so these steps take effect even if
                                        // the inserts are later rolled back.
                                        db.execSQL("delete from aircraft_type");
                                        handler.post(() -> showAircraftTypeInstalling(tv, pb));
                                        db.beginTransaction();
                                        // One ContentValues is reused; each put replaces the
                                        // previous entry's value for the same key.
                                        ContentValues values = new ContentValues();
                                        icao = null;
                                        for (int index = 0; index < jsonArray.length(); index++) {
                                            try {
                                                JSONObject jsonObject = jsonArray.getJSONObject(index);
                                                icao = jsonObject.getString("Designator");
                                                values.put("icao", icao);
                                                values.put("description", jsonObject.getString("Description"));
                                                values.put("manufacturer_code", jsonObject.getString("ManufacturerCode"));
                                                values.put("model_full_name", jsonObject.getString("ModelFullName"));
                                                values.put("wtc", jsonObject.getString("WTC"));
                                                db.insert("aircraft_type", "", values);
                                                insertCount++;
                                            } catch (Exception e) {
                                                errorCount++;
                                                Log.e(TAG, "error inserting data: icao=" + icao, e);
                                            }
                                            // Counts every entry, including failed ones, so
                                            // progress reaches 100 at the end of the array.
                                            rowsCreated++;
                                            if (rowsCreated % 200 == 0) {
                                                // Posted every 200 entries: 400 of 4000 gives
                                                // round(10.0) = 10.
                                                int progress = Math.round(rowsCreated * 100.0f / recCount);
                                                handler.post(() -> setAircraftTypeProgress(pb, progress));
                                            }
                                        }
                                        // too many bad records: leave the transaction uncommitted
                                        if (errorCount < 1000) {
                                            db.setTransactionSuccessful();
                                            handler.post(() -> showAircraftTypeIndexing(tv, pb));
                                            db.execSQL("create index aircraft_type_idx on aircraft_type(icao)");
                                            db.execSQL("create index aircraft_type_mod_man_idx on aircraft_type(model_full_name, manufacturer_code)");
                                            handler.post(() -> setDeterminate(pb));
                                        }
                                        // A single lookup of one designator to log whether the new
                                        // rows can be read back; it does not affect the result.
                                        AircraftInfo aircraftInfo = JBV1App.aircraftDatabase.findAircraftType("B789");
                                        if (aircraftInfo != null)
                                            Log.d(TAG, "B789: test query returned " + aircraftInfo.manufacturerCode + " " + aircraftInfo.modelFullName);
                                        else Log.d(TAG, "B789: test query returned null");
                                    } catch (Exception e) {
                                        Log.e(TAG, "error inserting aircraft type", e);
                                    } finally {
                                        // Commits when setTransactionSuccessful ran, meaning fewer
                                        // than 1000 errors; otherwise the inserts are rolled back.
                                        db.endTransaction();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error parsing JSONArray", e);
                            jsonArray = null;
                        }
                    }
                    String errorMessage;
                    // The first true condition picks the message. For example, an array of exactly
                    // 1000 entries is neither installed (that needs more than 1000) nor under
                    // 1000, so it reaches "Error installing data" with insertCount 0.
                    if (inputStr == null) errorMessage = "Error downloading data";
                    else if (jsonArray == null) errorMessage = "Error parsing downloaded data";
                    else if (jsonArray.length() < 1000) errorMessage = "Unexpected lack of data";
                    else if (errorCount >= 1000) errorMessage = "Error limit exceeded (" + errorCount + ")";
                    else if (insertCount == 0) errorMessage = "Error installing data";
                    else errorMessage = null;
                    if (errorMessage != null) handler.post(() -> showError(tv, errorMessage, cancelBtn, pb));
                    else handler.post(() -> showDone(tv, cancelBtn, pb));
                }
            } catch (IOException e) {
                Log.d(TAG, METHOD, e);
            } finally {
                try {
                    // Ends any transaction still open on the handle; it is wrapped in a try so a
                    // call with nothing open cannot escape.
                    database.endTransaction();
                } catch (Exception ignored) { }
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Exception e) {
            Log.e(TAG, METHOD + " failed to create input stream", e);
        }
        Log.d(TAG, "ac types rows created = " + rowsCreated);
        return rowsCreated;
    }

    /**
     * Replaces aircraft_canada from comma-separated lines whose fields may be quoted. It commits
     * every 5000 rows, rebuilds both indexes unless canceled, and returns the row count, or 0
     * after a cancel.
     */
    int importCanada(InputStream is, Handler handler, ProgressBar pb, TextView tv, Button cancelBtn, StateFlag uf) {
        final String METHOD = "importCanada";
        int rowsCreated = 0;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
        try {
            Log.d(TAG, "creating canada (cars)");
            // The flag is reset and the table emptied before reading, so the old data is gone even
            // if this import later fails.
            setParameter("canada_database", "0");
            Log.d(TAG, "deleting canada");
            database.execSQL("drop index if exists aircraft_canada_idx");
            database.execSQL("drop index if exists aircraft_canada_reg_idx");
            database.execSQL("delete from aircraft_canada");
            if (handler != null) handler.post(() -> showCanadaInstallStart(cancelBtn, tv, pb));
            SQLiteStatement sqLiteStatement = database.compileStatement("INSERT INTO AIRCRAFT_CANADA VALUES (?,?,?,?,?,?,?,?,?,?)");
            database.beginTransaction();
            int recNbr = 0;
            String line;
            String[] cols;
            boolean canceled = false;
            while ((line=br.readLine()) != null) {
                // split on commas outside of quotes
                cols = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                // The split keeps commas inside quotes in one field, so a quoted name still yields
                // 10 columns. The first two lines are skipped.
                if (cols.length == 10 && recNbr > 1) {
                    sqLiteStatement.clearBindings();
                    // Quotes are stripped from each field, and the ICAO is lower-cased to match
                    // the lookups.
                    sqLiteStatement.bindString(1, cols[0].replace("\"","").toLowerCase());
                    // Stores the registration with a "C-" prefix, the form findCanadaByCNumber
                    // expects.
                    sqLiteStatement.bindString(2, "C-"+cols[1].replace("\"",""));
                    sqLiteStatement.bindString(3, cols[2].replace("\"",""));
                    sqLiteStatement.bindString(4, cols[3].replace("\"",""));
                    sqLiteStatement.bindString(5, cols[4].replace("\"",""));
                    sqLiteStatement.bindString(6, cols[5].replace("\"",""));
                    sqLiteStatement.bindString(7, cols[6].replace("\"",""));
                    sqLiteStatement.bindString(8, cols[7].replace("\"",""));
                    sqLiteStatement.bindString(9, cols[8].replace("\"",""));
                    sqLiteStatement.bindString(10, cols[9].replace("\"",""));
                    sqLiteStatement.executeInsert();
                    rowsCreated++;
                    // Commits every 5000 rows and posts progress capped at 35000.
                    if (rowsCreated % 5000 == 0) {
                        database.setTransactionSuccessful();
                        database.endTransaction();
                        int number = Math.min(rowsCreated, 35000);
                        if (handler != null) handler.post(() -> setCanadaProgress(pb, number));
                        database.beginTransaction();
                    }
                }
                recNbr++;
                if (uf.getRunning()) {
                    canceled = true;
                    break;
                }
            }
            sqLiteStatement.close();
            if (canceled) {
                setParameter("canada_database","0");
                if (handler != null) handler.post(() -> showCanadaCanceling(tv));
                database.execSQL("delete from aircraft_canada");
                rowsCreated = 0;
                uf.pending = true;
            }

            // Index builds run after the final batch is marked successful, while that transaction
            // is still open; finally then commits it. Cancel stays disabled during indexing
            // because the loop that polls for cancel has ended.
            database.setTransactionSuccessful();
            // recreate indexes
            if (!canceled) {
                if (handler != null) handler.post(() -> showCanadaIndexStart(cancelBtn, tv, pb));
                database.execSQL("create index aircraft_canada_idx on aircraft_canada (icao)");
                if (handler != null) handler.post(() -> showCanadaIndexDone(tv));
                database.execSQL("create index aircraft_canada_reg_idx on aircraft_canada (c_number)");
            }
        } catch (IOException e) {
            Log.d(TAG, METHOD, e);
        }
            finally {
                try {
                    database.endTransaction();
                } catch (Exception ignored) { }
                try {
                    is.close();
                } catch (IOException ignored) {}
        }
} catch (Exception e) {
    Log.e(TAG, METHOD + " failed to create input stream", e);
}
        Log.d(TAG, "canada rows created = " + rowsCreated);
        return rowsCreated;
    }

    /**
     * Runs the whole registry install: it clears both tables, imports master and then reference,
     * and builds the three indexes only when both imports added rows. Returns their combined
     * count, or 0 if either added none, was canceled or an exception occurred.
     */
    long importFaaRegistry(InputStream isMaster, InputStream isRef, Handler handler, ProgressBar pb, TextView tv, Button cancelBtn, StateFlag uf) {
        int rowsCreated = 0;
        try {
            if (handler != null) handler.post(() -> showFaaUninstallStart(cancelBtn,tv,pb));
            // The flag is reset and both tables cleared here, not in the per-table imports, which
            // assume they start empty.
            setParameter("faa_registry","0");
            Log.d(TAG, "deleting master");
            database.execSQL("drop index if exists aircraft_master_idx");
            database.execSQL("drop index if exists aircraft_master_n_idx");
            database.execSQL("delete from aircraft_master");
            Log.d(TAG, "deleting ref");
            database.execSQL("drop index if exists aircraft_reference_idx");
            database.execSQL("delete from aircraft_reference");

            int masterRecordsCreated;
            int refRecordsCreated = 0;

            masterRecordsCreated = importFaaMaster(isMaster,handler,pb,tv,cancelBtn,uf);
            // The reference import is skipped once a cancel has been seen during the master
            // import.
            if (!uf.getRunning()) refRecordsCreated = importFaaReference(isRef,handler,pb,tv,cancelBtn,uf);
            // Indexes are built only when both tables have rows, so after a cancel or a failed
            // file the tables stay empty and unindexed.
            if (masterRecordsCreated > 0 && refRecordsCreated > 0) {
                rowsCreated = masterRecordsCreated + refRecordsCreated;
                if (handler != null) handler.post(() -> showFaaIndexStart(cancelBtn,tv,pb));
                database.execSQL("create index aircraft_master_idx on aircraft_master (icao)");
                if (handler != null) handler.post(() -> showFaaMasterIndexDone(tv));
                database.execSQL("create index aircraft_master_n_idx on aircraft_master (n_number)");
                if (handler != null) handler.post(() -> showFaaRefIndexDone(tv));
                database.execSQL("create index aircraft_reference_idx on aircraft_reference (model_code)");
            }
        } catch (Exception e) {
            Log.e(TAG,"error",e);
        }
        return rowsCreated;
    }

    /**
     * Replaces aircraft_opensky from comma-separated lines. It commits every 5000 rows, posts
     * progress scaled to 510000, and rebuilds the icao and registration indexes unless canceled.
     * Returns the row count, or 0 after a cancel.
     */
    int importOpensky(InputStream is, Handler handler, ProgressBar pb, TextView tv, Button cancelBtn, StateFlag uf) {
        final String METHOD = "importOpensky";
        int rowsCreated = 0;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                Log.d(TAG, "creating opensky");
                // The flag is reset and the old rows and indexes removed before reading, so the
                // table is empty for the whole load.
                setParameter("opensky_database", "0");
                Log.d(TAG, "deleting opensky");
                database.execSQL("drop index if exists aircraft_opensky_idx");
                database.execSQL("drop index if exists aircraft_opensky_reg_idx");
                database.execSQL("delete from aircraft_opensky");
                if (handler != null)
                    handler.post(() -> showOpenskyInstallStart(cancelBtn, tv, pb));
                SQLiteStatement sqLiteStatement = database.compileStatement("INSERT INTO AIRCRAFT_OPENSKY VALUES (?,?,?,?,?,?,?,?,?)");
                database.beginTransaction();
                String line;
                String[] cols;
                int recNbr = 0;
                boolean canceled = false;
                while ((line = br.readLine()) != null) {
                    // A plain comma split: a quoted field containing a comma changes the column
                    // count from 9, and that line is skipped.
                    cols = line.split(",");
                    // Only 9-column lines are inserted, and the first two lines are skipped.
                    if (cols.length == 9 && recNbr > 1) {
                        sqLiteStatement.clearBindings();
                        // ICAO 24-Bit Address
                        sqLiteStatement.bindString(1, cols[0].replace("\"", "").toLowerCase());
                        sqLiteStatement.bindString(2, cols[1].replace("\"", ""));
                        sqLiteStatement.bindString(3, cols[2].replace("\"", ""));
                        sqLiteStatement.bindString(4, cols[3].replace("\"", ""));
                        sqLiteStatement.bindString(5, cols[4].replace("\"", ""));
                        sqLiteStatement.bindString(6, cols[5].replace("\"", ""));
                        sqLiteStatement.bindString(7, cols[6].replace("\"", ""));
                        sqLiteStatement.bindString(8, cols[7].replace("\"", ""));
                        sqLiteStatement.bindString(9, cols[8].replace("\"", ""));
                        sqLiteStatement.executeInsert();
                        // Pre-increments so the count used for the 5000-row commit check already
                        // includes this insert.
                        if (++rowsCreated % 5000 == 0) {
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            int number = Math.min(rowsCreated,510000);
                            if (handler != null)
                                handler.post(() -> setOpenskyProgress(pb, number));
                            database.beginTransaction();
                        }
                    }
                    recNbr++;
                    if (uf.getRunning()) {
                        canceled = true;
                        break;
                    }
                }
                sqLiteStatement.close();
                // Already committed batches are removed by this delete, which commits along with
                // the final transaction in finally.
                if (canceled) {
                    setParameter("opensky_database","0");
                    if (handler != null) handler.post(() -> showOpenskyCanceling(tv));
                    database.execSQL("delete from aircraft_opensky");
                    rowsCreated = 0;
                    uf.pending = true;
                }
                // Indexes are built inside the final transaction, after it is marked successful,
                // so finally commits the last rows and the indexes together.
                database.setTransactionSuccessful();
                // recreate indexes
                if (!canceled) {
                    if (handler != null) handler.post(() -> showOpenskyIndexStart(cancelBtn, tv, pb));
                    database.execSQL("create index aircraft_opensky_idx on aircraft_opensky (icao)");
                    if (handler != null) handler.post(() -> showOpenskyIndexDone(tv));
                    database.execSQL("create index aircraft_opensky_reg_idx on aircraft_opensky (registration)");
                }
            } catch (IOException e) {
                Log.d(TAG, METHOD, e);
            }
                finally {
                    try {
                        database.endTransaction();
                    } catch (Exception ignored) { }
                    try {
                        is.close();
                    } catch (IOException ignored) {}
            }
        } catch (Exception e) {
            Log.e(TAG, METHOD + " failed to create input stream",e);
        }
        Log.d(TAG, "opensky rows created = " + rowsCreated);
        return rowsCreated;
    }
}
