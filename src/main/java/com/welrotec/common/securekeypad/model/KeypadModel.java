package com.welrotec.common.securekeypad.model;

import android.graphics.Bitmap;

import com.welrotec.common.securekeypad.utils.KeypadMessages;
import com.welrotec.common.securekeypad.utils.TextAlignment;

import java.util.ArrayList;
import java.util.List;

/**
 * Class contains all configurations and settings of the keypad view.
 *
 */
public final class KeypadModel
{
    public static KeypadModel instance = null;

    public static final int STATE_NONE = 0;
    public static final int STATE_SET = 1;
    
    /*static members keep the library version.*/
    public final static String LIBRARY_VERSION = "2.3.4-Android";
        
    public KeypadMessages messages;

    public Bitmap image; 
    
    
    public String secondTextLabel;
    public int labelFontSize;

    public int keyTextSize;
 
    
    public Bitmap keyBackgroundImage;
    public float keyBackgroundImageOpacity;
    public float keyDisabledBackgroundImageOpacity;
    public float keyHighlightColorOpacity;
        
    public int inputTextSize;
        
    public String textLabel;
    /**
     * setCharacterArray replaces this list rather than changing it. After that call it holds each
     * character at most once, and no more than 36 entries.
     */
    public List<Character> characterArray;
    /**
     * Starts as a non-null empty list, but setCharacterArray and wipe set it to null, so readers
     * must handle null.
     */
    public List<Character> pendingCharacters = new ArrayList<Character>();    
    public double dialogWidthToScreenRatio;
    public double dialogHeightToScreenRatio;
    public int screenBackGroundColor;
    public int topBarBackGroundColor;
    public int  buttonCharacterColorNormal;
    public int buttonCharacterColorSelected;
    public int buttonCharacterColorDisabled;
    public int buttonSpacing;
    public int  buttonGradientStart;
    public int  buttonGradientEnd;

    public int  buttonGradientSelectedStart;
    public int  buttonGradientSelectedEnd; 
    public int  buttonGradientDisabledStart; 
    public int  buttonGradientDisabledEnd; 

    public Bitmap backgroundImage;

    public int  labelTextColor;
    public TextAlignment labelTextPosition;

    public boolean  emptyKeyRandomization;
    public int   numberOfRows;
    public int   numberOfColumns;
    public int  minimumInputLength;
    public int   maximumInputLength;
    public boolean automaticEnabledOk; 
    public boolean automaticOk; 
    public boolean doublePasswordEntryMode;
    public int  textFieldBackgroundUnfocusColor;
    public int  textFieldBackgroundFocusColor;
    public int  textBorderUnfocusColor;
    public int  textBorderFocusColor;
    public boolean  visibleButtonPress;
    public boolean  isDialog; //is the virtual keypad shown in a dialog?
    public boolean  layoutRandomization; 
    public long seed;
    public float  keypadWidth;
    public float  keypadHeight;
    public int     keypadBorderSpaceColor;
    public TextAlignment logoPosition;
    
    //-----------------------------------MEMBER FUNCTIONS ---------------------------------------------------------------------------
    public KeypadModel() {
    	// initDefaults runs before messages is assigned, so it must set fields directly. A
    	// validating setter called there would reach a null messages as soon as its check failed.
    	initDefaults();
    	messages = KeypadMessages.getInstance();

    }
    
    /**
     * 
     * Class provides public function to release the singleton instance of the Model class.
     * 
     */
    public static void destroyObject()
    {
        if(instance != null)
        {
            instance = null;
        }
    }
    
    
    /**
     * 
     * Function provides public interface to obtain the underlying singleton instance on which operations are to be performed.
     * 
     * @return KeypadModel Singleton instance.
     */
    public synchronized static KeypadModel getInstance() {
        // Created lazily under the class lock. Every caller shares this one model, so a setter
        // called through it is seen by all later getInstance callers.
        if (instance == null) {
            instance = new KeypadModel();
        }
        
        return instance;
    }


    /**
     * Accepts only values that are zero or negative as a Java int. For ARGB colors this means an
     * alpha of 0x80 or higher: 0xff000000 is -16777216 and passes, while 0x7f000000 is positive
     * and throws. It never returns false, so a caller either assigns the value or sees the
     * exception.
     */
    private boolean validateColor(int color) {
    	if (color > 0)
    		throw new IllegalArgumentException( messages.getInvalidColorMessage());
    	else
    		return true;
    }
    
