/*
 * Holds static lookup tables for OBD protocols in parallel arrays of eleven entries. A key string
 * is matched against keys, and its index selects the header string or interval. getHeaderSetting
 * instead reads a stored per-protocol preference. The lookups log errors and return a fallback
 * rather than throw.
 */
package com.obrivex.jbv1;

import android.util.Log;

public abstract class ObdProtocol
{
   /**
    * Entries share indices with protocolHeaders, intervals and protocolNames, so all four must
    * keep the same length and order.
    */
   private static final String keys[] =
      { 
         "0",
         "1", 
         "2", 
         "3", 
         "4", 
         "5", 
         "6", 
         "7", 
         "8", 
         "9", 
         "A"
      };
   
   private static final String protocolHeaders[] =
      {
         "", 
         "64 10 F1", 
         "6C 10 F1", 
         "", 
         "81 10 F1", 
         "81 10 F1", 
         "7E0", 
         "DA 10 F1", 
         "7E0",
         "DA 10 F1", 
         "DA 10 F1"
      };
   
   private static final int intervals[] =
      {
         1000, 
         1000,
         1000,
         1000, 
         1000, 
         1000, 
         100,
         100, 
         100, 
         100, 
         100
      };
   
   @SuppressWarnings("unused")
   private static final String protocolNames[] =
      {
         "AUTO", 
         "SAE J1850 PWM", 
         "SAE J1850 VPW", 
         "ISO 9141-2", 
         "ISO 14230-4 KWP", 
         "ISO 14230-4 KWP FAST", 
         "ISO 15765-4 (CAN 11/500)", 
         "ISO 15765-4 (CAN 29/500)", 
         "ISO 15765-4 (CAN 11/250)", 
         "ISO 15765-4 (CAN 29/250)", 
         "SAE J1939 (CAN 29/250)"
      };
   
   /**
    * An index outside 0 to 10 is caught and logged, and the method returns null.
    */
   static String getHeaderByIndex(int index) {
      try {
         return protocolHeaders[index];
      } 
      catch (Exception e) {
         Log.e("OBDProtocol", "error", e);
         return null;
      }
   }
   
   /**
    * Example: protocol 6 reads the preference obd2headerValue6, giving an empty string if it was
    * never set.
    */
   static String getHeaderSetting(String protoNumber)
   {
      try {
         String key = "obd2headerValue" + protoNumber;
         return JBV1App.defaultPrefs.getString(key, "");
      }
      catch (Exception e) {
         Log.e("OBDProtocol", "error", e);
         return null;
      }
   }
   
   /**
    * Example: key 6 matches index 6 and returns 7E0; an unknown key returns null.
    */
   static String getHeaderForKey (String protoNumber)
   {
      try {
         for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(protoNumber))
               return protocolHeaders[i];
         }
      }
      catch (Exception e) {
         Log.e("OBDProtocol", "error", e);
      }
      
      return null;
   }
   
   /**
    * Example: key A returns 100; an unmatched key falls back to 1000.
    */
   static int getIntervalForKey (String protoNumber)
   {
      try {
         for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(protoNumber))
               return intervals[i];
         }
      }
      catch (Exception e) {
         Log.e("OBDProtocol", "error", e);
      }
      
      return 1000;
   }
   
   /**
    * Returns the internal array itself, so a caller that writes into it changes the lookup for
    * every other caller.
    */
   static String[] getKeys()
   {
      return keys;
   }
}
