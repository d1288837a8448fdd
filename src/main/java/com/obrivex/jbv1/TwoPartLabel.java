/*
 * Holds a primary and an optional secondary label, keeping each as given and in a display form.
 * When JBV1Util.isG2Name accepts a text, its display form is JBV1Util.stripG2Suffix of that text;
 * otherwise the text is used as is. An empty secondary is stored as null and treated as absent.
 * getDisplayText joins both parts with "  |  " when a secondary is present. Setting the secondary,
 * including through the constructor and setLabels, always clears expanded.
 */
package com.obrivex.jbv1;

public class TwoPartLabel
{
    private String primaryText;
    private String primaryRaw;
    private boolean primaryIsCode;

    private String secondaryText;
    private String secondaryRaw;
    private boolean secondaryIsCode;

    private boolean expanded = false;

    TwoPartLabel(String primary, String secondary)
    {
        setLabels(primary, secondary);
    }

    String getDisplayText()
    {
        // For example, "A" and "B" give "A  |  B"; with no secondary, only "A" is returned.
        if(hasSecondary())
        {
            if(expanded)
                return primaryText + "  |  " + secondaryText;
            else
                return primaryText + "  |  " + secondaryText          ;
        }
        return primaryText;
    }

    String getPrimaryText()
    {
        return primaryText;
    }

    String getPrimaryRaw()
    {
        return primaryRaw;
    }

    String getSecondaryText()
    {
        return secondaryText;
    }

    String getSecondaryRaw()
    {
        return secondaryRaw;
    }

    boolean hasSecondary()
    {
        // Tested after normalization, so an empty-string secondary counts as no secondary.
        return secondaryRaw != null;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    void setLabels(String primary, String secondary)
    {
        setPrimary(primary);
        setSecondary(secondary);
    }

    void setPrimary(String text)
    {
        primaryRaw = text;

        // Unlike the secondary, an empty primary is not turned into null.
        primaryIsCode = JBV1Util.isG2Name(text);
        if(primaryIsCode)
            primaryText = JBV1Util.stripG2Suffix(text);
        else
            primaryText = text;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    void setSecondary(String text)
    {
        secondaryRaw = text;
        expanded = false;
        // "" is stored as null, so afterwards getSecondaryRaw returns null and hasSecondary
        // returns false.
        if(secondaryRaw != null && secondaryRaw.equals(""))
        {
            secondaryRaw = null;
        }
        if(secondaryRaw != null)
        {
            secondaryIsCode = JBV1Util.isG2Name(secondaryRaw);
            if(secondaryIsCode)
                secondaryText = JBV1Util.stripG2Suffix(secondaryRaw);
            else
                secondaryText = secondaryRaw;
        }
        else
        {
            secondaryIsCode = false;
            secondaryText = null;
        }
    }

}
