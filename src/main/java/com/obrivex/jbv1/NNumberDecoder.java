/*
 * Converts a six-digit hex string into a string starting with N, and returns an empty string for
 * null, wrong-length, non-hex or out-of-range input. hexToNNumber subtracts the lower bound and
 * peels off characters by nested division. Each block of 101711 holds 601 values for a suffix-only
 * tail plus ten blocks of 10111, and each of those holds 601 plus ten blocks of 951. nNumberSuffix
 * turns the final remainder into zero to two trailing characters.
 */
package com.obrivex.jbv1;

public abstract class NNumberDecoder
{
    public static String hexToNNumber(String hexValue)
    {
        String nNumber = "";
        if (hexValue == null || hexValue.length() != 6)
        {
            return nNumber;
        }
        try {
            int flightNumber = Integer.parseInt(hexValue.toUpperCase(), 16);
            // The offsets that remain run from 0 to 915398, and dividing by 101711 gives an index
            // from 0 to 8, inside the nine first digits.
            if (flightNumber < 10485761 || flightNumber > 11401159)
            {
                return nNumber;
            }
            flightNumber = flightNumber - 10485761;
            String firstNumberPlace = "123456789";
            String secondNumberPlace = "0123456789";

            int indexValue = Integer.valueOf((int)(flightNumber/101711)).intValue();
            nNumber = "N" + firstNumberPlace.charAt(indexValue);
            flightNumber = flightNumber % 101711;
            if (flightNumber < 601)
            {
                // Example: offset 1 gives index 0 and remainder 1, which is N1 plus suffix A, so
                // N1A. Offset 601 skips this branch and gives N10.
                nNumber = nNumber + nNumberSuffix(flightNumber);
            }
            else
            {
                flightNumber = flightNumber - 601;
                indexValue = Integer.valueOf((int)(flightNumber / 10111)).intValue();
                nNumber = nNumber + Character.toString(secondNumberPlace.charAt(indexValue));
                flightNumber = flightNumber % 10111;
                if (flightNumber < 601)
                {
                    nNumber = nNumber + nNumberSuffix(flightNumber);
                }
                else
                {
                    flightNumber = flightNumber - 601;
                    indexValue = Integer.valueOf((int)(flightNumber / 951)).intValue();
                    flightNumber = flightNumber % 951;
                    // The remainder here runs from 0 to 950, so it can reach the digit branch of
                    // nNumberSuffix.
                    nNumber = nNumber + secondNumberPlace.charAt(indexValue) + nNumberSuffix(flightNumber);
                }
            }
        }
        catch (Exception e) {
            // Ignore
        }
        return nNumber;
    }

    private static String nNumberSuffix(int  flightNumber)
    {
        String suffix = "";
        String secondNumberPlace = "0123456789";
        String lastLettersPlace = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        String lastLettersAndNumbersPlace = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
        // Zero adds no suffix. Values from 1 to 600 give one or two letters, and values from 601
        // to 950 give a digit, optionally followed by a letter or digit.
        if (flightNumber == 0) {
            // Do nothing
        }
        else if (flightNumber <= 600) {
            // A - Z
            int indexValue = Integer.valueOf((int)((flightNumber-1)/25)).intValue();
            suffix = Character.toString(lastLettersPlace.charAt(indexValue));
            // Within each group of 25, remainder 0 means a single letter and 1 to 24 pick a second
            // letter, so only the letter part of the combined string is reached here.
            flightNumber = (flightNumber-1) % 25;
            if (flightNumber > 0)
            {
                indexValue = Integer.valueOf((int)(flightNumber-1)).intValue();

                suffix = suffix + Character.toString(lastLettersAndNumbersPlace.charAt(indexValue));

            }
        }
        else {
            flightNumber = flightNumber - 601;
            int indexValue = Integer.valueOf((int)(flightNumber/35)).intValue();
            suffix = Character.toString(secondNumberPlace.charAt(indexValue));
            flightNumber = flightNumber % 35;
            if (flightNumber > 0)
            {
                indexValue = Integer.valueOf((int)(flightNumber-1)).intValue();
                suffix = suffix + Character.toString(lastLettersAndNumbersPlace.charAt(indexValue));
            }
        }
        return suffix;
    }
}
