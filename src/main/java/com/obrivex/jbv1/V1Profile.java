package com.obrivex.jbv1;

/**
 * Holds a set of profile settings.
 * Implementers - use the set*() methods to set/change values, and the get*() methods
 * to read values.
 * Settings are read from and written to a six byte array with decode() and encode().
 * Use createDefault() for a profile decoded from an all-ones array.
 */
public class V1Profile
{
	/**
	 * Indicates the current state of a given V1Profile setting.
	 *
	 * <ul>
	 *     <li>KNOB - when used with setVolumeType()</li>
	 *     <li>LEVER - when used with setVolumeType() or setBargraphMode()</li>
	 *     <li>ZERO - when used with setBargraphMode()</li>
	 *     <li>NORMAL - when used with setResponsiveMode()</li>
	 *     <li>RESPONSIVE - when used with setResponsiveMode()</li>
	 *     <li>ON - when used with setAutoMute(), etc.</li>
	 *     <li>OFF - when used with setAutoMute(), etc.</li>
	 * </ul>
	 */
	public enum SettingValue
	{
		/**
		 * The same constant means different things per setting: LEVER is a volume type for
		 * setVolumeType() and a bargraph mode for setBargraphMode(). Each SettingValue setter
		 * rejects constants outside its own pair.
		 */
		ON, OFF, NORMAL, RESPONSIVE, LEVER, ZERO, KNOB
	}

	/**
	 * Backing field for setAutoMute()/getAutoMute().
	 */
	SettingValue autoMute;

	/**
	 * Backing field for setCityMode()/getCityMode().
	 */
	SettingValue cityMode;

	/** Backing field for setKaBand()/getKaBand(). */
	SettingValue kaBand;

	/**
	 * Backing field for setLaserBand()/getLaserBand().
	 */
	SettingValue laserBand;

	/**
	 * Backing field for setResponsiveMode()/getResponsiveMode().
	 */
	SettingValue responsiveMode;

	/**
	 * Backing field for setSilentMode()/getSilentMode().
	 */
	SettingValue silentMode;

	/**
	 * Backing field for setDimDisplay()/getDimDisplay().
	 */
	SettingValue dimDisplay;

	/**
	 * Backing field for setBargraphMode()/getBargraphMode().
	 */
	SettingValue bargraphMode;

	/**
	 * Backing field for setVolumeType()/getVolumeType().
	 */
	SettingValue volumeType;

	/**
	 * Backing field for setMuteDelay()/getMuteDelay().
	 */
	String muteDelay;

	/**
	 * Backing field for setLedBrightness()/getLedBrightness().
	 */
	SettingValue ledBrightness;

	/**
	 * Backing field for setVoiceAlerts()/getVoiceAlerts().
	 */
	SettingValue voiceAlerts;

	/**
	 * Backing field for setRearAlert()/getRearAlert().
	 */
	SettingValue rearAlert;

	/**
	 * Backing field for setFrontDisplay()/getFrontDisplay().
	 */
	SettingValue frontDisplay;

	/**
	 * Backing field for setAutoDetect()/getAutoDetect().
	 */
	SettingValue autoDetect;

	/**
	 * Backing field for setVoiceMute()/getVoiceMute().
	 */
	SettingValue voiceMute;

	/**
	 * Backing field for setBrightnessAuto()/getBrightnessAuto().
	 */
	SettingValue brightnessAuto;

	/**
	 * Backing field for setBluetoothOn()/getBluetoothOn().
	 */
	SettingValue bluetoothOn;

	/**
	 * Backing field for setDataDisplay()/getDataDisplay().
	 */
	SettingValue dataDisplay;

	/**
	 * Converts an encoded bit value to a valid SettingValue.
	 *
	 * @param value the encoded bit (0x0 or 0x1).
	 * @return SettingValue.LEVER or SettingValue.KNOB
	 */
	private SettingValue toVolumeType(byte value) {
		// Inverse of bit 0 of byte 1 in encode(), which sets that bit for anything but LEVER. 0
		// reads back as LEVER and any nonzero value as KNOB.
		return (value == 0x0) ? SettingValue.LEVER : SettingValue.KNOB;
	}

	/**
	 * Returns a simple boolean indicating whether or not the input value is something other than a "lever."
	 *
	 * @param value the SettingValue to test.
	 * @return {@code true} if the value is not LEVER, {@code false} otherwise.
	 */
	private boolean isNotLever(SettingValue value) {
		// A null volume type also counts as not LEVER, so encode() writes bit 0 as 1 and decode()
		// then reads KNOB.
		return (value != SettingValue.LEVER);
	}

	/**
	 * Coverts an encoded bit-value into a SettingValue for bargraph mode.
	 *
	 * @param value the bit value representing the state of the bargraph mode setting.
	 * @return SettingValue.ZERO if the bit is 0x0, SettingValue.LEVER otherwise.
	 */
	private SettingValue toBargraphMode(byte value) {
		// When bit 7 is set, getBit() returns -1 rather than 1, so this tests only against zero.
		return (value == 0x0) ? SettingValue.ZERO : SettingValue.LEVER;
	}

	/**
	 * Null is not LEVER, so an unset bargraph mode encodes bit 7 as 0 and decodes as ZERO.
	 */
	private boolean isLeverValue(SettingValue value) {
		return (value == SettingValue.LEVER);
	}

