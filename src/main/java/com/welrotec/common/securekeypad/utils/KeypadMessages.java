package com.welrotec.common.securekeypad.utils;

/**
 * Class that holds the messages to be displayed as exceptions or state changes.
 */
public final class KeypadMessages {

	/**
	 * Created lazily by getInstance. The field is public and non-final, so it can also be replaced
	 * or reset directly.
	 */
	public static KeypadMessages instance = null;
	public String libraryName = "WelrotecSecureKeypadLibrary";
	public String okLabel = "OK";
	public String keyPrompt = "Please enter the keys.";
	/**
	 * The two literals join into one message.
	 */
	public String keysOverflowMessage = "There are more character keys than keypad buttons. "
			+ "Please make sure to configure enough keypad buttons to associate with all the characters.";
	public String maxValueMessage = "Maximum input value should be greater than or equal to minimum input value.";

	// error messages
	public String noCharactersMessage = "No characters to display.";
	/**
	 * Several fields carry almost the same text, for example columnsMinMessage and
	 * columnsGreaterThanOneMessage, or rowsZeroMessage and rowsNotZeroMessage. Each has its own
	 * setter, so changing one leaves the other as it is.
	 */
	public String columnsZeroMessage = "Columns cannot be zero.";
	public String columnsMinMessage = "Number of columns. should be greater than 1.";
	public String rowsZeroMessage = "Rows cannot be zero.";
	/**
	 * The limits in these texts are wording only. This class checks no value against them.
	 */
	public String keysLimitMessage = "Keys cannot be more than 36.";
	public String spacingMessage = "Button spacing should be less than 10.";
	public String maxLengthMessage = "Maximum input length is more than 16.";
	public String maxValueMinMessage = "Maximum input value should be greater than or equal to 1.";
	public String buttonSizeMessage = "Button size is less than standard size.";
	public String interruptedMessage = "Keypad interrupted.";
	public String displayErrorMessage = "Keyboard cannot be displayed.";
	/**
	 * The range 0 to 9999 appears only in the message. Changing the text does not change any
	 * limit.
	 */
	public String seedMessage = "Seed value cannot be less than zero or greater than 9999.";
	/**
	 * This range differs from the one in spacingMessage. The two fields are separate and unrelated
	 * here.
	 */
	public String buttonSpaceMessage = "Button space value can't be less than one or greater than eight.";
	public String labelNullMessage = "Label text cannot be null.";

	public String rowsNotZeroMessage = "Number of rows can't be zero.";
	public String columnsGreaterThanOneMessage = "Number of columns should be greater than 1.";
	public String minLengthMessage = "Minimum input length can't be less than zero or greater than sixteen.";
	public String labelFontSizeMessage = "Label font size can't be zero  or less.";
	public String textFontSizeMessage = "Text font size can't be zero  or less.";
	public String keypadWidthMessage = "Keypad width can't be less than or equal to zero.";
	public String keypadHeightMessage = "Keypad height can't be less than or equal to zero.";
	public String invalidColorMessage = "Invalid color integer value.";
	public String dialogWidthRatioMessage = "Dialog width to screen ratio must be greater than 0";
	public String dialogHeightRatioMessage = "Dialog height to Screen ratio must be greater than 0";

	/**
	 * Every caller shares one instance, so a setter changes the text for all later readers in the
	 * process. Synchronization covers only creation, and the setters are not synchronized.
	 */
	public static synchronized KeypadMessages getInstance() {
		if (instance == null) {
			instance = new KeypadMessages();
		}
		return instance;
	}

	/**
	 * Set Row Zero Message.
	 * @param rowsZeroMessage instance of row zero message.
	 */
	public void setRowsZeroMessage(final String rowsZeroMessage) {
		// Setters take any value, including null, and the matching getter returns it as is.
		this.rowsZeroMessage = rowsZeroMessage;
	}

	/**
	 * Get Seed Message.
	 * @return instance of Seed message.
	 */
	public String getSeedMessage() {
		return seedMessage;
	}

