/*
 * Turns a raw signal strength for a band into display values using fixed lookup tables, and also
 * holds two process-wide flags. lookupValue and rankOf search a per-band [threshold, value] table
 * chosen by the static region: 0 picks rangeTableA and 1 picks rangeTableB. computeScore
 * interpolates within eight strength buckets of gainTable to give a percentage. The reading-based
 * wrappers take the strength from the reading's previousSource for its current direction. The
 * active and connected flags are read and written under their own locks and share nothing with the
 * tables.
 */
package com.obrivex.jbv1;

public abstract class SignalTables {

    private static volatile boolean active = false;

    private static final Object activeLock = new Object();

    private static volatile boolean connected = false;

    private static final Object connectedLock = new Object();

    private static final int[][] thresholds = {
            {0, 255, 255, 255, 255},
            {0, 196, 183, 183, 178}
    };

    /**
     * Indexed by bandIndex. Each row holds eight contiguous [low, high] strength buckets in
     * ascending order, which the binary search in computeScore relies on. Row 0 is never read,
     * because computeScore returns early for band 0.
     */
    private static final int[][][] gainTable =
    {
        { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
        { { 1, 143 }, { 144, 150 }, { 151, 157 }, { 158, 164 }, { 165, 171 }, { 172, 178 }, { 179, 185 }, { 186, 255 } },
        { { 1, 135 }, { 136, 143 }, { 144, 153 }, { 154, 163 }, { 164, 173 }, { 174, 183 }, { 184, 193 }, { 194, 255 } },
        { { 1, 135 }, { 136, 143 }, { 144, 153 }, { 154, 163 }, { 164, 173 }, { 174, 183 }, { 184, 193 }, { 194, 255 } },
        { { 1, 149 }, { 150, 159 }, { 160, 169 }, { 170, 179 }, { 180, 188 }, { 189, 196 }, { 197, 207 }, { 208, 255 } }
    };

    private static final int[] offsets = { 0, 130, 70, 69, 69 };

    /**
     * One row per band index 0 to 4. Each entry is [threshold, value], sorted by threshold
     * ascending with values falling, so a stronger signal maps to a smaller value. Row 0 is all
     * zeros.
     */
    private static final int[][][] rangeTableA =
    {
        { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
          { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
          { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
        { { 1, 4064 }, { 130, 3584 }, { 132, 3152 }, { 134, 2768 }, { 136, 2432 }, { 138, 2127 }, { 140, 1872 }, { 142, 1648 }, { 144, 1424 }, { 147, 1136 }, { 149, 880 }, { 152, 688 }, { 154, 544 }, { 157, 416 }, { 159, 320 }, { 162, 240 }, { 164, 176 }, { 167, 160 }, { 169, 144 }, { 172, 128 }, { 174, 112 }, { 177, 96 }, { 179, 80 }, { 182, 64 }, { 184, 48 }, { 187, 32 }, { 189, 16 }, { 194, 0 } },
        { { 1, 4064 }, { 130, 3584 }, { 132, 3152 }, { 134, 2768 }, { 136, 2432 }, { 138, 2127 }, { 140, 1872 }, { 142, 1648 }, { 144, 1424 }, { 147, 1136 }, { 149, 880 }, { 152, 688 }, { 154, 544 }, { 157, 416 }, { 159, 320 }, { 162, 240 }, { 164, 176 }, { 167, 160 }, { 169, 144 }, { 172, 128 }, { 174, 112 }, { 177, 96 }, { 179, 80 }, { 182, 64 }, { 184, 48 }, { 187, 32 }, { 189, 16 }, { 194, 0 } },
        { { 1, 4064 }, { 130, 3584 }, { 132, 3152 }, { 134, 2768 }, { 136, 2432 }, { 138, 2127 }, { 140, 1872 }, { 142, 1648 }, { 144, 1424 }, { 147, 1136 }, { 149, 880 }, { 152, 688 }, { 154, 544 }, { 157, 416 }, { 159, 320 }, { 162, 240 }, { 164, 176 }, { 167, 160 }, { 169, 144 }, { 172, 128 }, { 174, 112 }, { 177, 96 }, { 179, 80 }, { 182, 64 }, { 184, 48 }, { 187, 32 }, { 189, 16 }, { 194, 0 } },
        { { 1, 4064 }, { 128, 3584 }, { 135, 3152 }, { 142, 2768 }, { 150, 2432 }, { 152, 2127 }, { 155, 1872 }, { 157, 1648 }, { 160, 1424 }, { 162, 1136 }, { 165, 880 }, { 167, 688 }, { 170, 544 }, { 172, 416 }, { 175, 320 }, { 177, 240 }, { 180, 176 }, { 182, 160 }, { 184, 144 }, { 186, 128 }, { 189, 112 }, { 191, 96 }, { 193, 80 }, { 195, 64 }, { 197, 48 }, { 199, 32 }, { 202, 16 }, { 208, 0 } }
    };

    /**
     * Same layout as rangeTableA, with fewer entries per row; selected when region is 1.
     */
    private static final int[][][] rangeTableB =
    {
        { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
          { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
          { 0, 0 }, { 0, 0 } },
        { { 1, 4064 }, { 138, 4048 }, { 140, 3920 }, { 142, 3600 }, { 144, 3120 }, { 146, 2640 }, { 147, 2080 }, { 149, 1552 }, { 151, 1120 }, { 153, 752 }, { 154, 560 }, { 156, 400 }, { 158, 272 }, { 160, 192 }, { 161, 128 }, { 163, 112 }, { 165, 80 }, { 167, 48 }, { 168, 32 }, { 170, 16 }, { 171, 0 } },
        { { 1, 4064 }, { 130, 4048 }, { 132, 3920 }, { 134, 3600 }, { 136, 3120 }, { 138, 2640 }, { 140, 2080 }, { 142, 1552 }, { 144, 1120 }, { 147, 752 }, { 149, 560 }, { 152, 400 }, { 154, 272 }, { 157, 192 }, { 159, 128 }, { 162, 112 }, { 164, 80 }, { 167, 48 }, { 169, 32 }, { 172, 16 }, { 173, 0 } },
        { { 1, 4064 }, { 130, 4048 }, { 132, 3920 }, { 134, 3600 }, { 136, 3120 }, { 138, 2640 }, { 140, 2080 }, { 142, 1552 }, { 144, 1120 }, { 147, 752 }, { 149, 560 }, { 152, 400 }, { 154, 272 }, { 157, 192 }, { 159, 128 }, { 162, 112 }, { 164, 80 }, { 167, 48 }, { 169, 32 }, { 172, 16 }, { 173, 0 } },
        { { 1, 4064 }, { 128, 4048 }, { 135, 3920 }, { 142, 3600 }, { 150, 3120 }, { 152, 2640 }, { 155, 2080 }, { 157, 1552 }, { 160, 1120 }, { 162, 752 }, { 165, 560 }, { 167, 400 }, { 170, 272 }, { 172, 192 }, { 175, 128 }, { 177, 112 }, { 180, 80 }, { 182, 48 }, { 184, 32 }, { 186, 16 }, { 187, 0 } }
    };

    private static final int[][][][] tables = { rangeTableA, rangeTableB };

    /**
     * Must be 0 or 1 because it indexes tables directly; any other value makes lookupValue and
     * rankOf throw ArrayIndexOutOfBoundsException.
     */
    public static int region = 0;

    public static boolean isActive() {

        synchronized(activeLock) {

            return active;
        }
    }

    static public boolean isConnected() {

        synchronized(connectedLock) {

            return connected;
        }
    }

    /**
     * Finds the first entry whose threshold is at least strength and returns its value. A strength
     * above the last threshold gives 0, and a band outside 0 to 4 gives -1. Example, region 0,
     * band 1: strength 150 lands on {152, 688} and returns 688, strength 1 or less returns 4064,
     * and strength 200 returns 0.
     */
    public static int lookupValue(int bandIndex, int strength) {

        if (bandIndex >= 0 && bandIndex <= 4) {

            int result = 0;

            int[][] table = tables[region][bandIndex];

            int left = 0;

            int right = table.length - 1;

            while (left <= right) {

                int mid = (left + right) / 2;

                if (table[mid][0] < strength) {

                    left = mid + 1;
                } else {

                    result = table[mid][1];

                    right = mid - 1;
                }
            }

            return result;
        }

        return -1;
    }

    public static int lookupForReading(AlertRecord2 reading) {

        // Unlike scoreOf, this does not check for null: reading and its previousSource must both
        // be non-null.
        AlertDataWrapper source = reading.previousSource;

        return lookupValue(reading.bandIndex, source.getSignalStrengthForDirection(source.getDirection()));
    }

    /**
     * Band 0 scores 100 and strengths under 5 score 5. Otherwise a binary search finds the first
     * bucket whose upper bound is at least strength, and the score is that bucket's upper fraction
     * minus its unfilled share. Example, band 1, strength 147: the bucket is {144, 150} at index
     * 1, with upper 2/8 = 0.25. Subtracting 0.125 × 3/6 = 0.0625 gives 0.1875, which rounds to 19.
     * Strength 150 gives exactly 25.
     */
    public static int computeScore(int strength, int bandIndex) {

        if (bandIndex == 0) {

            return 100;
        }

        if (strength < 5) {

            return 5;
        }

        if (bandIndex > 0 && bandIndex <= 4) {

            try {

                int[][] table = gainTable[bandIndex];

                int left = 0;

                int right = table.length - 1;

                int index = 0;

                while (left <= right) {

                    int mid = (left + right) / 2;

                    if (strength > table[mid][1]) {

                        left = mid + 1;

                        continue;
                    }

                    index = mid;

                    right = mid - 1;
                }

                // Each bucket gets an equal 1/8 share of the 0 to 1 range, whatever its strength
                // width.
                float divisor = (float)table.length;

                float normal = 1.0f / divisor;

                float upper = (index + 1) / divisor;

                int sl = table[index][0];

                int su = table[index][1];

                // interpolate the strength inside its bucket
                float result = upper - (normal * ((float)(su - strength)/(su - sl)));

                return Math.round(result * 100.0f);
            } catch (Exception e) {

                return 0;
            }
        }

        return 0;
    }

    /**
     * Returns 0 instead of throwing when the reading or its source is null, or when the strength
     * lookup throws.
     */
    public static int scoreOf(AlertRecord2 reading) {

        try {

            if (reading != null &&
                reading.previousSource != null) {

                AlertDataWrapper source = reading.previousSource;

                if (source != null) {

                    return computeScore(source.getSignalStrengthForDirection(source.getDirection()), reading.bandIndex);
                } else {

                    return 0;
                }
            } else {

                return 0;
            }
        } catch (Exception e) {

            return 0;
        }
    }

    public static void setActive(boolean active) {

        synchronized(activeLock) {

            SignalTables.active = active;
        }
    }

    static public void setConnected(boolean connected) {

        synchronized(connectedLock) {

            SignalTables.connected = connected;
        }
    }

    static public void setRegion(int region) {

        SignalTables.region = region;
    }

    /**
     * Band 0 returns 100 and a band outside 0 to 4 returns -1. Otherwise the result is the index
     * of the first threshold at or above strength, or the table length if none is, scaled as
     * (index + 1) × 100 / (length + 1). Example, region 0, band 1 (28 entries): strength 150 hits
     * index 11, giving 12 × 100 / 29 ≈ 41.4, which rounds to 41. Strength above 194 gives 100, and
     * strength 1 gives 3.
     */
    public static int rankOf(int strength, int bandIndex) {

        if (bandIndex == 0) {

            return 100;
        }

        if (bandIndex > 0 && bandIndex <= 4) {

            int[][] table = tables[region][bandIndex];

            int left = 0;

            int right = table.length - 1;

            int result = table.length;

            while (left <= right) {

                int mid = (left + right) / 2;

                if (table[mid][0] < strength) {

                    left = mid + 1;

                    continue;
                }

                result = mid;

                right = mid - 1;
            }

            return Math.round(Math.min((float)result + 1, (float)table.length + 1) * 100 / ((float)table.length + 1));
        }

        return -1;
    }

    public static int rankOfReading(AlertRecord2 reading) {

        if (reading != null &&
            reading.previousSource != null) {

            AlertDataWrapper source = reading.previousSource;

            // For a source where isNotWrapped is false, the rank comes from its directional
            // strength. Otherwise the entry's frequency value is returned as is, which is not a 0
            // to 100 rank.
            if (!source.isNotWrapped()) {

                return rankOf(source.getSignalStrengthForDirection(source.getDirection()), reading.bandIndex);
            } else {

                return reading.previousSource.getEntry().getFrequencyValue();
            }
        } else {

            // A missing reading or source gives -1, the same value rankOf returns for an
            // out-of-range band.
            return -1;
        }
    }
}
