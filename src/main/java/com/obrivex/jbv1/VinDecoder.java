/*
 * Turns a 17-character VIN into a VehicleKey by asking the NHTSA vPIC DecodeVin service for JSON
 * and picking out year, make, manufacturer, model and body class. decodeVin checks the length,
 * then runs the request and parsing on a new thread, so the callback is called on that thread. A
 * bad length reports null at once on the caller's thread. Each failure, from a missing response to
 * a parsing exception, reports null rather than throwing.
 */
package com.obrivex.jbv1;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VinDecoder {
    interface VinCallback {
        void onResult(VehicleKey vehicleKey);
    }
    
    static void decodeVin(String vin, VinCallback callback) {
        if (vin == null || vin.length() != 17) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        
        // fetchJson returns its result directly, so the work runs on a new thread and decodeVin
        // returns at once.
        new Thread(() -> decodeVinFromApi(vin, callback)).start();
    }
    
    private static void decodeVinFromApi(String vin, VinCallback callback) {
        try {
            String urlString = "https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVin/%vin%?format=json";
            urlString = urlString.replace("%vin%", vin);
            
            JSONObject json = HttpUtil.fetchJson(urlString);
            if (json == null) {
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            }
            
            if (!json.has("Results") || json.isNull("Results")) {
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            }
            
            JSONArray results = json.getJSONArray("Results");
            // Twelve or fewer entries count as too little data, before any entry is read.
            if (results.length() <= 12) {
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            }
            
            String year = null;
            String makeName = null;
            String manufacturerName = null;
            String model = null;
            String bodyClass = null;
            
            // Entries are read in order, and a later entry with the same VariableId replaces an
            // earlier value until all four required fields are set.
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                
                // Entries without a usable VariableId are skipped, but the completion check below
                // still runs after them.
                if (result.has("VariableId") && !result.isNull("VariableId")) {
                    int variableId = result.getInt("VariableId");
                    
                    // Ids 29, 26, 27, 28 and 34 fill year, make, manufacturer, model and body
                    // class; other ids are ignored.
                    switch (variableId) {
                        case 29:
                            // A null Value becomes an empty string, which still counts as found.
                            year = result.isNull("Value") ? "" : result.getString("Value");
                            break;
                        case 26:
                            makeName = result.isNull("Value") ? "" : result.getString("Value");
                            break;
                        case 27:
                            manufacturerName = result.isNull("Value") ? "" : result.getString("Value");
                            break;
                        case 28:
                            // Model alone stays null on a null Value, so the decode only completes
                            // if a later id 28 entry has a value.
                            if (!result.isNull("Value")) {
                                model = result.getString("Value");
                            }
                            break;
                        case 34:
                            bodyClass = result.isNull("Value") ? "" : result.getString("Value");
                            break;
                    }
                }
                
                // Check if we have all needed fields
                if (year != null && makeName != null && model != null && bodyClass != null) {
                    // The check runs after every entry, so the key is built as soon as year, make,
                    // model and body class are set, and id 27 is only used if it came earlier.
                    // Example: entries 27 = "M", then 26 null, 29, 28 and 34 give make "M"; with
                    // 27 last, make stays empty.
                    if (callback != null) {
                        // Use manufacturer name if make is empty
                        String make = makeName;
                        if (makeName.length() == 0 && manufacturerName != null && manufacturerName.length() > 0) {
                            make = manufacturerName;
                        }
                        
                        VehicleKey vehicleKey = new VehicleKey(vin, year, make, model, bodyClass);
                        callback.onResult(vehicleKey);
                    }
                    // Returns even when the callback is null, ending the thread.
                    return;
                }
            }
            
            // If we get here, we didn't have enough data
            if (callback != null) {
                // Reached when the entries run out before all four fields are set.
                callback.onResult(null);
            }
            
        } catch (Exception e) {
            // Also catches JSON type errors, such as a non-object entry or a non-numeric
            // VariableId.
            Log.e("VinDecoder", "error", e);
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }
    
}