	/**
	 * Get Column Zero Message.
	 * @return instance of Column Zero Message.
	 */
	public String getColumnsZeroMessage() {
		return columnsZeroMessage;
	}

	/**
	 * Get label font size message.
	 * @return instance of label font size message.
	 */
	public String getLabelFontSizeMessage() {
		return labelFontSizeMessage;
	}

	/**
	 * Set Column Zero Message.
	 */
	public void setColumnsZeroMessage(final String columnsZeroMessage) {
		this.columnsZeroMessage = columnsZeroMessage;
	}

	/**
	 * Set Minimum Length Message.
	 * @param minLengthMessage instance of Minimum length message.
	 */
	public void setMinLengthMessage(final String minLengthMessage) {
		this.minLengthMessage = minLengthMessage;
	}

	/**
	 * Get Minimum Length Message.
	 * @return instance of Minimum Length Message.
	 */
	public String getMinLengthMessage() {
		return minLengthMessage;
	}

	/**
	 * Set Label Font Size Message.
	 * @param labelFontSizeMessage instance of label font size message.
	 */
	public void setLabelFontSizeMessage(final String labelFontSizeMessage) {
		this.labelFontSizeMessage = labelFontSizeMessage;
	}

	/**
	 * Get Column Greater Than One Message.
	 * @return Instance of Message.
	 */
	public String getColumnsGreaterThanOneMessage() {
		return columnsGreaterThanOneMessage;
	}

	/**
	 * Get instance of Invalid Color.
	 * @return instance of  Message.
	 */
	public String getInvalidColorMessage() {
		return invalidColorMessage;
	}

	/**
	 * Set Keys overflow Message.
	 * @param keysOverflowMessage instance of keys overflow message.
	 */
	public void setSKeysOverflowMessage(final String keysOverflowMessage) {
		// Sets keysOverflowMessage, read by getKeysOverflowMessage.
		this.keysOverflowMessage = keysOverflowMessage;
	}

	/**
	 * Get Dialog Width Ratio Message.
	 * @return instance of Dialog Width Ratio.
	 */
	public String getDialogWidthRatioMessage() {
		return dialogWidthRatioMessage;
	}

	/**
	 * Get dialog height ratio message.
	 * @return instance of dialog height ratio.
	 */
	public String getDialogHeightRatioMessage() {
		return dialogHeightRatioMessage;
	}

	/**
	 * Get Rows Zero Message.
	 * @return instance of rows zero message.
	 */
	public String getRowsZeroMessage() {
		return rowsZeroMessage;
	}

	/**
	 * Set invalid color message.
	 * @param invalidColorMessage instance Invalid color message.
	 */
	public void setInvalidColorMessage(final String invalidColorMessage) {
		this.invalidColorMessage = invalidColorMessage;
	}

	/**
	 * Set Library Name.
	 * @param libraryName instance of library name.
	 */
	public void setLibraryName(final String libraryName) {
		// The library name is stored like the messages and returned unchanged by getLibraryName.
		this.libraryName = libraryName;
	}

	/**
	 * Get keypad height message.
	 * @return instance of keypad height message.
	 */
	public String getKeypadHeightMessage() {	return keypadHeightMessage;
	}

	/**
	 * Set Max Length Message.
	 * @param maxLengthMessage instance of Max Length message.
	 */
	public void setMaxLengthMessage(final String maxLengthMessage) {
		this.maxLengthMessage = maxLengthMessage;
	}

	/**
	 * Get Key Prompt.
	 * @return instance of Key Prompt.
	 */
	public String getKeyPrompt() {
		return keyPrompt;
	}

	/**
	 * Get Max Length Message.
	 * @return instance of Max Length Message.
	 */
	public String getMaxLengthMessage() {
		return maxLengthMessage;
	}

	/**
	 * Returns interruptedMessage, or whatever setInterruptedMessage last stored.
	 */
	public String getInterruptedMessage() {	return interruptedMessage;
	}

	/**
	 * Returns libraryName, or whatever setLibraryName last stored.
	 */
	public String getLibraryName() {
		return libraryName;
	}