	/**
	 * keypadWidth, keypadHeight, keypadBorderSpaceColor, keyBackgroundImage and backgroundImage
	 * are not set here and keep the Java defaults of 0 or null. The size setters reject 0, so a
	 * width or height of 0 means the value was never set.
	 */
	private void initDefaults() {
		
		characterArray = new ArrayList<Character>();
		
		char char_array[];
		char_array = "".toCharArray();
		
		// Copies each character of the literal into the new list, in order.
		for (char key:char_array) {

			characterArray.add(key);

		}

		dialogWidthToScreenRatio = 0.6;
		dialogHeightToScreenRatio = 0.6;
		buttonSpacing = 3;
		screenBackGroundColor = 0xff000000;
		topBarBackGroundColor =	0xff00ffff;
		buttonCharacterColorNormal = 0xff000000;
		buttonCharacterColorSelected = 0xffffffff;
		buttonCharacterColorDisabled = 0xffcccccc;
		buttonGradientStart = 0xffd6d6d9;
		buttonGradientEnd = 0xffc6c7ca;

		buttonGradientSelectedStart = 0xfff88f12;
		buttonGradientSelectedEnd = 0xfff88f12; 
		buttonGradientDisabledStart = 0xff444444; 
		buttonGradientDisabledEnd = 0xff444444; 

		labelTextColor = 0xffffffff;
		labelTextPosition = TextAlignment.getCenter();

		// The default 4 rows by 4 columns gives 16 key slots.
		numberOfRows = 4;
		numberOfColumns = 4;
		minimumInputLength = 0;
		// Both length defaults lie inside the 0..16 range that the length setters enforce.
		maximumInputLength = 8;
		automaticEnabledOk = true;
		automaticOk = false;
		doublePasswordEntryMode = false;
		textBorderFocusColor = 0xff0066cc;
		textBorderUnfocusColor = 0xffa9a9a9;
		textFieldBackgroundFocusColor = 0xff0066cc;
		textFieldBackgroundUnfocusColor = 0xffa9a9a9;
		visibleButtonPress = false;
		layoutRandomization = false;
		image = null;
		secondTextLabel = "";
		labelFontSize = 20;
		keyTextSize = 20;
		inputTextSize = 20;
		textLabel = "";
		isDialog = false;
		emptyKeyRandomization = false;
		// The default seed lies inside the 0..9999 range that setSeed accepts.
		seed = 1;
		logoPosition = TextAlignment.getLeft();
		keyBackgroundImageOpacity = 1.0f;
		keyDisabledBackgroundImageOpacity = 0.2f;
		keyHighlightColorOpacity = 0.8f;


	}
	
	/**
	 * Function to get a background image. Returns null if the value is not set.
	 * @return Bitmap object that represent the image.
	 */
	public Bitmap getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * Function returns the button item disabled color. Returns 0xffcccccc if the value is not set.
	 * @return Returns a color value (int) representing the button disabled color.
	 */
	public int getButtonCharacterColorDisabled() {
		return buttonCharacterColorDisabled;
	}


	/**
	 * Function to get the button item normal color. Returns 0xff000000 if the value is not set.
	 * @return Returns a color value (int) representing the button normal color.
	 */
	public int getButtonCharacterColorNormal() {
		return buttonCharacterColorNormal;
	}

	/**
	 * Function to get the button item selected color. Returns 0xffffffff if the value is not set.
	 * @return Returns a color value (int) representing the button selected color.
	 */
	public int getButtonCharacterColorSelected() {
		return buttonCharacterColorSelected;
	}

	/**
	 * Function to get the disabled button end gradient color.Returns 0xff444444 if the value is not set.
	 * @return Returns a color value (int) representing the disabled button end gradient color.
	 */
	public int getButtonGradientDisabledEnd() {
		return buttonGradientDisabledEnd;
	}

	/**
	 * Function to get the disabled button start gradient color. Returns 0xff444444 if the value is not set.
	 * @return Returns a color value (int) representing the disabled button start gradient color.
	 */
	public int getButtonGradientDisabledStart() {
		return buttonGradientDisabledStart;
	}

	/**
	 * Function to get the button end gradient color. Returns 0xffc6c7ca if the value is not set.
	 * @return Returns a color value (int) representing the button end gradient color.
	 */
	public int getButtonGradientEnd() {
		return buttonGradientEnd;
	}

	/**
	 * Function to get the selected button end gradient color. Returns 0xfff88f12 if the value is not set.
	 * @return Returns a color value (int) representing the selected button end gradient color.
	 */
	public int getButtonGradientSelectedEnd() {
		return buttonGradientSelectedEnd;
	}
	
	/**
	 * Function to get the selected button start gradient color. Returns 0xfff88f12 if the value is not set.
	 * @return Returns a color value (int) representing the selected button start gradient color.
	 */
	public int getButtonGradientSelectedStart() {
		return buttonGradientSelectedStart;
	}



