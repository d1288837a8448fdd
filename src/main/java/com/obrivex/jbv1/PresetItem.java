package com.obrivex.jbv1;

/**
 * One stored preset setting (preset number group, its preference screen, key, type code and
 * value), or, in the by-setting view, one setting with the value each preset 1 to 10 gives it
 * (optionNValue, set through setOption). The remaining flags are the list rows' display state:
 * selected is a row's checkbox and optionNOn a by-setting row's option N, both marking what a
 * delete removes.
 */
public class PresetItem {
    final int group;
    final String screenKey;
    final String key;
    final String pref;
    final String prefName;
    final int type;
    final String value;
    final String title;
    boolean selected = false;
    Object checkboxSet = null;
    boolean v22, otherActive;
    boolean allGigsActive, allPhotoActive, allRedLightActive, allCustomActive, allExpOrLtActive;
    boolean blockBxActive, blockKaActive, blockL1Active;
    String option1Value = null; boolean option1On;
    String option2Value = null; boolean option2On; Object option2Set = null;
    String option3Value = null; boolean option3On; Object option3Set = null;
    String option4Value = null; boolean option4On; Object option4Set = null;
    String option5Value = null; boolean option5On; Object option5Set = null;
    String option6Value = null; boolean option6On; Object option6Set = null;
    String option7Value = null; boolean option7On; Object option7Set = null;
    String option8Value = null; boolean option8On; Object option8Set = null;
    String option9Value = null; boolean option9On; Object option9Set = null;
    String option10Value = null; boolean option10On; Object option10Set = null;

    public PresetItem(int group, String screenKey, String key, String title, int type, String value) {
        this.group = group;
        this.title = title;
        this.screenKey = screenKey;
        this.key = this.pref = this.prefName = key;
        this.type = type;
        this.value = value;
    }

    /** Records the value preset number n (1 to 10) gives this setting; the option then shows as set. */
    void setOption(int n, String optionValue) {
        switch (n) {
            case 1: option1Value = optionValue; checkboxSet = optionValue; break;
            case 2: option2Value = optionValue; option2Set = optionValue; break;
            case 3: option3Value = optionValue; option3Set = optionValue; break;
            case 4: option4Value = optionValue; option4Set = optionValue; break;
            case 5: option5Value = optionValue; option5Set = optionValue; break;
            case 6: option6Value = optionValue; option6Set = optionValue; break;
            case 7: option7Value = optionValue; option7Set = optionValue; break;
            case 8: option8Value = optionValue; option8Set = optionValue; break;
            case 9: option9Value = optionValue; option9Set = optionValue; break;
            case 10: option10Value = optionValue; option10Set = optionValue; break;
        }
    }

    /** The preference's title, or its key where no preference screen names it. */
    String getTitle() {
        return title != null ? title : key != null ? key : "";
    }

    /** The stored value, or the preference screen for a by-setting row. */
    String getDescription() {
        return value != null ? value : screenKey;
    }
}