	/**
	 * Set Max Value Minimum Message.
	 * @param maxValueMinMessage instance of Max Value Minimum Message.
	 */
	public void setMaxValueMinMessage(final String maxValueMinMessage) {
		this.maxValueMinMessage = maxValueMinMessage;
	}

	/**
	 * Get Spacing Message.
	 * @return Instance of spacing message.
	 */
	public String getSpacingMessage() {
		return spacingMessage;
	}

	/**
	 * Returns displayErrorMessage, or whatever setDisplayErrorMessage last stored.
	 */
	public String getDisplayErrorMessage() {
		return displayErrorMessage;
	}

	/**
	 * Get Button Space Message.
	 * @return instance of button Space message.
	 */
	public String getButtonSpaceMessage() {
		return buttonSpaceMessage;
	}

	/**
	 * Get No Character Message.
	 * @return instance of Character Message.
	 */
	public String getNoCharactersMessage() {
		return noCharactersMessage;
	}

	/**
	 * Get Row Not Zero Message.
	 * @return instance of Row Not Zero Message.
	 */
	public String getRowsNotZeroMessage() {
		return rowsNotZeroMessage;
	}

	/**
	 * Set Seed Message.
	 * @param seedMessage instance of seed message.
	 */
	public void setSeedMessage(final String seedMessage) {
		this.seedMessage = seedMessage;
	}


	/**
	 * Get Columns Minimum Message.
	 * @return instance of Columns Minimum Message.
	 */
	public String getColumnsMinMessage() {
		return columnsMinMessage;
	}

	/**
	 * Set Label Null Message.
	 * @param labelNullMessage instance of Label Null Message.
	 */
	public void setLabelNullMessage(final String labelNullMessage) {
		this.labelNullMessage = labelNullMessage;
	}

	/**
	 * Set Key Limit Message.
	 * @param keysLimitMessage instance of Key Limit Message.
	 */
	public void setKeysLimitMessage(final String keysLimitMessage) {
		this.keysLimitMessage = keysLimitMessage;
	}

	/**
	 * Set Text Font Size Message.
	 * @param textFontSizeMessage instance of Text Font Size Message.
	 */
	public void setTextFontSizeMessage(final String textFontSizeMessage) {
		this.textFontSizeMessage = textFontSizeMessage;
	}

	/**
	 * Get Key Limit Message.
	 * @return instance of Key Limit Message.
	 */
	public String getKeysLimitMessage() {
		return keysLimitMessage;
	}

	/**
	 * Get Text Font size message.
	 * @return instance of Text Font Size message.
	 */
	public String getTextFontSizeMessage() {
		return textFontSizeMessage;
	}

	/**
	 * Set Keypad Width Message.
	 * @param keypadWidthMessage instance of Keypad Width Message.
	 */
	public void setKeypadWidthMessage(final String keypadWidthMessage) {
		this.keypadWidthMessage = keypadWidthMessage;
	}

	/**
	 * Get Keypad Width Message.
	 *
	 * @return instance of Keypad Width Message.
	 */
	public String getKeypadWidthMessage() {
		return keypadWidthMessage;
	}

	/**
	 * Set Keypad Height Message.
	 *
	 * @param keypadHeightMessage instance of Keypad Height Message.
	 */
	public void setKeypadHeightMessage(final String keypadHeightMessage) {
		this.keypadHeightMessage = keypadHeightMessage;
	}

	/**
	 * Set Label Text.
	 * @param okLabel instance of Label Text.
	 */
	public void setOkLabel(final String okLabel) {
		// okLabel is button text rather than an error. It is set and read the same way as the
		// messages.
		this.okLabel = okLabel;
	}

	/**
	 * Get Max Value Message.
	 * @return instance of Max Value Message.
	 */
	public String getMaxValueMessage() {
		return maxValueMessage;
	}

	/**
	 * Set width ratio for dialog.
	 * @param dialogWidthRatio instance of dialog width ratio.
	 */
	public void setDialogWidthRatioMessage(final String dialogWidthRatio) {
		// Despite the parameter name, the argument is the message text, not a ratio value.
		this.dialogWidthRatioMessage = dialogWidthRatio;
	}

