/*
 * Counts numbers into a list of RangeSetting bins, each match adding one to a slot of that bin's
 * values array. Bins are searched in the order they were added, so when ranges overlap only the
 * first bin that holds a number is counted.
 */
package com.obrivex.jbv1;

import java.util.ArrayList;

public class BinnedCounter {
    /**
     * getBins returns this same list, so a caller can add or reorder bins directly.
     */
    public ArrayList<RangeSetting> bins = new ArrayList<>();
    
    public void addBin(RangeSetting range){
        bins.add(range);
    }
    
    public ArrayList<RangeSetting> getBins() {
        return bins;
    }
    
    public boolean incrementBinCount(float number, int type) {
        
        for (Object binObject : bins) {
            
            RangeSetting bin = (RangeSetting)binObject;
            
            // A bin holds a number when maxValue <= number < step; with maxValue 10 and step 20,
            // 15 matches but 20 does not.
            if(number >= bin.maxValue && number < bin.step){
                
                // type must be a valid index into values, or an ArrayIndexOutOfBoundsException
                // ends the search.
                bin.values[type]++;
                return true;
                
            }
            
        }
        
        return false;
    }
    
    public boolean incrementBinByDirection(float diffFrom, boolean isApproaching) {
        for (Object binObject : bins) {
            RangeSetting bin = (RangeSetting) binObject;
            // Uses the same range test as incrementBinCount; slot 1 counts approaching values and
            // slot 0 counts all others.
            if ((diffFrom >= bin.maxValue) && (diffFrom < bin.step)) {
                if (isApproaching) {
                    bin.values[1]++;
                } else {
                    bin.values[0]++;
                }
                return true;
            }
        }
        return false;
    }
}