	/**
	 * Function to get the button start gradient color. Returns 0xffd6d6d9 if the value is not set.
	 * @return Returns a color value (int) representing the button start gradient color.
	 */
	public int getButtonGradientStart() {
		return buttonGradientStart;
	}

	/**
	 * Function to get button spacing. Returns 3 if the value is not set.
	 * @return Returns the button spacing value.
	 */
	public int getButtonSpacing() {
		return buttonSpacing;
	}

	
	
	

	/**
	 * Function to get the character array. Returns an empty list if not set.
	 * @return Returns List<Character> array that represent the printable keypad characters.
	 */
	public List<Character> getCharacterArray () {
		return characterArray;
	}

	
	/**
	 * Function to get the dialog height to ration. returns 0.6 if the value is not set.
	 * @return Returns double value representing the dialog height to screen ratio.
	 */
	public double getDialogHeightToScreenRatio() {
		return dialogHeightToScreenRatio;
	}

	/**
	 *  Function to get the dialog width to screen ratio. returns 0.6 if the value is not set.
	 * @return Returns double value representing the dialog width to screen ratio.
	 */
	public double getDialogWidthToScreenRatio() {
		return dialogWidthToScreenRatio;
	}

	/**
	 * Function to get an image that represents the logo. Returns null if value is not set.
	 * @return Returns a Bitmap object that represent the logo.
	 */
	public Bitmap  getImage() {
		return image;
	}
	
	/**
	 * Defaults to 20; setInputTextSize accepts only positive values.
	 */
	public int getInputTextSize() {
		return inputTextSize;
	}
	
	/**
	 * Null until setKeyBackgroundImage is called, because initDefaults does not set it.
	 */
	public Bitmap getKeyBackgroundImage() {
		return keyBackgroundImage;
	}

    /**
     * Returns the opacity value for the key background image
     * @return Float value for opacity
     */
	public float getKeyBackgroundImageOpacity() {
		return keyBackgroundImageOpacity;
	}
	
    /**
     * Getter for disabled key background image opacity
     * Returns the opacity value for the disabled key background image
     * @return Float value for opacity
     */
	public float getKeyDisabledBackgroundImageOpacity() {
		return keyDisabledBackgroundImageOpacity;
	}
	
	/**
	 * Defaults to 0.8; the setter stores any float without checking it.
	 */
	public float getKeyHighlightColorOpacity() {
		return keyHighlightColorOpacity;
	}
	
	/**
	 * Function to get the text size of the display (Numbers on the keys). Default is 20px
	 * @return Value that represents the key text size
	 */
	public int getKeyTextSize() {
		return keyTextSize;
	}
	
    /**
     * Returns 0 until setKeypadBorderSpaceColor is called, because initDefaults does not set it. 0
     * also passes validateColor.
     */
    public int getKeypadBorderSpaceColor() {
        return keypadBorderSpaceColor;
    }

    /**
     * Function to get keypad's height. Returns 0 if the value is not set.
     * @return Returns a float value representing the total keypad height.
     */
    public float getKeypadHeight() {
        return keypadHeight;
    }

    /**
     * Function to get keypad's width. Returns 0 if the value is not set.
     * @return Returns a float value representing the total keypad width.
     */
    public float getKeypadWidth() {
        return keypadWidth;
    }

	/**
	 * Defaults to 20; setLabelFontSize accepts only positive values.
	 */
	public int getLabelFontSize() {
		return labelFontSize;
	}
	
	/**
	 * Function to get the label text color. Returns 0xffffffff if the value is not set. 
	 * @return Returns a color value (int) representing the texts color.
	 */
	public int getLabelTextColor() {
		return labelTextColor;
	}

	/**
	 * Function to get the label text position. Returns CENTER if the value is not set. 
	 * @return Returns a TextAlignment value representing label's position.
	 */
	public TextAlignment getLabelTextPosition() {
		return labelTextPosition;
	}

	

	/**
	 * Function to get logo position. Returns LEFT if the value is not set. 
	 * @return Returns  a TextAlignment value representing logo's position.
	 */
	public TextAlignment getLogoPosition() {
		return logoPosition;
	}

	/**
	 * Function to get maximum input length. Returns 8 if the value is not set.
	 * @return Returns maximum input length.
	 */
	public int getMaximumInputLength() {
		return maximumInputLength;
	}

	/**
	 *  Function to get minimum input length. Returns 0 if the value is not set.
	 * @return Returns minimum input length.
	 */
	public int getMinimumInputLength() {
		return minimumInputLength;
	}

	/**
	 * Function to get number of columns. Returns 4 if the value is not set.
	 * @return Returns number of columns of character buttons. 
	 */
	public int getNumberOfColumns() {
		return numberOfColumns;
	}


	/**
	 * Function to get number of rows. Returns 4 if the value is not set.
	 * @return Returns number of rows.
	 */
	public int getNumberOfRows() {
		return numberOfRows;
	}