	/**
	 * Bit 4 of byte 0 is inverted: 0 means RESPONSIVE, and encode() sets it only for NORMAL.
	 */
	private SettingValue toResponsiveMode(byte value) {
		return (value == 0x0) ? SettingValue.RESPONSIVE : SettingValue.NORMAL;
	}

	/**
	 * Encodes the mute delay set by {@link #setMuteDelay(String)} into bits 1 to 3.
	 *
	 * @param fromByte the existing encoded byte.
	 * @return the updated byte state.
	 */
	private byte encodeMuteDelayBits(byte fromByte)
	{
		// Bits are only ORed in and never cleared, so bits 1 to 3 of fromByte must already be 0.
		// encode() calls this while byte 1 holds at most bit 0.
		byte tempByte = fromByte;    // Copy over the original byte and then set individual bits below.

		// frequencyToCode() throws NumberFormatException when the mute delay is null or not a
		// number, so decode() or setMuteDelay() must run before encode(). Each case writes the
		// pattern that classifyBandCode() maps back to the same code, with x in bit 1, k in bit 2
		// and ka in bit 3.
		switch (frequencyToCode(getMuteDelay())) {
			case 1:
				// Example: delay "10" gives code 1 and sets bits 1, 2 and 3 (0x0e), which decodes
				// back to code 1 and "10".
				tempByte = (byte) (fromByte | 0x0e);
				break;
			case 2:
				tempByte = (byte) (fromByte | 0x0c);
				break;
			case 3:
				tempByte = (byte) (fromByte | 0x0a);
				break;
			case 4:
				tempByte = (byte) (fromByte | 0x08);
				break;
			case 5:
				tempByte = (byte) (fromByte | 0x06);
				break;
			case 6:
				tempByte = (byte) (fromByte | 0x04);
				break;
			case 7:
				tempByte = (byte) (fromByte | 0x02);
				break;
			// Code 8 (delay "3") leaves all three bits clear. An unlisted delay gives code 0,
			// matches no case and also leaves the bits clear, so it decodes as "3".
			case 8:
				break;
		}
		return (tempByte);
	}

	/**
	 * Null counts as not NORMAL here, so an unset responsive mode encodes bit 4 as 0 and reads
	 * back RESPONSIVE.
	 */
	private boolean isNormalMode(SettingValue value) {
		return (value == SettingValue.NORMAL);
	}

	/**
	 * Null and any value other than ON give false.
	 */
	private boolean isOn(SettingValue value) {
		return (value == SettingValue.ON);
	}

	private SettingValue toOnOff(boolean value) {
		return (value) ? SettingValue.ON : SettingValue.OFF;
	}

	/**
	 * Converts a bit value to {@link V1Profile.SettingValue#ON} or {@link V1Profile.SettingValue#OFF}.
	 *
	 * @param value the bit to convert - generally expected to be obtained via
	 *              {@link #getBit(byte, int)}.
	 * @return {@link V1Profile.SettingValue#OFF} if the bit is 0x0, {@link V1Profile.SettingValue#ON} otherwise.
	 */
	private SettingValue bitToOnOff(byte value) {
		// Any nonzero value reads as ON, including the -1 that getBit() returns for bit 7.
		return (value == 0x0) ? SettingValue.OFF : SettingValue.ON;
	}

	/**
	 * Used for bits where 1 means ON. A null setting also encodes as 1, so it reads back ON.
	 */
	private boolean isNotOff(SettingValue value) {
		return (value != SettingValue.OFF);
	}

	/**
	 * For bits stored inverted: 0 means ON and nonzero means OFF. Pairs with isNotOn() in
	 * encode().
	 */
	private SettingValue bitToOnOffInverted(byte value) {
		return (value == 0x0) ? SettingValue.ON : SettingValue.OFF;
	}

	/**
	 * Sets the stored bit for OFF and also for null, so an unset inverted setting reads back OFF.
	 */
	private boolean isNotOn(SettingValue value) {
		return (value != SettingValue.ON);
	}

	/**
	 * Calculates the code for the combination of the three mute delay bits.
	 *
	 * @param xBand     the first bit
	 * @param kBand     the second bit
	 * @param kaBand    the third bit
	 * @return          a code from 1 to 8, one for each combination of the bits.
	 */
	private int classifyBandCode(byte xBand, byte kBand, byte kaBand) {
		// Condense our input bit bytes into a boolean by testing the value against 0x0 and
		// saving that test result.
		boolean x = (xBand > 0x0);
		// Inputs come from getBit() on bits 1 to 3, so each is 0 or 1.
		boolean k = (kBand > 0x0);
		boolean ka = (kaBand > 0x0);

		// Each of the 8 combinations maps to its own code; no bits set gives 8.
		int returnValue = 8;

		// Every branch fixes all three bits, so the order of the tests does not matter. Together
		// with the default of 8 they cover all eight combinations, so the result is never 0. x ^
		// true is the negation of x.
		if (x & k & ka) {
			returnValue = 1;
		} else if ((x ^ true) & k & ka) {
			returnValue = 2;
		} else if ((k ^ true) & x & ka) {
			returnValue = 3;
		} else if ((x ^ true) & (k ^ true) & ka) {
			returnValue = 4;
		} else if (x & k & (ka ^ true)) {
			returnValue = 5;
		} else if ((x ^ true) & k & (ka ^ true)) {
			returnValue = 6;
		} else if (x & (k ^ true) & (ka ^ true)) {
			returnValue = 7;
		}

		return (returnValue);
	}