	/**
	 * Set dialog height ratio message.
	 * @param dialogHeightRatio instance of dialog height ratio.
	 */
	public void setDialogHeightRatioMessage(final String dialogHeightRatio) {
		// Despite the parameter name, the argument is the message text, not a ratio value.
		this.dialogHeightRatioMessage = dialogHeightRatio;
	}

	/**
	 * Set Column Minimum Message.
	 * @param columnsMinMessage instance of Column Minimum Message.
	 */
	public void setColumnsMinMessage(final String columnsMinMessage) {
		this.columnsMinMessage = columnsMinMessage;
	}

	/**
	 * Get Label Text.
	 * @return instance of Label Text.
	 */
	public String getOkLabel() {
		return okLabel;
	}

	/**
	 * Get Key Overflow Message.
	 * @return instance of Key Overflow Message.
	 */
	public String getKeysOverflowMessage() {
		return keysOverflowMessage;
	}

	/**
	 * Get Max Value Minimum Message.
	 * @return instance os Max Value Minimum Message.
	 */
	public String getMaxValueMinMessage() {
		return maxValueMinMessage;
	}

	/**
	 * Set Max Value Message.
	 * @param maxValueMessage instance of Max Value Message.
	 */
	public void setMaxValueMessage(final String maxValueMessage) {
		this.maxValueMessage = maxValueMessage;
	}

	/**
	 * Set Button Size Message.
	 * @param buttonSizeMessage instance of Button Size Message.
	 */
	public void setButtonSizeMessage(final String buttonSizeMessage) {
		this.buttonSizeMessage = buttonSizeMessage;
	}

	/**
	 * Set Display Error Message.
	 * @param displayErrorMessage instance of Display Error Message.
	 */
	public void setDisplayErrorMessage(final String displayErrorMessage) {
		this.displayErrorMessage = displayErrorMessage;
	}

	/**
	 * Set No Character Message.
	 * @param noCharactersMessage instance of Set No Character Message.
	 */
	public void setNoCharactersMessage(final String noCharactersMessage) {
		this.noCharactersMessage = noCharactersMessage;
	}

	/**
	 * Get Button Size Message.
	 * @return instance of Button Size Message.
	 */
	public String getButtonSizeMessage() {
		return buttonSizeMessage;
	}

	/**
	 * Set Interrupted Message.
	 * @param interruptedMessage instance of Interrupted Message.
	 */
	public void setInterruptedMessage(final String interruptedMessage) {
		this.interruptedMessage = interruptedMessage;
	}

	/**
	 * Set Column More Than One.
	 * @param columnsGreaterThanOneMessage instance of Column More Than One Message.
	 */
	public void setColumnsGreaterThanOneMessage(final String columnsGreaterThanOneMessage) {
		this.columnsGreaterThanOneMessage = columnsGreaterThanOneMessage;
	}

	/**
	 * Set Button Space Message.
	 * @param buttonSpaceMessage instance of Button Space Message.
	 */
	public void setButtonSpaceMessage(final String buttonSpaceMessage) {
		this.buttonSpaceMessage = buttonSpaceMessage;
	}

	/**
	 * Set Spacing Message.
	 * @param spacingMessage instance of Spacing Message.
	 */
	public void setSpacingMessage(final String spacingMessage) {
		this.spacingMessage = spacingMessage;
	}

	/**
	 * Set Row Not Zero Message.
	 * @param rowsNotZeroMessage instance of Row Not Zero Message.
	 */
	public void setRowsNotZeroMessage(final String rowsNotZeroMessage) {
		this.rowsNotZeroMessage = rowsNotZeroMessage;
	}

	/**
	 * Get Label Null Message.
	 * @return instance of Label Null Message.
	 */
	public String getLabelNullMessage() {
		return labelNullMessage;
	}

	/**
	 * Set Key Prompt Message.
	 * @param keyPrompt instance of Key Prompt Message.
	 */
	public void setKeyPrompt(final String keyPrompt) {
		// keyPrompt is the prompt text. It has no validation, as with the other setters.
		this.keyPrompt = keyPrompt;
	}

}