	/**
	 * Function to get the screen background color. Returns 0xff000000 if the value is not set.
	 * @return Returns a color value (int) representing the screens background color.
	 */
	public int getScreenBackGroundColor() {
		return screenBackGroundColor;
	}

	/**
	 * Never null after construction, because the default is assigned and the setter rejects null.
	 * A value set through the setter is stored trimmed.
	 */
	public String getSecondTextLabel() {
		return secondTextLabel;
	}
	
	/**
	 * Function to get seed. Returns 1 if the seed is not set.
	 * @return Returns a seed value.
	 */
	public long getSeed() {
		return seed;
	}

	
	/**
	 * Function to get the text border focus color. Returns 0xff0066cc if not set.
	 * @return Returns a color value (int) representing the text's border focus color.
	 */
	public int getTextBorderFocusColor() {
		return textBorderFocusColor;
    }
	
	/**
	 * Function to get the text border unfocus color. Returns 0xffa9a9a9 if not set.
	 * @return a color value (int) representing the text's border unfocus color.
	 */
	public int getTextBorderUnfocusColor() {
		return textBorderUnfocusColor;
	}

	/**
	 * Function to get the text field background focus color. Returns 0xff0066cc if not set.
	 * @return Returns a color value (int) representing the text field focus color.
	 */
	public int getTextFieldBackgroundFocusColor() {
		return textFieldBackgroundFocusColor;
	}

	/**
	 * Function to get the text field background unfocus color. Returns 0xffa9a9a9 if not set.
	 * @return Returns a color value (int) representing the text field unfocus color.
	 */
	public int getTextFieldBackgroundUnfocusColor() {
		return textFieldBackgroundUnfocusColor;
	}

	/**
	 * Function to get the label text. Returns an empty string if not set.
	 * @return Returns a String value representing the label's text.
	 */
	public String getTextLabel() {
		return textLabel;
	}
	
	/**
	 * Function to get the top bar background color. Returns 0xff00ffff if not set.
	 * @return Returns a color value (int) representing the top bar's background color.
	 */
	public int getTopBarBackGroundColor() {
		return topBarBackGroundColor;
	}
	
	
	/**
	 * Function to reobtain the Disabler Ok buttons value. Returns true if the value is not set.
	 * @return Returns boolean value representing the Disabler button OK status.
	 */
	public boolean	isAutomaticEnabledOk() {
		return automaticEnabledOk;
	}

	/**
	 * 
	 * Function to retain the Automatic ok setting.
	 * 
	 * @return Returns true if automatic ok is enabled. False if the value is not set.
	 */
	public boolean isAutomaticOk() {
		return automaticOk;
	}
	/**
	 * Function to get Mode dialog. 
	 * @return Returns true if keypad will be displayed in a dialog, false if not.
	 */
	public boolean isDialog() {
		return isDialog;
	}

	/**
	 * Function obtains the state of the Double Password Entry Mode setting.
	 * 
	 * @return TRUE if this mode is activated, FALSE if not.
	 */
	public boolean isDoublePasswordEntryMode() {
		return doublePasswordEntryMode;
	}


	/**
	 * Function to get if the empty key row will be randomized.
	 * @return true if the empty key row will be randomized, false if not.
	 */
	public boolean isEmptyKeyRandomization() {
		return emptyKeyRandomization;
	}
	
	/**
	 * Function to get if keys will be randomized. Returns false if not set.
	 * @return Returns boolean value representing if the btns are randomized or not.
	 */
	public boolean isLayoutRandomization() {
		return layoutRandomization;
	}

	

	/**
	 * Function to get if a key press will be visibly highlighted.
	 * @return true if a key press will be indicated, false if not.
	 */
	public boolean isVisibleButtonPress() {
		return visibleButtonPress;
	}
	
	/**
	 * Function to set the states of the Disabler button OK.
	 * @param automaticEnabledOk - set state to True or False.
	 */
	public void setAutomaticEnabledOk(boolean automaticEnabledOk) {
		this.automaticEnabledOk = automaticEnabledOk;
	}

	/**
	 * Function to set the Automatic ok setting.
	 * @param automaticOk
	 */
	public void setAutomaticOk(boolean automaticOk) {
		this.automaticOk = automaticOk;
	}

	
	