	/**
	 * Returns a new instance of the V1Profile class decoded from an all-ones
	 * byte array, with Bluetooth set ON.
	 *
	 * @return the new V1Profile object.
	 */
	public static V1Profile createDefault()
	{
		V1Profile result = new V1Profile();

		byte[] defaultSetting = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
		// All-ones input decodes every normal-sense bit as ON and every inverted bit as OFF. It
		// also gives responsive mode NORMAL, bargraph LEVER, volume KNOB and mute delay "10",
		// because bits 1 to 3 all set give code 1.
		result.decode(defaultSetting);
		// Bit 3 of byte 2 is inverted, so the all-ones array decodes Bluetooth as OFF. This
		// override must come after decode() or it is overwritten, and a later encode() writes that
		// bit as 0.
		result.setBluetoothOn(SettingValue.ON);

		return result;
	}

	/**
	 * Converts a mute delay value to its encoded code.
	 *
	 * @param frequency the mute delay as a String - one of 3, 4, 5, 7, 10, 15, 20 or 30.
	 * @return the code from 1 to 8, or 0 for any other value.
	 */
	private Integer frequencyToCode(String frequency) {
		// parseInt throws NumberFormatException for null or non-numeric text. Codes are not in
		// delay order: 10 gets code 1 and 3 gets code 8.
		int temp = Integer.parseInt(frequency);
		switch (temp) {
			case 3:
				return (8);
			case 4:
				return (7);
			case 5:
				return (6);
			case 7:
				return (5);
			case 10:
				return (1);
			case 15:
				return (4);
			case 20:
				return (3);
			case 30:
				return (2);
		}

		// Code 0 matches no case in encodeMuteDelayBits(), which then leaves the delay bits clear.
		return (0);
	}

	/**
	 * Converts an encoded code back to the mute delay value.
	 *
	 * @param code the code from 1 to 8.
	 * @return the mute delay value, or 0 for any other code.
	 */
	private Integer codeToFrequency(int code) {
		// Exact inverse of frequencyToCode() for codes 1 to 8.
		switch(code) {
			case 1:
				return (10);
			case 2:
				return (30);
			case 3:
				return (20);
			case 4:
				return (15);
			case 5:
				return (7);
			case 6:
				return (5);
			case 7:
				return (4);
			case 8:
				return (3);
		}

		// Not reached from decodeFrequency(), since classifyBandCode() never returns 0.
		return (0);
	}

	/**
	 * Reads the three bit values that determine the mute delay.
	 *
	 * @return  the mute delay translated from the three bits, represented as a String.
	 */
	private String decodeFrequency(byte D_x, byte D_k, byte D_ka)
	{
		// Always yields one of "3", "4", "5", "7", "10", "15", "20" or "30".
		return codeToFrequency(classifyBandCode(D_x, D_k, D_ka)).toString();
	}

	/**
	 * Simple helper for reading the bit value at a specific position.
	 *
	 * @param fromByte 		 the byte whose bit we are reading.
	 * @param bitPosition    the 0-indexed position within the byte that's being read.
	 * @return the bit that existed at bitPosition, shifted down to the lowest position.
	 */
	private byte getBit(byte fromByte, int bitPosition)
	{
		// Positions outside 0 to 7 leave the mask at 0, so the result is 0.
		byte tempByte = 0x00;

		switch (bitPosition) {
			case 0:
				tempByte = 0x01;
				break;
			case 1:
				tempByte = 0x02;
				break;
			case 2:
				tempByte = 0x04;
				break;
			case 3:
				tempByte = 0x08;
				break;
			case 4:
				tempByte = 0x10;
				break;
			case 5:
				tempByte = 0x20;
				break;
			case 6:
				tempByte = 0x40;
				break;
			case 7:
				tempByte = (byte) 0x80;
				break;
		}
		// The masked byte is sign-extended to int before >>>, so bit 7 comes back as -1, not 1.
		// Example: (byte)0x80 is -128, int 0xffffff80 >>> 7 is 0x01ffffff, and the cast to byte
		// gives 0xff. Compare results with zero only.
		return ((byte) ((byte) (fromByte & tempByte) >>> bitPosition));
	}

	/**
	 * Helper method that sets the value at the specified bit location to 1 if bitState is true.
	 *
	 * @param input 		 byte to "set."
	 * @param bitPosition    position of bit to set.
	 * @param bitState       whether the bit should be set; false leaves the byte unchanged.
	 * @return the value of {@code input} with {@code bitPosition} "set" to 1 when requested.
	 */
	private byte setBit(byte input, int bitPosition, boolean bitState)
	{
		// Positions outside 0 to 7 leave the mask at 0, so input is returned unchanged.
		byte tempByte = 0x00;
		switch (bitPosition) {
			case 0:
				tempByte = 0x01;
				break;
			case 1:
				tempByte = 0x02;
				break;
			case 2:
				tempByte = 0x04;
				break;
			case 3:
				tempByte = 0x08;
				break;
			case 4:
				tempByte = 0x10;
				break;
			case 5:
				tempByte = 0x20;
				break;
			case 6:
				tempByte = 0x40;
				break;
			case 7:
				tempByte = (byte) 0x80;
				break;
		}

		byte returnInt = input;
		// A false state never clears a bit, so encode() relies on starting from a zeroed array.
		if (bitState) {
			returnInt = (byte) (input | tempByte);
		}

		return (returnInt);
	}

