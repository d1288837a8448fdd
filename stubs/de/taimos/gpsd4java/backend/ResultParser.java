// Stand-in for gpsd4java's ResultParser (see ObjectListener): turns one line of gpsd's JSON
// protocol into a report object.
package de.taimos.gpsd4java.backend;

import de.taimos.gpsd4java.types.SATObject;
import de.taimos.gpsd4java.types.SKYObject;
import de.taimos.gpsd4java.types.TPVObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ResultParser {

    /** A TPVObject or SKYObject for those classes; null for other classes (VERSION, DEVICES...). */
    public Object parse(String line) throws JSONException {
        JSONObject json = new JSONObject(line);
        String cls = json.optString("class");
        if ("TPV".equals(cls)) {
            double alt = number(json, "alt");
            if (Double.isNaN(alt)) alt = number(json, "altMSL");
            if (Double.isNaN(alt)) alt = number(json, "altHAE");
            // Only time, position, altitude, epv, track and speed are read, while gpsd4java's
            // TPVObject also holds mode, climb and the other error estimates.
            return new TPVObject(time(json.opt("time")), number(json, "lat"), number(json, "lon"),
                    alt, number(json, "epv"), number(json, "track"), number(json, "speed"));
        }
        if ("SKY".equals(cls)) {
            List<SATObject> satellites = new ArrayList<>();
            JSONArray sats = json.optJSONArray("satellites");
            if (sats != null) {
                for (int i = 0; i < sats.length(); i++) {
                    JSONObject sat = sats.optJSONObject(i);
                    if (sat != null) satellites.add(new SATObject(sat.optBoolean("used", false)));
                }
            }
            // Only hdop and each satellite's used flag are kept; gpsd4java also keeps the other
            // dilution values and each satellite's PRN and angles.
            return new SKYObject(number(json, "hdop"), satellites);
        }
        return null;
    }

    private static double number(JSONObject json, String name) {
        return json.has(name) ? json.optDouble(name, Double.NaN) : Double.NaN;
    }

    // gpsd 3 sends ISO 8601 text ("2024-05-01T12:00:00.500Z"); older servers sent epoch seconds.
    private static double time(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value instanceof String) {
            String text = (String) value;
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                double seconds = f.parse(text.substring(0, 19)).getTime() / 1000.0;
                int end = 20;
                while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
                if (text.length() > 20 && text.charAt(19) == '.' && end > 20) {
                    seconds += Double.parseDouble("0" + text.substring(19, end));
                }
                return seconds;
            } catch (ParseException | RuntimeException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }
}