	/**
	 *  Function to set a background image.
	 * @param backgroundImage - Bitmap object that represent the background image.
	 */
	public void setBackgroundImage(Bitmap backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	/**
	 * Function to set the disabled button item color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonCharacterColordisabled - a color value.(int)
	 */
	public void setButtonCharacterColorDisabled(int buttonCharacterColordisabled) {
		// The assignment always runs once validateColor returns. A rejected color throws and
		// leaves the field unchanged. Every color setter below follows this pattern.
		if(validateColor(buttonCharacterColordisabled))
			this.buttonCharacterColorDisabled = buttonCharacterColordisabled;
	}

	/**
	 * Function to set the button item normal color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonCharacterColorNormal - a color value.(int)
	 */
	public void setButtonCharacterColorNormal(int buttonCharacterColorNormal) {
		
		if(validateColor(buttonCharacterColorNormal))
			this.buttonCharacterColorNormal = buttonCharacterColorNormal;
	}

	/**
	 *  Function to set the button item selected color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonCharacterColorSelected - a color value.(int)
	 */
	public void setButtonCharacterColorSelected(int buttonCharacterColorSelected) {
		if(validateColor(buttonCharacterColorSelected))
			this.buttonCharacterColorSelected = buttonCharacterColorSelected;
	}
	
	/**
	 * Function to set the disabled button end gradient color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonGradientDisabledEnd - a color value.(int)
	 */
	public void setButtonGradientDisabledEnd(int buttonGradientDisabledEnd) {
		if(validateColor(buttonGradientDisabledEnd))
			this.buttonGradientDisabledEnd = buttonGradientDisabledEnd;
	}
	
	/**
	 * Function to set the disabled button start gradient color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonGradientDisabledStart - a color value.(int)
	 */
	public void setButtonGradientDisabledStart(int buttonGradientDisabledStart) {
		if(validateColor(buttonGradientDisabledStart))
			this.buttonGradientDisabledStart = buttonGradientDisabledStart;
	}
	
	/**
	 * Function to set the button end gradient color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonGradientEnd
	 */
	public void setButtonGradientEnd(int buttonGradientEnd) {
		if(validateColor(buttonGradientEnd))
			this.buttonGradientEnd = buttonGradientEnd;
	}
	
	/**
	 * Function to set the selected button end gradient color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonGradientSelectedEnd - a color value.(int)
	 */
	public void setButtonGradientSelectedEnd(int buttonGradientSelectedEnd) {
		if(validateColor(buttonGradientSelectedEnd))
			this.buttonGradientSelectedEnd = buttonGradientSelectedEnd;
	}
	
	/**
	 * Function to set the selected button start gradient color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonGradientSelectedStart - a color value.(int)
	 */
	public void setButtonGradientSelectedStart(int buttonGradientSelectedStart) {
		if(validateColor(buttonGradientSelectedStart))
			this.buttonGradientSelectedStart = buttonGradientSelectedStart;
	}
	
	/**
	 * Function to set the button start gradient color. Throws IllegalArgumentException when input is invalid.
	 * @param buttonGradientStart
	 */
	public void setButtonGradientStart(int buttonGradientStart) {

		if(validateColor(buttonGradientStart))
			this.buttonGradientStart = buttonGradientStart;
	}

	/**
	 * Function to set the button spacing. Accepts values between 1 - 8.
	 * @param buttonSpacing - integer value that must be between 1-8
	 */
	public void setButtonSpacing(int buttonSpacing) {

		// The inclusive range is 1..8. 0 and 9 both throw, and the stored spacing stays as it was.
		if (buttonSpacing < 1
				|| buttonSpacing > 8 )
			throw new IllegalArgumentException( messages.getButtonSpaceMessage());
		else		
			this.buttonSpacing = buttonSpacing;
	}
	
	
	/**
	 * Function to set the character array to be used as possible characters on each key. No more than 36 characters are allowed per keypad
	 * @param characterArray - List<Character> array containing the possible characters.
	 */
	public void setCharacterArray (List<Character> characterArray) {
		
		// Null and an empty list are both rejected before any copying, so the current characters
		// stay in place.
		if (characterArray == null ||  characterArray.isEmpty() ) {
			throw new IllegalArgumentException(messages.getKeyPrompt());
		} else {
			// The limit is checked on the list as given, before duplicates are removed. Forty
			// entries that reduce to ten distinct characters are still rejected.
			if (characterArray.size() > 36) {
				throw new IllegalArgumentException(messages.getKeysLimitMessage());
			} else {
				// Stores a fresh copy, so later changes to the caller's list do not reach the
				// model. Duplicates are dropped and the first occurrence keeps its place:
				// ['1','2','1','3'] becomes ['1','2','3'].
				this.characterArray = new ArrayList<Character>();
				for (Character key : characterArray) {
					if(!this.characterArray.contains(key)) {
						this.characterArray.add(key);
					}
				}
				
				// Accepting a new character set discards any pending characters. The field ends as
				// null, not as an empty list.
				if (pendingCharacters != null) {
					pendingCharacters = null;
				}
			}
		}

	}

	/**
	 *  Function to set the dialog height to screen ratio value. Throws IllegalArgumentException when input is invalid.
	 * @param dialogHeightToScreenRatio - value that must be greater than 0.
	 */
	public void setDialogHeightToScreenRatio(double dialogHeightToScreenRatio) {
		// Only the lower bound is checked. A ratio above 1, such as 1.5, is accepted.
		if (dialogHeightToScreenRatio <= 0)
			throw new IllegalArgumentException(messages.getDialogHeightRatioMessage());
		else
			this.dialogHeightToScreenRatio = dialogHeightToScreenRatio;
	}
	
	/**
	 * Function to set dialog width to screen ratio value. Throws IllegalArgumentException when input is invalid.
	 * @param dialogWidthToScreenRatio - value that must be greater than 0.
	 */
	public void setDialogWidthToScreenRatio(double dialogWidthToScreenRatio) {
		// Only the lower bound is checked, as for the height ratio.
		if (dialogWidthToScreenRatio <= 0)
			throw new IllegalArgumentException(messages.getDialogWidthRatioMessage());
		else
			this.dialogWidthToScreenRatio = dialogWidthToScreenRatio;
	}

	/**
	 * Function to set the Double Password Entry Mode.
	 * 
	 * @param enabled TRUE for enabling this mode.
	 */
	public void setDoublePasswordEntryMode(boolean enabled) {
		doublePasswordEntryMode = enabled;
	}

	/**
	 * Function to set if all the empty keys should be randomized. False by default.
	 * @param enable -  true if the empty keys should be randomized, false if not.
	 */
	public void setEmptyKeyRandomization(boolean enable) {
		emptyKeyRandomization = enable;

	}

	/**
	 * Function to set image that represent the logo. 
	 * @param image - Bitmap object that represent the logo
	 */
	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public void setInputTextSize(int inputTextSize) {
		
		// Zero and negative sizes throw, and the previous size is kept.
		if (inputTextSize <= 0)
			throw new IllegalArgumentException(messages.getTextFontSizeMessage());
		else {
			this.inputTextSize = inputTextSize;
		}
	}
	
	/**
	 * Function to set flag for dialog mode.
	 * @param flag - true if virtual keypad will be shown in dialog, false if not.
	 */
	public void setIsDialog(boolean flag) {
		this.isDialog = flag;
	}

	/**
	 * Function to set the key background image.
	 * @param keyBackgroundImage - Image to draw on the keys.
	 */
	public void setKeyBackgroundImage(Bitmap keyBackgroundImage) {
		this.keyBackgroundImage = keyBackgroundImage;
	}
	
    /**
     * Function to set the key background image opacity. 
     * @param imageOpacity - Float value that represents the opacity of the background image.
     */
	public void setKeyBackgroundImageOpacity(float imageOpacity) {
		// No range check: negative values and values above 1.0 are stored as given.
		keyBackgroundImageOpacity = imageOpacity;
	}
	
    /**
     * Function to set the disabled key background image opacity 
     * @param imageOpacity - Float value that represents the opacity of the background image.
     */
    public void setKeyDisabledBackgroundImageOpacity(float imageOpacity) {
		// No range check, as for the normal key image opacity.
		keyDisabledBackgroundImageOpacity = imageOpacity;
	}
	
	public void setKeyHighlightColorOpacity(float keyPressHighlightOpacity) {
		keyHighlightColorOpacity = keyPressHighlightOpacity;
	}
	
	
	/**
	 * Function to set the text size of the display (Numbers on the keys). Default is 20px
	 * @param keyTextSize - Value that represents the key text size
	 */
	public void setKeyTextSize(int keyTextSize) {
		
		// Zero and negative sizes throw, and the previous size is kept.
		if (keyTextSize <= 0)
			throw new IllegalArgumentException(messages.getTextFontSizeMessage());
		else {
			this.keyTextSize = keyTextSize;
		}
	}
	
    public void setKeypadBorderSpaceColor(int color) {
        // The default of 0 for this field also passes validateColor, so it counts as a valid
        // color.
        if (validateColor(color)) {
            keypadBorderSpaceColor = color;
        }
    }

    /**
     * Function to set the total keypad height.
     * @param height - float value greater that 0 that represents the keypad height.
     */
    public void setKeypadHeight(float height) {

        // Zero and negative heights throw. This is why 0 can only mean "not set".
        if (height <= 0)
            throw new IllegalArgumentException(messages.getKeypadHeightMessage());
        else {
            this.keypadHeight = height;
        }
    }

    /**
     * Function to set the total keypad width.
     * @param width - float value greater that 0 that represents the keypad width.
     */
    public void setKeypadWidth(float width) {

        // Zero and negative widths throw. This is why 0 can only mean "not set".
        if (width <= 0)
            throw new IllegalArgumentException(messages.getKeypadWidthMessage());
        else {
            this.keypadWidth = width;
        }
    }

	/**
	 * Function to set the text size of the label. Default is 20px
	 * @param labelFontSize value that represents the label text size
	 */
	public void setLabelFontSize(int labelFontSize) {
		
		// Zero and negative sizes throw, and the previous size is kept.
		if (labelFontSize <= 0)
			throw new IllegalArgumentException(messages.getLabelFontSizeMessage());
		else {
			this.labelFontSize = labelFontSize;
		}
	}
	
	/**
	 * Function to set the labels text color. Throws IllegalArgumentException when input is invalid.
	 * @param labelTextColor - a color value.(int)
	 */
	public void setLabelTextColor(int labelTextColor) {
		if(validateColor(labelTextColor))
			this.labelTextColor  = labelTextColor;
	}
	
	/**
	 * Function to set the labels text position. By default CENTER 
	 * @param labelPosition - TextAlignment like LEFT,CENTER, etc
	 */
	public void setLabelTextPosition(TextAlignment labelPosition) {
	
		// No null check: a null alignment is stored as given.
		labelTextPosition = labelPosition;
		
	}
	
	/**
	 * Function to set a flag to indicate that the keys layout is randomized.
	 * @param layoutRandomization flag to set (true)
	 */
	public void setLayoutRandomization(boolean layoutRandomization) {
		this.layoutRandomization = layoutRandomization;
	}
	
	/**
	 * Function to set logo's position.
	 * @param logoPosition
	 */
	public void setLogoPosition(TextAlignment logoPosition) {
		// No null check: a null alignment is stored as given.
		this.logoPosition = logoPosition;
	}
	
	/**
	 *  Function to set maximum input length. Accepts values between 0 - 16.
	 * @param maximumInputLength - integer value between 0 and 16
	 */
	public void setMaximumInputLength(int maximumInputLength) {
		// The inclusive range is 0..16, checked on its own. Nothing here compares this value with
		// minimumInputLength.
		if (maximumInputLength < 0 || maximumInputLength > 16)
			throw new IllegalArgumentException(messages.getMinLengthMessage());
		else
			this.maximumInputLength = maximumInputLength;
	}

	/**
	 * Function to set minimum input length.
	 * @param minimumInputLength - integer value that must be between 0-16
	 */
	public void setMinimumInputLength(int minimumInputLength) {
		// The inclusive range is 0..16, checked on its own. Nothing here compares this value with
		// maximumInputLength.
		if (minimumInputLength < 0 || minimumInputLength > 16)
			throw new IllegalArgumentException(messages.getMinLengthMessage());
		else 
			this.minimumInputLength = minimumInputLength;
	}

	/**
	 * Function to set number of columns. (must be greater than 1)
	 * @param numberOfColumns - interger value greater than 1.
	 */
	public void setNumberOfColumns(int numberOfColumns) {

		// At least two columns are required, so 1 throws as well as 0.
		if (numberOfColumns <= 1)
			throw new IllegalArgumentException(messages.getColumnsGreaterThanOneMessage());
		else
			this.numberOfColumns = numberOfColumns;

	}


	/**
	 * Function to set number of rows. (must be greater than 0)
	 * @param numberOfRows - integer value greater than 0
	 */
	public void setNumberOfRows(int numberOfRows) {

		// At least one row is required.
		if (numberOfRows <= 0)
			throw new IllegalArgumentException(messages.getRowsNotZeroMessage());
		else
			this.numberOfRows = numberOfRows;
	}


	/**
	 * Function to set the screen background color. Throws IllegalArgumentException when input is invalid.
	 * @param screenBackGroundColor - a color value.(int)
	 */
	public void  setScreenBackGroundColor(int screenBackGroundColor) {
		if (validateColor(screenBackGroundColor))
			this.screenBackGroundColor = screenBackGroundColor;
	}
	
	public void setSecondTextLabel(String secondTextLabel) {
		// Null throws. Other values are stored trimmed, so "  Enter PIN  " becomes "Enter PIN".
		if (secondTextLabel == null) {
			throw new IllegalArgumentException(messages.getLabelNullMessage());
		} else {
			this.secondTextLabel = secondTextLabel.trim();
		}
	}
	
	/**
	 * Function to set the seed. Accepts values between 0 - 9999.
	 * @param seed - value between 0 and 9999
	 */
	public void setSeed(long seed) {
		// The range is inclusive at both ends: 0 and 9999 are accepted, -1 and 10000 throw.
		if (seed < 0L || seed > 9999L){
			throw new IllegalArgumentException(messages.getSeedMessage());
		} else {
			this.seed = seed;
		}
	}

	/**
	 * Function to set the text border focus color. Throws IllegalArgumentException when input is invalid.
	 * @param textBorderFocusColor - a color value.(int)
	 */
	public void setTextBorderFocusColor(int textBorderFocusColor) {
		if(validateColor(textBorderFocusColor))
			this.textBorderFocusColor  = textBorderFocusColor;
	}
	
	/**
	 * Function to set the text border unfocus color. 
	 * Throws IllegalArgumentException when input is invalid.
	 * @param textBorderUnfocusColor - a color value.(int)
	 */
	public void setTextBorderUnfocusColor(int textBorderUnfocusColor) {
		if(validateColor(textBorderUnfocusColor))
			this.textBorderUnfocusColor  = textBorderUnfocusColor;
	}
	
	/**
	 * Function to set the text field background focus color. 
	 * Throws IllegalArgumentException when input is invalid.
	 * @param textFieldBackgroundFocusColor - a color value.(int)
	 */
	public void setTextFieldBackgroundFocusColor(int textFieldBackgroundFocusColor) {
		if(validateColor(textFieldBackgroundFocusColor))
			this.textFieldBackgroundFocusColor  = textFieldBackgroundFocusColor;
	}
	
	/**
	 * Function to set the text field background unfocus color. Throws IllegalArgumentException when input is invalid.
	 * @param textFieldBackgroundUnfocusColor- a color value.(int)
	 */
	public void setTextFieldBackgroundUnfocusColor(int textFieldBackgroundUnfocusColor) {
		if(validateColor(textFieldBackgroundUnfocusColor))
			this.textFieldBackgroundUnfocusColor  = textFieldBackgroundUnfocusColor;
	}
	
	/**
	 *  Function to set the label text.
	 * @param textLabel - Text label
	 */
	public void setTextLabel(String textLabel) {

		// Null throws. Other values are stored trimmed, so surrounding spaces never reach the
		// label.
		if (textLabel == null) {
			throw new IllegalArgumentException(messages.getLabelNullMessage());
		} else {
			this.textLabel = textLabel.trim();
		}
	}

	
	/**
	 * Function to set the top bar background color. Throws IllegalArgumentException when input is invalid.
	 * @param topBarBackGroundColor - a color value.(int)
	 */
	public void setTopBarBackGroundColor(int topBarBackGroundColor) {
		if(validateColor(topBarBackGroundColor))
			this.topBarBackGroundColor = topBarBackGroundColor;
	}

	
	/**
	 * Function to set flag to indicate if a visible button highlight should be allowed.
	 * @param flag - true if the buttons will be highlighted
	 */
	public void setVisibleButtonPress(boolean flag) {
		this.visibleButtonPress = flag;
	}
	
	/** Function is used to wipe data. 
	 * Overwrites the character lists (if they exist) with blank characters,
	 * clears them and sets them to null.
	 */
    public void wipe() {
        int i;

        // Afterwards both characterArray and pendingCharacters are null. getCharacterArray returns
        // null until setCharacterArray is called again.
        if((characterArray != null) && (characterArray.size() > 0)) {
            ArrayList<Character> blankArray = new ArrayList<Character>();
            // Builds one '\0' entry per current entry. add(i, ...) with i equal to the current
            // size appends.
            for(i = 0; i < characterArray.size(); i++) {
                Character blank = '\0';
                blankArray.add(i, blank);
            }
            characterArray = (List<Character>) blankArray;  //should free/gc() original array
            // blankArray and characterArray now refer to the same list, so these calls and the
            // clear below all act on that one list.
            blankArray.clear();
            blankArray.trimToSize();

            characterArray.clear();
            if(characterArray instanceof ArrayList<?>) {
                ((ArrayList<?>) characterArray).trimToSize();
            }

        }

        // Same steps as above, applied to the pending list.
        if( pendingCharacters != null && pendingCharacters.size()> 0 ) {
            ArrayList<Character> blankArray = new ArrayList<Character>();
            for(i = 0; i < pendingCharacters.size(); i++) {
                Character blank = '\0';
                blankArray.add(i, blank);
            }
            pendingCharacters = (List<Character>) blankArray;  //should free/gc() original array
            blankArray.clear();
            blankArray.trimToSize();

            pendingCharacters.clear();
            if(pendingCharacters instanceof ArrayList<?>) {
                ((ArrayList<?>) pendingCharacters).trimToSize();
            }
        }

        // Runs whether the lists were filled, empty or already null, so both fields always end as
        // null.
        characterArray = null;
        pendingCharacters = null;
    }

    /**
     * 
     * Class provides public function to get the current library version.
     * 
     * @return version number.
     */
    public static String getLibraryVersion()
    {
        return LIBRARY_VERSION;
    }

   
}