	/**
	 * Returns whether the Ka band setting is ON.
	 *
	 * @return true if the Ka band setting is ON.
	 */
	public boolean isKaBandOn() {
		return(isOn(this.kaBand));
	}

	public void setKaBand(boolean newState)
	{
		kaBand = toOnOff(newState);
	}

	/**
	 * Returns the state of Silent Mode. To determine whether silent mode is on as a simple boolean value,
	 * use {@link #isSilentModeOn()} instead.
	 * @return the state value for Silent Mode
	 */
	public SettingValue getSilentMode() {
		return silentMode;
	}

	/**
	 * Sets the state of Silent Mode.
	 * @param newState SettingValue indicating whether Silent Mode is on or off.
	 * @return false if the state is not ON or OFF.
	 */
	public boolean setSilentMode(SettingValue newState)
	{
		// Null and constants such as NORMAL or LEVER are rejected with no state change, as in
		// every SettingValue setter. A field can therefore be null only until it is first set.
		if (newState == SettingValue.ON || newState == SettingValue.OFF)
		{
			silentMode = newState;
			return true;
		}
		return false;
	}

	/**
	 * Returns the current state of Silent Mode, as a simple boolean, where "true" means "on."
	 *
	 * @return indicates whether Silent Mode is on (as opposed to "off").
	 */
	public boolean isSilentModeOn() {
		return(isOn(this.silentMode));
	}

	/**
	 * Sets the state of Silent Mode.
	 *
	 * @param newState indicates whether Silent Mode is on (true) or off (false).
	 */
	public void setSilentMode(boolean newState)
	{
		silentMode = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue of the Front Display setting.
	 *
	 * @return ON or OFF as SettingValue.
	 */
	public SettingValue getFrontDisplay()
	{
		return frontDisplay;
	}

	/**
	 * Sets the value of the Front Display setting.
	 *
	 * @param newState SettingValue indicating whether new state is ON or OFF. Only those values are valid inputs.
	 * @return false if the state is not valid - any value besides ON or OFF.
	 */
	public boolean setFrontDisplay(SettingValue newState)
	{
		if (newState == SettingValue.ON || newState == SettingValue.OFF)
		{
			frontDisplay = newState;
			return true;
		}

		return false;
	}

	/**
	 * Returns the boolean result to the question of whether the Front Display is ON or OFF.
	 *
	 * @return the current value of the Front Display setting.
	 */
	public boolean isFrontDisplayOn()
	{
		return (this.isOn(frontDisplay));
	}

	/**
	 * Set the given Front Display mode. "True" means "ON".
	 *
	 * @param newState indicates whether Front Display mode is ON or OFF.
	 */
	public void setFrontDisplay(boolean newState)
	{
		frontDisplay = toOnOff(newState);
	}

	/**
	 * Return the SettingValue indicating whether the laser band is enabled.
	 *
	 * @return ON or OFF as SettingValue.
	 */
	public SettingValue getLaserBand() {
		return laserBand;
	}

	/**
	 * Set the SettingValue for the laser band. Valid values for this method are ON or OFF only. Attempts
	 * to pass a bad value will cause the internal state to remain unchanged.
	 *
	 * @param newState SettingValue - either OFF or ON in order for the set to be successful.
	 * @return false if an invalid SettingValue enum was passed, true if the set succeeded.
	 */
	public boolean setLaserBand(SettingValue newState)
	{
		if (newState == SettingValue.ON || newState == SettingValue.OFF)
		{
			laserBand = newState;
			return true;
		}
		return false;
	}

	/**
	 * Returns the boolean result of questioning whether Laser Band is ON or OFF. "True" means ON.
	 *
	 * @return result of query on Laser Band state.
	 */
	public boolean isLaserBandOn() {
		return isOn(this.laserBand);
	}

	public void setLaserBand(boolean newState)
	{
		this.laserBand = toOnOff(newState);
	}

	/**
	 * Sets the value of the bargraph mode ("Lever" or "Zero").
	 *
	 * @param newState new SettingValue. Passing an invalid state will cause nothing to happen
	 *                 and the method to return false.
	 * @return true if the input value is valid.
	 */
	public boolean setBargraphMode(SettingValue newState) {

		if (newState == SettingValue.LEVER || newState == SettingValue.ZERO)
		{
			this.bargraphMode = newState;
			return true;
		}
		return false;
	}

	/**
	 * Set bargraph mode to Lever (true) or Zero (false).
	 *
	 * @param newState indicates whether to set "Lever" or "Zero".
	 */
	public void setBargraphMode(boolean newState) {
		if (newState) {
			this.bargraphMode = SettingValue.LEVER;
		} else {
			this.bargraphMode = SettingValue.ZERO;
		}
	}

	/**
	 * Set the auto detect mode.
	 *
	 * @param newState ON or OFF; other values cause no state change.
	 * @return false if the state is not ON or OFF.
	 */
	public boolean setAutoDetect(SettingValue newState) {
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			autoDetect = newState;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * If true, sets auto detect mode ON.
	 *
	 * @param newState indicates whether auto detect mode should be set to ON (true) or OFF (false).
	 */
	public void setAutoDetect(boolean newState) {
		autoDetect = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue for Bargraph Mode. To determine whether Bargraph Mode is "Lever" or "Zero" as a
	 * simple boolean value, use {@link #isBargraphLever()} instead.
	 *
	 * @return the current state of the bargraph mode setting.
	 */
	public SettingValue getBargraphMode() {
		return this.bargraphMode;
	}

	/**
	 * Set the volume type to knob (true) or lever (false).
	 *
	 * @param newState New knob mode state.
	 */
	public void setVolumeType(boolean newState) {
		if (newState) {
			this.volumeType = SettingValue.KNOB;
		} else {
			this.volumeType = SettingValue.LEVER;
		}
	}

	/**
	 * Returns whether the bargraph mode is "Lever" (true) as opposed to "Zero" (false) as a
	 * simple boolean value. If you want the actual enumerated mode, use {@link #getBargraphMode()} instead.
	 * @return true if the bargraph mode state is in "Lever" mode.
	 */
	public boolean isBargraphLever() {
		return (bargraphMode == SettingValue.LEVER);
	}

	/**
	 * Set the volume type.
	 *
	 * @param newState new SettingValue - valid values are LEVER and KNOB, all others cause no state change.
	 * @return false if the input state is not LEVER or KNOB.
	 */
	public boolean setVolumeType(SettingValue newState) {
		if (newState == SettingValue.LEVER || newState == SettingValue.KNOB) {
			this.volumeType = newState;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set auto mute mode.
	 *
	 * @return false if the state is not ON or OFF.
	 */
	public boolean setAutoMute(SettingValue newState) {
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			this.autoMute = newState;
			return true;
		}
		return false;
	}

	/**
	 * Set the Auto mute state.
	 *
	 * @param newState set to ON (true), OFF (false).
	 */
	public void setAutoMute(boolean newState) {
		this.autoMute = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue of the auto detect mode setting.
	 *
	 * @return the current auto detect SettingValue.
	 */
	public SettingValue getAutoDetect() {
		return(this.autoDetect);
	}

	/**
	 * Returns a simple boolean as to whether the current state of the auto detect mode setting is set to "on".
	 *
	 * @return indicates whether the auto detect mode setting is "on" or otherwise.
	 */
	public boolean isAutoDetectOn() {
		return (isOn(this.autoDetect));
	}

	public boolean isVolumeKnob() {
		return (this.volumeType == SettingValue.KNOB);
	}

	public SettingValue getVolumeType() {
		return volumeType;
	}

	/**
	 * Produces six bytes with settings in bytes 0 to 2. Bits 5 to 7 of byte 2 and all of bytes 3
	 * to 5 are always 1. Needs a numeric mute delay, as described in encodeMuteDelayBits().
	 */
	public byte[] encode()
	{
		// A new array is all zeros, which setBit() and encodeMuteDelayBits() depend on because
		// they only set bits.
		byte[] result = new byte[6];

		result[0] = this.setBit(result[0], 0, isNotOff(this.getAutoMute()));
		result[0] = this.setBit(result[0], 1, isNotOff(this.getCityMode()));
		result[0] = this.setBit(result[0], 2, isNotOff(this.getKaBand()));
		result[0] = this.setBit(result[0], 3, isNotOff(this.getLaserBand()));
		result[0] = this.setBit(result[0], 4, isNormalMode(this.getResponsiveMode()));
		result[0] = this.setBit(result[0], 5, isNotOff(this.getSilentMode()));
		// Dim display is stored inverted: bit 6 is 1 unless the setting is ON.
		result[0] = this.setBit(result[0], 6, isNotOn(this.getDimDisplay()));
		result[0] = this.setBit(result[0], 7, isLeverValue(this.getBargraphMode()));

		result[1] = this.setBit(result[1], 0, isNotLever(this.getVolumeType()));
		// Bits 1 to 3 take the mute delay code. They are still clear here because only bit 0 has
		// been set.
		result[1] = this.encodeMuteDelayBits(result[1]);
		result[1] = this.setBit(result[1], 4, isNotOff(this.getLedBrightness()));
		result[1] = this.setBit(result[1], 5, isNotOff(this.getVoiceAlerts()));
		// Rear alert and front display are inverted like dim display: the bit is 1 unless the
		// setting is ON.
		result[1] = this.setBit(result[1], 6, isNotOn(this.getRearAlert()));
		result[1] = this.setBit(result[1], 7, isNotOn(this.getFrontDisplay()));

		result[2] = this.setBit(result[2], 0, isNotOff(this.getAutoDetect()));
		// Voice mute, brightness auto, Bluetooth and data display are inverted as well.
		result[2] = this.setBit(result[2], 1, isNotOn(this.getVoiceMute()));
		result[2] = this.setBit(result[2], 2, isNotOn(this.getBrightnessAuto()));
		result[2] = this.setBit(result[2], 3, isNotOn(this.getBluetoothOn()));
		result[2] = this.setBit(result[2], 4, isNotOn(this.getDataDisplay()));
		// These bits carry no setting, are always 1, and are ignored by decode().
		result[2] = this.setBit(result[2], 5, true);
		result[2] = this.setBit(result[2], 6, true);
		result[2] = this.setBit(result[2], 7, true);

		// Bytes 3 to 5 are always 0xff. decode() never reads them, so any other content does not
		// survive a decode/encode round trip.
		result[3] = this.setBit(result[3], 0, true);
		result[3] = this.setBit(result[3], 1, true);
		result[3] = this.setBit(result[3], 2, true);
		result[3] = this.setBit(result[3], 3, true);
		result[3] = this.setBit(result[3], 4, true);
		result[3] = this.setBit(result[3], 5, true);
		result[3] = this.setBit(result[3], 6, true);
		result[3] = this.setBit(result[3], 7, true);

		result[4] = this.setBit(result[4], 0, true);
		result[4] = this.setBit(result[4], 1, true);
		result[4] = this.setBit(result[4], 2, true);
		result[4] = this.setBit(result[4], 3, true);
		result[4] = this.setBit(result[4], 4, true);
		result[4] = this.setBit(result[4], 5, true);
		result[4] = this.setBit(result[4], 6, true);
		result[4] = this.setBit(result[4], 7, true);

		result[5] = this.setBit(result[5], 0, true);
		result[5] = this.setBit(result[5], 1, true);
		result[5] = this.setBit(result[5], 2, true);
		result[5] = this.setBit(result[5], 3, true);
		result[5] = this.setBit(result[5], 4, true);
		result[5] = this.setBit(result[5], 5, true);
		result[5] = this.setBit(result[5], 6, true);
		result[5] = this.setBit(result[5], 7, true);

		return result;
	}

	/**
	 * Reads only bytes 0 to 2. An array shorter than three throws ArrayIndexOutOfBoundsException,
	 * and extra bytes are ignored. Every field is overwritten, so with all fields set and a listed
	 * mute delay, decode(encode()) restores the same settings.
	 */
	public void decode(byte[] byteArray)
	{
		byte Settings1, Settings2, Settings3;

		// Only the first three bytes are read.
		Settings1 = byteArray[0];
		Settings2 = byteArray[1];
		Settings3 = byteArray[2];

		// Settings1
		this.setAutoMute(bitToOnOff(getBit(Settings1, 0)));
		this.setCityMode(bitToOnOff(getBit(Settings1, 1)));
		this.setKaBand(bitToOnOff(getBit(Settings1, 2)));
		this.setLaserBand(bitToOnOff(getBit(Settings1, 3)));
		// 0 decodes as RESPONSIVE, matching encode(), which sets bit 4 only for NORMAL. Setter
		// results are ignored because the helpers only yield constants each setter accepts.
		this.setResponsiveMode(toResponsiveMode(getBit(Settings1, 4)));
		this.setSilentMode(bitToOnOff(getBit(Settings1, 5)));
		// Inverted bits read 0 as ON: dim display here, and also rear alert, front display, voice
		// mute, brightness auto, Bluetooth and data display.
		this.setDimDisplay(bitToOnOffInverted(getBit(Settings1, 6)));
		this.setBargraphMode(toBargraphMode(getBit(Settings1, 7)));

		// Settings2
		this.setVolumeType(toVolumeType(getBit(Settings2, 0)));
		// Bits 1, 2 and 3 become x, k and ka. Example: byte 1 = 0x0a sets bits 1 and 3, giving
		// code 3 and delay "20".
		this.setMuteDelay(decodeFrequency(getBit(Settings2, 1), getBit(Settings2, 2),
				getBit(Settings2, 3)));
		this.setLedBrightness(bitToOnOff(getBit(Settings2, 4)));
		this.setVoiceAlerts(bitToOnOff(getBit(Settings2, 5)));
		this.setRearAlert(bitToOnOffInverted(getBit(Settings2, 6)));
		this.setFrontDisplay(bitToOnOffInverted(getBit(Settings2, 7)));

		// Settings3
		this.setAutoDetect(bitToOnOff(getBit(Settings3, 0)));
		this.setVoiceMute(bitToOnOffInverted(getBit(Settings3, 1)));
		this.setBrightnessAuto(bitToOnOffInverted(getBit(Settings3, 2)));
		this.setBluetoothOn(bitToOnOffInverted(getBit(Settings3, 3)));
		this.setDataDisplay(bitToOnOffInverted(getBit(Settings3, 4)));
	}

	/**
	 * Returns the state of the auto mute setting. To
	 * determine the on/off state as a simple boolean value, use
	 * {@link #isAutoMuteOn()} instead.
	 *
	 * @return current SettingValue enum for Auto Mute mode.
	 */
	public SettingValue getAutoMute() {
		return autoMute;
	}

	/**
	 * Returns the state of the auto mute setting. Essentially answers the question of whether auto mute is enabled; "true"
	 * means yes, it is enabled.
	 *
	 * @return boolean with auto mute "enabled" status - true means auto mute is enabled.
	 */
	public boolean isAutoMuteOn() {
		return (isOn(this.autoMute));
	}

	/**
	 * Returns the responsive mode setting (NORMAL or RESPONSIVE).
	 *
	 * @return the current responsive mode SettingValue.
	 */
	public SettingValue getResponsiveMode()
	{
		return responsiveMode;
	}

	/**
	 * Set the responsive mode.
	 *
	 * @param onOffState method expects either NORMAL or RESPONSIVE - otherwise, the set will fail.
	 * @return false if the state is not NORMAL or RESPONSIVE.
	 */
	public boolean setResponsiveMode(SettingValue onOffState)
	{
		if (onOffState == SettingValue.NORMAL || onOffState == SettingValue.RESPONSIVE)
		{
			this.responsiveMode = onOffState;
			return true;
		}
		return false;
	}

	/**
	 *  Returns the current state of the responsive mode setting. "True" means responsive mode is on.
	 * @return the current state of the responsive mode setting - true means responsive mode is active.
	 */
	public boolean isResponsiveMode() {
		// Null gives false, the same as NORMAL.
		return (responsiveMode == SettingValue.RESPONSIVE);
	}

	/**
	 * Sets the state of the responsive mode setting. "True" means RESPONSIVE, "false" means NORMAL.
	 *
	 * (See isResponsiveMode for whether it is on.)
	 */
	public void setResponsiveMode(boolean responsiveOnOff) {
		if (responsiveOnOff) {
			this.responsiveMode = SettingValue.RESPONSIVE;
		} else {
			this.responsiveMode = SettingValue.NORMAL;
		}
	}

	public SettingValue getVoiceMute() {
		return voiceMute;
	}

	/**
	 * Sets the voice mute setting.
	 *
	 * @return false if the state is not ON or OFF.
	 */
	public boolean setVoiceMute(SettingValue newState) {
		if (newState != SettingValue.ON && newState != SettingValue.OFF) return false;
		voiceMute = newState;
		return true;
	}

	public boolean isVoiceMuteOn() {
		return (isOn(this.voiceMute));
	}

	/**
	 * See getVoiceMute for current mode.
	 *
	 */
	public void setVoiceMute(boolean newState) {
		voiceMute = toOnOff(newState);
	}

	public SettingValue getBrightnessAuto() {
		return brightnessAuto;
	}

	/**
	 * Sets the state of the "brightness auto" setting.
	 *
	 * @param newState new state as a SettingValue - only ON or OFF are valid. The set will fail with some other value.
	 * @return true if the set succeeded.
	 */
	public boolean setBrightnessAuto(SettingValue newState) {
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			brightnessAuto = newState;
			return true;
		}

		return false;
	}

	/**
	 * Returns whether the "brightness auto" setting is ON.
	 *
	 * @return true if the setting is ON.
	 */
	public boolean isBrightnessAutoOn() {
		return(isOn(brightnessAuto));
	}

	/**
	 * Sets the state of the "brightness auto" setting.
	 *
	 * @param newState indicates whether or not the brightness auto mode should be activated.
	 */
	public void setBrightnessAuto(boolean newState) {
		brightnessAuto = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue of the Dim Display setting.
	 *
	 * @return the current state of the Dim Display setting.
	 */
	public SettingValue getDimDisplay() {
		return dimDisplay;
	}

	/**
	 * Sets the display dim setting.
	 *
	 * @param newState ON or OFF; other values cause the set to fail.
	 * @return true if the set succeeded - that the newState value is a valid value.
	 */
	public boolean setDimDisplay(SettingValue newState) {
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			dimDisplay = newState;
			return true;
		}

		return false;
	}

	/**
	 * Returns a boolean indicating whether the display dim setting is ON.
	 *
	 * @return true if the setting is ON.
	 */
	public boolean isDimDisplayOn() {
		return (isOn(this.dimDisplay));
	}


	/**
	 * Sets the display dim setting.
	 * (See getDimDisplay for current mode.)
	 *
	 * @param newState true sets ON, false sets OFF.
	 */
	public void setDimDisplay(boolean newState) {
		dimDisplay = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue indicating whether the Bluetooth mode is active.
	 *
	 * @return the current SettingValue of the Bluetooth mode.
	 */
	public SettingValue getBluetoothOn() {
		return(bluetoothOn);
	}

	/**
	 * Sets the SettingValue indicating whether the Bluetooth mode is active.
	 *
	 * Valid values are ON or OFF. Otherwise, the set will fail with no state change.
	 *
	 * @param newState the new SettingValue
	 * @return boolean indicating whether the set was successful (true). False means it wasn't
	 * 		because the set was of an invalid SettingValue.
	 */
	public boolean setBluetoothOn(SettingValue newState) {
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			this.bluetoothOn = newState;
			return true;
		}
		return false;
	}

	/**
	 * Returns a boolean result as to whether the Bluetooth mode setting is currently on.
	 *
	 * @return true if the setting is on.
	 */
	public boolean isBluetoothOn() {
		return(isOn(this.bluetoothOn));
	}

	/**
	 * Sets the state of the Bluetooth mode setting.
	 *
	 * @param newState setting state to go to.
	 */
	public void setBluetoothOn(boolean newState) {
		this.bluetoothOn = toOnOff(newState);
	}

	/**
	 * Returns the state of the "data display" setting.
	 *
	 * @return the current "data display" SettingValue.
	 */
	public SettingValue getDataDisplay() {
		return dataDisplay;
	}

	/**
	 * Sets the state of the "data display" setting.
	 *
	 * @param newState new "Data Display" setting.
	 * @return false if newState is not ON or OFF.
	 */
	public boolean setDataDisplay(SettingValue newState) {
		if (newState != SettingValue.ON && newState != SettingValue.OFF) return false;
		dataDisplay = newState;
		return true;
	}

	/**
	 * Returns the current SettingValue of the City mode.
	 *
	 * @return the current State of City mode.
	 */
	public SettingValue getCityMode() {
		return cityMode;
	}

	/**
	 * Set the City mode.
	 *
	 * @return false is newState is not a valid SettingValue (must be ON or OFF). Return true means the set was successful.
	 */
	public boolean setCityMode(SettingValue newState)
	{
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			this.cityMode = newState;
			return true;
		}

		return false;
	}

	/**
	 * Returns a simple boolean value indicating whether the City mode is current turned on. "True" means it is on.
	 *
	 * @return true if the City Mode setting is currently "turned on" - false otherwise.
	 */
	public boolean isCityModeOn() {
		return (isOn(this.cityMode));
	}

	/**
	 * Set the given City mode - turn it "on" by setting to "true."
	 *
	 * @param newState set City mode mode on or off.
	 */
	public void setCityMode(boolean newState) {
		cityMode = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue of the Led Brightness setting.
	 *
	 * @return the current setting: ON or OFF.
	 */
	public SettingValue getLedBrightness()
	{
		return ledBrightness;
	}

	/**
	 * Sets the Led Brightness to the input value.
	 *
	 * @param newState new Led Brightness mode. Valid values are ON or OFF;
	 *                 all other values cause the set to fail and the method to return false.
	 *
	 * @return true if newState is a valid SettingValue, false otherwise.
	 */
	public boolean setLedBrightness(SettingValue newState)
	{
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			this.ledBrightness = newState;
			return true;
		}

		return false;
	}

	/**
	 * Returns the boolean answer to the question of whether the Led Brightness is ON or OFF.
	 *
	 * @return true if the setting is ON
	 */
	public boolean isLedBrightnessOn() {
		return(isOn(this.ledBrightness));
	}

	/**
	 * Sets the Led Brightness to ON (true) or OFF (false).
	 *
	 * @param newState new state.
	 */
	public void setLedBrightness(boolean newState) {
		ledBrightness = toOnOff(newState);
	}

	/**
	 * Returns the mute delay as a String.
	 * <p>
	 * The mute delay is encoded in three bit values within this class.
	 *
	 * @return the mute delay.
	 */
	public String getMuteDelay() {
		// May be null on a new profile until decode() or setMuteDelay() runs.
		return (muteDelay);
	}

	/**
	 * Sets the mute delay.
	 *
	 * @return always true.
	 */
	public boolean setMuteDelay(String newMuteDelay) {
		// No validation here. Text that is not a number makes encode() throw, and an unlisted
		// number such as "6" is encoded and read back as "3".
		this.muteDelay = newMuteDelay;
		return true;
	}

	public SettingValue getVoiceAlerts() {
		return voiceAlerts;
	}

	/**
	 * Sets the voice alerts setting.
	 *
	 * @return false if newState is not ON or OFF.
	 */
	public boolean setVoiceAlerts(SettingValue newState)
	{
		if (newState == SettingValue.ON || newState == SettingValue.OFF) {
			this.voiceAlerts = newState;
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the voice alerts setting is ON.
	 *
	 * @return true if the setting is ON.
	 */
	public boolean isVoiceAlertsOn()
	{
		return(isOn(this.voiceAlerts));
	}

	/**
	 * Sets the voice alerts setting to ON (true) or OFF (false).
	 *
	 * @param newState new state.
	 */
	public void setVoiceAlerts(boolean newState) {
		voiceAlerts = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue of the rear alert setting.
	 *
	 * @return the state of the rear alert setting.
	 */
	public SettingValue getRearAlert()
	{
		return this.rearAlert;
	}

	/**
	 * Sets the rear alert setting.
	 *
	 * @param newState ON or OFF; other values cause no state change.
	 * @return false if newState is not ON or OFF.
	 */
	public boolean setRearAlert(SettingValue newState) {
		if (newState == SettingValue.ON || newState == SettingValue.OFF)
		{
			rearAlert = newState;
			return true;
		}
		return false;
	}

	/**
	 * Returns the simple boolean as to whether the rear alerts setting is on.
	 *
	 * @return queries whether the "rear alert" setting is on or not.
	 */
	public boolean isRearAlertOn() {
		return(isOn(this.rearAlert));
	}

	/**
	 * Set the rear alert setting
	 *
	 * @param newState value to set the rear alert setting. True turns the setting ON.
	 */
	public void setRearAlert(boolean newState) {
		rearAlert = toOnOff(newState);
	}

	/**
	 * Returns the SettingValue of the Ka band setting.
	 *
	 * @return ON or OFF as SettingValue.
	 */
	public SettingValue getKaBand() {
		return this.kaBand;
	}

	/**
	 * Sets the Ka band setting.
	 *
	 * @param newState new setting for the Ka band, ON or OFF
	 * @return false if newState is not ON or OFF.
	 */
	public boolean setKaBand(SettingValue newState)
	{
		if (newState == SettingValue.ON || newState == SettingValue.OFF)
		{
			kaBand = newState;
			return true;
		}
		return false;
	}
}
