package com.welrotec.common.securekeypad.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.callback.KeyEventListener;
import com.welrotec.common.securekeypad.callback.KeyFieldContract;
import com.welrotec.common.securekeypad.geometry.KeypadBounds;
import com.welrotec.common.securekeypad.listener2.KeypadRandomizer;
import com.welrotec.common.securekeypad.utils.KeypadMessages;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SecureKeypadView extends View implements KeyFieldContract {
    public static final String TAG = SecureKeypadView.class.getSimpleName();
    /**
     * Upper bound on button spacing, in dp, checked by validateLayout.
     */
    public static final int MAX_BUTTON_SPACING = 10;
    public static final int ACTION_PRESS = 0;
    /**
     * Margin in dp between a key's edge and its background image.
     */
    public static final int INSET_DP = 5;
    public static final int ACTION_RELEASE = 1;
    public static final int ACTION_CANCEL = 2;
    public final KeypadModel model;
    public final ICommunicationProtocol protocol;
    public final KeypadMessages strings;
    /**
     * Lower bound in pixels for fitTextSize.
     */
    public static final int MIN_TEXT_SIZE = 6;
    // ok button cell rectangle
    public Rect okRect;
    // selected button cell rectangle
    public Rect pressedRect;
    public boolean emptyKeysEnabled;
    // cell rectangles with no characters - buttons with no characters
    public List<Rect> emptyKeyRects;
    // character array indexes which have no characters
    public List<Integer> emptyKeyIndices;
    // number of empty keys needed to fill the grid
    public int emptyKeyCount;
    // drawing colors
    public Paint backgroundPaint;
    public Paint buttonPaint;
    public Paint gridPaint;
    public Paint digitPaint;
    public Paint okTextPaint;
    public Paint bitmapPaint;
    public Paint highlightPaint;
    public Paint selectedDigitPaint;
    // character text metrics
    public FontMetrics digitMetrics;
    // ok character text metrics
    public FontMetrics labelMetrics;
    // key height and key width
    public int cellHeight;
    public int cellWidth;
    public Rect fullRect; // the full view rect
    public Rect backspaceRect; // the backspace cell rect
    public Rect cellRect; // the cell rect currently being processed
    public KeypadBounds keyCell; // the cell currently being processed
    public List<KeypadBounds> keyCells; // list of all the cells
    public String errorMessage; // the error to display if there is one
    public boolean drawEnabled; // a flag indicating if drawing is permitted
    public KeyEventListener keyEventListener;
    // flags indicating if a button was pressed and pressed ok
    public boolean buttonPressed; // a flag indicating if a button was pressed
    public boolean okPressed; // a flag indicating if the ok button was pressed
    // view dimensions
    public int viewHeight; // the height of the view
    public int viewWidth; // the width of the view
    // row and column count
    public int rowCount;
    public int columnCount;
    public Context context;
    // the device display density
    public float density;
    // map which maps the virtual buttons to the actual characters
    public Map<Integer, Integer> cellToCharIndex; // maps cell id to character id
    // button press bitmaps
    public Bitmap normalIcon; // bitmap to draw in button areas
    public Bitmap currentIcon; // bitmap currently drawn in buttons
    public Bitmap disabledIcon;
    // a flag indicating if the layout is valid
    public boolean layoutValid;
    //rect reused to blit the background image in the keys
    public Rect bitmapRect;
    /**
     * Display position to index in the model's character array.
     */
    public Map<Integer, Integer> shuffledIndexMap;
    public boolean autoEnableOk;
    public int currentLength;
    public int currentField; // field we are operating on
    public int minLength;
    public int maxLength;
    public boolean okButtonVisible;
    public int selectedIndex; // the display index of the pressed character
    public long seedValue;
    public Bitmap backgroundImage;
    // the key background image scaled to the key size
    public Bitmap scaledBackground;
    // opacities of the key background image and the highlight
    public float keyBackgroundOpacity;
    public float disabledOpacity;
    public float highlightOpacity;
    /**
     * Public constructor
     *
     * @param keyEventListener the {@link KeyEventListener} notified of the entered keys
     */
    public SecureKeypadView(final Context context, final KeyEventListener keyEventListener, final ICommunicationProtocol protocol) {
        super(context);
        this.context = context;
        model = KeypadModel.getInstance();
        strings = KeypadMessages.getInstance();
        this.keyEventListener = keyEventListener;
        this.protocol = protocol;
        keyCells = new ArrayList<KeypadBounds>();
        digitMetrics = new FontMetrics();
        labelMetrics = new FontMetrics();
        shuffledIndexMap = new HashMap<Integer, Integer>();
        // A null character list is replaced by an empty one so every later size() call can run.
        if (model.getCharacterArray() == null) {
            model.setCharacterArray(new ArrayList<Character>());
        }
        // Identity mapping: display position i shows character i until shuffleKeys replaces it.
        for (int i = 0; i < model.getCharacterArray().size(); i++) {
            shuffledIndexMap.put(i, i);
        }
        cellToCharIndex = new HashMap<Integer, Integer>();
        minLength = model.getMinimumInputLength();
        maxLength = model.getMaximumInputLength();
        // OK is hidden only when automatic OK is on and minimum equals maximum length; entry then
        // completes when the last character is typed.
        okButtonVisible = !(model.isAutomaticOk() && (minLength == maxLength));
        autoEnableOk = model.isAutomaticEnabledOk();
        // Empty keys are only used together with layout randomization.
        if (model.isLayoutRandomization()) {
            emptyKeysEnabled = model.isEmptyKeyRandomization();
        } else {
            emptyKeysEnabled = false;
        }
        emptyKeyRects = new ArrayList<Rect>();
        emptyKeyIndices = new ArrayList<Integer>();
        emptyKeyCount = 0;
        // initialize the empty key rect list and map
        if (emptyKeysEnabled) {
            emptyKeyIndices.clear();
            // The grid is computed from the model's rows and columns only to learn how many cells
            // would be left over; the view size is not known yet.
            computeGrid(model.getNumberOfRows(), model.getNumberOfColumns());
            // add empty keys
            for (int i = 0; i < emptyKeyCount; i++) {
                // Each leftover cell gets a Character.MIN_VALUE sentinel appended to the character
                // list, so padding is shuffled with the real characters; drawKeys greys out any
                // key holding this value.
                final int emptyKeyIndex = model.getCharacterArray().size();
                model.getCharacterArray().add(Character.MIN_VALUE);
                emptyKeyIndices.add(emptyKeyIndex);
                shuffledIndexMap.put(emptyKeyIndex, emptyKeyIndex);
            }
        }
        // Must run after the padding so sentinel indices are part of the permutation.
        shuffleKeys();
        backgroundImage = model.getKeyBackgroundImage();
        keyBackgroundOpacity = model.getKeyBackgroundImageOpacity();
        disabledOpacity = model.getKeyDisabledBackgroundImageOpacity();
        highlightOpacity = model.getKeyHighlightColorOpacity();
    }
    /**
     * Checks run in order and the first failure sets errorMessage; the result is true only when
     * all pass. Limits: at most 36 characters, at least 2 columns and 1 row, spacing up to
     * MAX_BUTTON_SPACING, maximum length 1 to 16, minimum not above maximum.
     */
    private boolean validateLayout() {
        boolean isValid = false;
        errorMessage = strings.getDisplayErrorMessage();
        if (model.getCharacterArray() == null) {
            errorMessage = strings.getNoCharactersMessage();
        } else if (!emptyKeysEnabled && model.getCharacterArray().size() > 36) {
            errorMessage = strings.getKeysLimitMessage();
        } else if (emptyKeysEnabled && emptyKeyCount > 0
                && model.getCharacterArray().size() - emptyKeyCount > 36) {
            // Sentinel padding is subtracted so only real characters count toward the 36 limit.
            errorMessage = strings.getKeysLimitMessage();
        } else if (model.getNumberOfColumns() == 0) {
            errorMessage = strings.getColumnsZeroMessage();
        } else if (model.getNumberOfRows() == 0) {
            errorMessage = strings.getRowsZeroMessage();
        } else if (model.getNumberOfColumns() <= 1) {
            errorMessage = strings.getColumnsMinMessage();
        } else if (model.getButtonSpacing() > MAX_BUTTON_SPACING) {
            errorMessage = strings.getSpacingMessage();
        } else if (model.getMaximumInputLength() < 1) {
            errorMessage = strings.getMaxValueMinMessage();
        } else if (model.getMaximumInputLength() > 16) {
            errorMessage = strings.getMaxLengthMessage();
        } else {
            // Determine the total number of available cells on the keypad
            final int totalRowsXColumns = model.getNumberOfRows() * model.getNumberOfColumns();
            // Determine the total number of characters in the character array
            final int totalCharacters = model.getCharacterArray().size();
            // Characters plus the reserved cells must fit rows x columns; a 4 x 3 grid holds at
            // most 10 characters with OK, 11 without.
            if (okButtonVisible) {
                // We decrement the total count by two, intending to leave two cells for the
                //   "Ok" and "Backspace" buttons
                final int totalMinusTwo = totalRowsXColumns - 2;
                if (totalCharacters > totalMinusTwo) {
                    errorMessage = strings.getKeysOverflowMessage();
                } else if (model.getMinimumInputLength() > model.getMaximumInputLength()) {
                    errorMessage = strings.getMaxValueMessage();
                } else {
                    isValid = true;
                }
            } else {
                // We decrement the total count by one, intending to leave one cell for the
                //   "Backspace" button
                final int totalMinusOne = totalRowsXColumns - 1;
                if (totalCharacters > totalMinusOne) {
                    errorMessage = strings.getKeysOverflowMessage();
                } else if (model.getMinimumInputLength() > model.getMaximumInputLength()) {
                    errorMessage = strings.getMaxValueMessage();
                } else {
                    isValid = true;
                }
            }
        }
        // see if the cells are large enough, otherwise try to fit a smaller grid
        if (isValid && model.getNumberOfColumns() != 0 && model.getNumberOfRows() != 0) {
            // Cells under 30 dp in either direction fall back to tryFitGrid; a failed fit makes
            // the layout invalid with the button size message.
            final int columnWidth = viewWidth / model.getNumberOfColumns();
            final int rowHeight = viewHeight / model.getNumberOfRows();
            // Divisors swapped: also checks the cell size the grid would get if the view's width
            // and height were exchanged.
            final int viewOrientationRowHeight = viewHeight / model.getNumberOfColumns();
            final int viewOrientationColumnWidth = viewWidth / model.getNumberOfRows();
            // 30 dp in pixels; at density 2.0 that is 60 px.
            final float minDimension = 30 * density;
            // Check only if the row/column dimensions are less than minDimension
            if (rowHeight < minDimension) {
                isValid = tryFitGrid();
            } else if (columnWidth < minDimension) {
                isValid = tryFitGrid();
            } else if (viewOrientationRowHeight < minDimension) {
                isValid = tryFitGrid();
            } else if (viewOrientationColumnWidth < minDimension) {
                isValid = tryFitGrid();
            }
            if (!isValid) {
                errorMessage = strings.getButtonSizeMessage();
            }
        }
        return isValid;
    }
    private void updateDensity() {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
    }
    /**
     * Measure whether can we fit the buttons in the screen even if they are less than the minimum Dimension (30 dp) permitted
     *
     * @return true if fits, false otherwise
     */
    private boolean tryFitGrid() {
        // The context must be an Activity; the cast throws ClassCastException otherwise.
        final Activity activity = (Activity) context;
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();
        final int screenHeight = display.getHeight();
        // How many 30 dp cells fit along the shorter side of the whole display, not the view.
        // Example: 720 x 1280 px at density 2.0 gives min(12, 21) = 12; maxRows and
        // optimalColumnCount are the same value.
        final int maxRows = Math.min((int) (screenWidth / (density * 30)), (int) ((screenHeight) / (density * 30)));
        int totalKeys = model.getCharacterArray().size();
        int optimalColumnCount = Math.min((int) ((screenHeight) / (density * 30)), (int) (screenWidth / (density * 30)));
        if (okButtonVisible) {
            totalKeys += 2;
        } else {
            totalKeys++;
        }
        int optimalRowCount;
        // Rows are the ceiling of keys over columns: 14 keys over 12 columns gives 2 rows.
        if ((totalKeys % optimalColumnCount) == 0) {
            optimalRowCount = totalKeys / optimalColumnCount;
        } else {
            optimalRowCount = (totalKeys / optimalColumnCount) + 1;
        }
        if (optimalRowCount <= maxRows) {
            computeGrid(optimalColumnCount, optimalRowCount);
            return true;
        }
        return false;
    }
    /**
     * currentField and currentLength are supplied from outside; the view never counts typed
     * characters itself. The redraw refreshes the OK and backspace enabled states.
     */
    public void setCurrentlySelectedBoxAndLength(final int currentField, final int currentLength) {
        this.currentField = currentField;
        this.currentLength = currentLength;
        invalidate();
    }
    /**
     * Afterwards the view holds no paints or rects, so setup must run again before it can draw.
     */
    public void recycleResources() {
        fullRect = null;
        buttonPaint = null;
        backgroundPaint = null;
        digitMetrics = null;
        labelMetrics = null;
        gridPaint = null;
        bitmapRect = null;
        cellRect = null;
        keyCell = null;
        backspaceRect = null;
        okRect = null;
        okTextPaint = null;
        digitPaint = null;
        highlightPaint = null;
        pressedRect = null;
        selectedDigitPaint = null;
        bitmapPaint = null;
        emptyKeyRects = null;
        emptyKeyIndices = null;
        if (keyCells != null) {
            keyCells.clear();
            if (keyCells instanceof ArrayList<?>) {
                ((ArrayList<?>) keyCells).trimToSize();
            }
            keyCells = null;
        }
        if (cellToCharIndex != null && cellToCharIndex.size() > 0) {
            cellToCharIndex.clear();
        }
        if (shuffledIndexMap != null && shuffledIndexMap.size() > 0) {
            shuffledIndexMap.clear();
        }
        // currentIcon may refer to the same bitmap as normalIcon or disabledIcon, so each recycle
        // is guarded by isRecycled to avoid recycling it twice.
        if (normalIcon != null && !normalIcon.isRecycled()) {
            normalIcon.recycle();
            normalIcon = null;
        }
        if (disabledIcon != null && !disabledIcon.isRecycled()) {
            disabledIcon.recycle();
            disabledIcon = null;
        }
        if (currentIcon != null && !currentIcon.isRecycled()) {
            currentIcon.recycle();
            currentIcon = null;
        }
        // backgroundImage is the model's shared key background image, so it is dropped, not
        // recycled.
        backgroundImage = null;
        if (scaledBackground != null && !scaledBackground.isRecycled()) {
            scaledBackground.recycle();
            scaledBackground = null;
        }
        if (emptyKeyRects != null) {
            emptyKeyRects.clear();
            emptyKeyRects = null;
        }
        if (emptyKeyIndices != null) {
            emptyKeyIndices.clear();
            emptyKeyIndices = null;
        }
    }
    /**
     * Initialize and setup the keyboard
     *
     * @param viewWidth  the available width for rendering
     * @param viewHeight the available height for rendering
     * @return true if setup is a success
     */
    public boolean setup(final int viewWidth, final int viewHeight) {
        // Must run with the measured size before show(); it resets press state, validates the
        // layout and builds all paints and icons.
        buttonPressed = false;
        okPressed = false;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        updateDensity();
        if (keyCells == null) {
            keyCells = new ArrayList<KeypadBounds>();
            digitMetrics = new FontMetrics();
            labelMetrics = new FontMetrics();
            emptyKeyRects = new ArrayList<Rect>();
            emptyKeyIndices = new ArrayList<Integer>();
            for (int i = 0; i < model.getCharacterArray().size(); i++) {
                shuffledIndexMap.put(i, i);
                if (model.getCharacterArray().get(i) == Character.MIN_VALUE) {
                    emptyKeyIndices.add(i);
                }
            }
            shuffleKeys();
        }
        layoutValid = validateLayout();
        // verify we can draw
        if (!layoutValid) {
            // On failure the error goes to the protocol and the hosting Activity is finished;
            // drawing stays off.
            drawEnabled = false;
            protocol.onError(errorMessage);
            if (context != null) {
                final Activity activity = (Activity) context;
                activity.finish();
            }
            return false;
        }
        // define grid
        computeGrid(model.getNumberOfRows(), model.getNumberOfColumns());
        // set cell height/width
        cellWidth = viewWidth / columnCount;
        // Integer division: up to columnCount - 1 pixels on the right and rowCount - 1 at the
        // bottom belong to no cell.
        cellHeight = viewHeight / rowCount;
        // define the full rect
        fullRect = new Rect(0, 0, viewWidth, viewHeight);
        // background paint
        buttonPaint = new Paint();
        buttonPaint.setTextAlign(Paint.Align.LEFT);
        buttonPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        buttonPaint.setColor(Color.BLACK);
        backgroundPaint = new Paint();
        backgroundPaint.setTextAlign(Paint.Align.LEFT);
        backgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        buttonPaint.setColor(Color.BLACK);
        // setup grid painting properties & lines to draw
        gridPaint = new Paint();
        gridPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Spacing is in dp, scaled to pixels for the line width.
        gridPaint.setStrokeWidth(model.getButtonSpacing() * density);
        gridPaint.setColor(model.getKeypadBorderSpaceColor());
        // setup character text properties
        digitPaint = new Paint();
        digitPaint.setTextAlign(Paint.Align.CENTER);
        // Metrics are read before the text size is set; drawKeys reads them again before drawing,
        // so positions use the final size.
        digitPaint.getFontMetrics(digitMetrics);
        digitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        digitPaint.setColor(model.getButtonCharacterColorNormal());
        float digitSize = model.getKeyTextSize() * density;
        // "0" is the sample glyph; every character shares this size.
        digitSize = fitTextSize(cellHeight, cellWidth, digitSize, "0");
        digitPaint.setTextSize(digitSize);
        bitmapPaint= new Paint();
        // setup ok/button character text properties
        okTextPaint = new Paint();
        okTextPaint.setTextAlign(Paint.Align.CENTER);
        okTextPaint.getFontMetrics(labelMetrics);
        okTextPaint.setAntiAlias(true);
        okTextPaint.setStyle(Paint.Style.FILL);
        okTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        okTextPaint.setColor(model.getButtonCharacterColorNormal());
        float okSize = model.getKeyTextSize() * density;
        // fit the "OK" text in on the screen
        okSize = fitTextSize(cellHeight, cellWidth, okSize, strings.getOkLabel());
        okTextPaint.setTextSize(okSize);
        // setup the highlight color and paint
        highlightPaint = new Paint();
        // setup highlight character text properties
        selectedDigitPaint = new Paint();
        selectedDigitPaint.setTextAlign(Paint.Align.CENTER);
        selectedDigitPaint.getFontMetrics(digitMetrics);
        selectedDigitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        selectedDigitPaint.setColor(model.getButtonCharacterColorSelected());
        selectedDigitPaint.setTextSize(digitSize);
        // get the color and create the pattern icons
        final int normalColor = model.getButtonCharacterColorNormal();
        normalIcon = createPatternBitmap(normalColor);
        final int disabledColor = model.getButtonCharacterColorDisabled();
        // Color 0 is fully transparent, the same as the pattern's background pixels, so
        // replaceColor could not tell them apart; a fresh pattern is drawn in the disabled color
        // instead.
        if (normalColor == 0) {
            disabledIcon = createPatternBitmap(disabledColor);
        } else {
            // Otherwise the disabled icon is the normal icon with every normal-colored pixel
            // swapped.
            disabledIcon = replaceColor(normalIcon, normalColor, disabledColor);
        }
        return true;
    }
    @Override
    public void show() {
        // Drawing is switched on only after a successful setup.
        if (!layoutValid) {
            return;
        }
        drawEnabled = true;
    }
    @Override
    public void hide() {
        drawEnabled = false;
    }
    /**
     * Fisher–Yates shuffle of display positions; shuffledIndexMap then maps each display position
     * to the character index shown there. The sentinel empty keys appended by the constructor take
     * part. Without layout randomization the identity map from the constructor stays.
     */
    private void shuffleKeys() {
        if (model.isLayoutRandomization()) {
            KeypadRandomizer.setRandomized(true);
            KeypadRandomizer.refresh();
            // The seed adds a fresh SecureRandom value to the model seed, so a fixed model seed
            // alone does not fix the order.
            seedValue = new SecureRandom().nextLong() + model.getSeed();
            final SecureRandom random = new SecureRandom();
            random.setSeed(seedValue);
            final List<Integer> intList = new ArrayList<Integer>();
            for (int i = 0; i < model.getCharacterArray().size(); i++) {
                intList.add(i, i);
            }
            // shuffle the integer list
            for (int i = intList.size() - 1; i > 0; i--) {
                final int j = random.nextInt(i + 1);
                final Integer tmp = intList.get(j);
                intList.set(j, intList.get(i));
                intList.set(i, tmp);
            }
            for (int i = 0; i < model.getCharacterArray().size(); i++) {
                shuffledIndexMap.put(i, intList.get(i));
            }
        }
    }
    @Override
    public void onDraw(final Canvas canvas) {
        //render all the things
        super.onDraw(canvas);
        // Nothing is painted until show() has enabled drawing.
        if (drawEnabled) {
            canvas.drawRect(fullRect, backgroundPaint);
            drawKeys(canvas);
        }
    }
    /**
     * Hit testing uses keyCells as built by the last draw; both lists are cleared after every
     * event and refilled by the redraw that invalidate() requests. Returning true keeps this view
     * receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < keyCells.size(); i++) {
                    Rect r = keyCells.get(i).getBounds();
                    boolean contains = false;
                    if (r != null) {
                        contains = r.contains((int) event.getX(), (int) event.getY());
                    }
                    if (contains) {
                        // Rect.equals compares coordinates, so a rect kept from an earlier draw
                        // still matches the rebuilt cell.
                        if (okButtonVisible && r.equals(okRect)) {
                            handleKeyAction(ACTION_PRESS);
                        } else if (r.equals(backspaceRect)) {
                            // Backspace acts on press, not release: code -20 goes to both
                            // listeners at once, and only when something has been typed.
                            if (currentLength > 0) {
                                pressedRect = backspaceRect;
                                buttonPressed = true;
                                // backspace key index
                                keyEventListener.onKeyEntered(currentField, -20);
                                protocol.keyPressWithIndexForTextField(-20, currentField);
                            }
                            break;
                        } else {
                            // if we have enough characters to fill the text box
                            if (currentLength == maxLength) {
                                // Character keys are ignored once the field holds maxLength
                                // characters.
                                buttonPressed = false;
                                return true;
                            }
                            if (i < keyCells.size()) {
                                pressedRect = keyCells.get(i).getBounds();
                                buttonPressed = true;
                                // only draw if this is a physical character
                                if (cellToCharIndex != null) {
                                    // Cells with no mapped character, and sentinel empty keys, are
                                    // rejected before selectedIndex is set.
                                    if (!cellToCharIndex.containsKey(i)) {
                                        buttonPressed = false;
                                        return false;
                                    } else if (emptyKeysEnabled && emptyKeyRects.contains(r)) {
                                        buttonPressed = false;
                                        return false;
                                    } else {
                                        // selectedIndex is a display position; it is turned into a
                                        // character index only when sent on release.
                                        selectedIndex = cellToCharIndex.get(i);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (buttonPressed) {
                    // OK fires on release only if the press started on OK, handleKeyAction armed
                    // it, and the finger is still inside it.
                    if (okPressed && okButtonVisible && okRect.contains((int) event.getX(), (int) event.getY()) && pressedRect.equals(okRect)) {
                        handleKeyAction(ACTION_RELEASE);
                    } else if (backspaceRect.contains((int) event.getX(), (int) event.getY()) && pressedRect.equals(backspaceRect)) {
                        // backspace was already sent on press
                    } else if (pressedRect != null && pressedRect.contains((int) event.getX(), (int) event.getY())) {
                        // if we have enough characters to fill the text box
                        if (currentLength == maxLength) {
                            return true;
                        }
                        // A character is sent only when the finger is released inside the cell
                        // where it went down; sliding off drops it. Listeners receive the index in
                        // the model's character array, not the on-screen position.
                        keyEventListener.onKeyEntered(currentField, shuffledIndexMap.get(selectedIndex));
                        protocol.keyPressWithIndexForTextField(shuffledIndexMap.get(selectedIndex), currentField);
                        // With OK hidden, reaching the fixed length finishes entry as if OK were
                        // released.
                        if (!okButtonVisible && (currentLength == minLength && maxLength == minLength)) {
                            handleKeyAction(ACTION_RELEASE);
                        }
                        // -1 stops drawKeys from redrawing a selected character.
                        selectedIndex = -1;
                    }
                    clearPress();
                }
                break;
            default:
                break;
        }
        keyCells.clear();
        emptyKeyRects.clear();
        invalidate();
        return true;
    }
    private void clearPress() {
        buttonPressed = false; // reset the press
        okPressed = false;
    }
    private void armPress() {
        buttonPressed = true; // store button press
        okPressed = true;
    }
    /**
     * ACTION_PRESS decides whether OK may be armed; ACTION_RELEASE acts on it. Arming needs
     * currentLength >= minLength when autoEnableOk is set (minLength 0 always passes); in double
     * entry the second field also needs getFieldValue(0) equal to getFieldValue(1).
     */
    private void handleKeyAction(final int buttonAction) {
        if (buttonAction == ACTION_PRESS) {
            if (model.isDoublePasswordEntryMode()) {
                final int okPressedPinValue = keyEventListener.getFieldValue(0);
                final int okPressedConfirm = keyEventListener.getFieldValue(1);
                if (autoEnableOk) {
                    if (currentField == 0) {
                        if (this.minLength == 0) {
                            pressedRect = okRect;
                            armPress();
                        } else if (currentLength >= this.minLength) {
                            pressedRect = okRect;
                            armPress();
                        } else { // if (currentLength < this.minLength)
                            clearPress();
                        }
                    } else { // if current field is the second field
                        if (this.minLength == 0) {
                            pressedRect = okRect;
                            armPress();
                        } else if (currentLength >= this.minLength) {
                            pressedRect = okRect;
                            armPress();
                        } else { // if (currentLength < this.minLength
                            clearPress();
                        }
                        if (okPressedPinValue != okPressedConfirm) {
                            clearPress();
                        }
                    }
                } else {
                    if (currentField == 0) {
                        pressedRect = okRect;
                        armPress();
                    } else {
                        if (okPressedPinValue != okPressedConfirm) {
                            clearPress();
                        } else {
                            pressedRect = okRect;
                            armPress();
                        }
                    }
                }
            } else { // if the double password entry mode is disabled
                if (autoEnableOk) {
                    if (this.minLength == 0) {
                        pressedRect = okRect;
                        armPress();
                    } else if (currentLength >= this.minLength) {
                        pressedRect = okRect;
                        armPress();
                    } else { // if (currentLength < this.minLength
                        clearPress();
                    }
                } else {
                    pressedRect = okRect;
                    armPress();
                }
            }
        } else if (buttonAction == ACTION_RELEASE) {
            final int okPressedPinValue = keyEventListener.getFieldValue(0);
            final int okPressedConfirm = keyEventListener.getFieldValue(1);
            if (model.isDoublePasswordEntryMode()) {
                // First field: the entry is cleared through the listener, and -10 is sent only
                // when OK is hidden with a fixed length.
                if (currentField == 0) {
                    // clear the value entered
                    keyEventListener.clearField();
                    if (!okButtonVisible && (currentLength == minLength && maxLength == minLength)) {
                        sendBackspace();
                    }
                    clearPress();
                    // since we reset we also need to reset button press flags
                } else { // if current field is the second field
                    // Second field with a fixed length sends -10 only when both fields hold equal
                    // values; with a variable length -10 is always sent.
                    if (currentLength == minLength && maxLength == minLength) {
                        if (okPressedPinValue == okPressedConfirm) {
                            sendBackspace();
                        }
                        clearPress();
                    } else {
                        sendBackspace();
                        clearPress();
                    }
                }
            } else { // if the double password entry mode is disabled
                // Single entry: every OK release sends -10.
                sendBackspace();
                clearPress();
            }
        }
    }
    /**
     * The text color follows the arming rules of handleKeyAction: disabled while currentLength <
     * minLength with autoEnableOk, and in double entry also while the second field differs from
     * the first.
     */
    private void drawOkButton(final Canvas canvas) {
        int okTextColor = 0;
        if (model.isDoublePasswordEntryMode()) {//if double pin entry is enabled, then
            if (!autoEnableOk) {//if automatic enable for the ok button is not enabled, then
                okTextColor = model.getButtonCharacterColorNormal();
            } else { //if automatic enable for the ok button is enabled, then
                if (this.minLength > 0) {//check whether minLength > 0
                    if (currentLength < this.minLength) {//if currentLength < minLength
                        okTextColor = model.getButtonCharacterColorDisabled();
                    } else {//if currentLength >= minLength
                        okTextColor = model.getButtonCharacterColorNormal();
                    }
                } else { // if (minLength == 0)
                    okTextColor = model.getButtonCharacterColorNormal();
                }
            }
            if (currentField == 1 && keyEventListener.getFieldValue(0) != keyEventListener.getFieldValue(1)) {
                okTextColor = model.getButtonCharacterColorDisabled();
            }
        } else {//if double pin entry is disabled, then
            if (!autoEnableOk) {//if automatic enable for the ok button is not enabled, then
                okTextColor = model.getButtonCharacterColorNormal();
            } else {//if automatic enable for the ok button is enabled, then
                if (this.minLength > 0) {//check whether minLength > 0
                    if (currentLength < this.minLength) {//if currentLength < minLength
                        okTextColor = model.getButtonCharacterColorDisabled();
                    } else {//if currentLength >= minLength
                        okTextColor = model.getButtonCharacterColorNormal();
                    }
                } else { // if (minLength == 0)
                    okTextColor = model.getButtonCharacterColorNormal();
                }
            }
        }
        // get the label metrics for the ok button
        okTextPaint.getFontMetrics(labelMetrics);
        // set the ok button text color
        okTextPaint.setColor(okTextColor);
        // calculate the starting x and y of the ok button text
        final float okX = okRect.exactCenterX();
        // Baseline that centers the glyphs vertically: with ascent -30 and descent 8 it sits 11 px
        // below the cell center.
        final float okY = -(labelMetrics.ascent + labelMetrics.descent) / 2 + okRect.exactCenterY();
        // then draw the "Ok" button
        canvas.drawText(strings.getOkLabel(), okX, okY, okTextPaint);
        // draw the selected "Ok" button
        if (buttonPressed && pressedRect != null && pressedRect.equals(okRect) && model.isVisibleButtonPress()) {
            // toggle the selected text color
            okTextPaint.setColor(model.getButtonCharacterColorSelected());
            // redraw the text in the new color
            canvas.drawText(strings.getOkLabel(), okX, okY, okTextPaint);
            // toggle the text color again
            okTextPaint.setColor(model.getButtonCharacterColorNormal());
        }
        // draw the semitransparent background key if is disabled
        if (okTextColor == model.getButtonCharacterColorDisabled() && backgroundImage != null) {
            // Disabled is detected by color equality, so when normal and disabled colors are the
            // same this overlay is drawn every time.
            bitmapPaint.setAlpha(Math.round(disabledOpacity * 255));
            final Rect imageRect = insetRect(okRect, (int) (density * INSET_DP));
            canvas.drawRect(imageRect, bitmapPaint);
            // Scaled to bitmapRect, the inset rect of the last cell drawKeys processed; all cells
            // share one size, so it matches imageRect.
            canvas.drawBitmap(getBackgroundBitmap(bitmapRect.width(), bitmapRect.height()), null, imageRect, bitmapPaint);
            // and then draw the new text
            canvas.drawText(strings.getOkLabel(), okX, okY, okTextPaint);
        }
    }
    /**
     * Sends index -10, distinct from the -20 the backspace key sends on press; with a null
     * protocol nothing happens, not even haptic feedback.
     */
    private void sendBackspace() {
        if (protocol != null) {
            protocol.keyPressWithIndexForTextField(-10, currentField);
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }
    /**
     * Disabled icon while nothing is typed; the icon is centered using integer division.
     */
    private void drawBackspace(final Canvas canvas) {
        if (currentLength <= 0) {
            currentIcon = disabledIcon;
        } else {
            currentIcon = normalIcon;
        }
        // the full backspace rect
        final Rect bRect = backspaceRect;
        // the actual starting x and y pixel for the backspace image
        final float bDrawX = bRect.left + (bRect.width() - currentIcon.getWidth()) / 2;
        final float bDrawY = bRect.top + (bRect.height() - currentIcon.getHeight()) / 2;
        // draw the selected icon if this is the selected cell
        if (buttonPressed && pressedRect != null && pressedRect.equals(backspaceRect)
                && model.isVisibleButtonPress()) {
            // A new selected-color pattern is built on every draw while backspace is shown
            // pressed.
            currentIcon = createPatternBitmap(model.getButtonCharacterColorSelected());
        }
        if (backgroundImage != null && currentLength<=0) {
            bitmapPaint.setAlpha(Math.round(disabledOpacity * 255));
            canvas.drawBitmap(getBackgroundBitmap(bitmapRect.width(), bitmapRect.height()), null, bitmapRect, bitmapPaint);
        }
        canvas.drawBitmap(currentIcon, bDrawX, bDrawY, buttonPaint);
    }
    /**
     * Return the key background image scaled to fit the given size, keeping its aspect ratio
     *
     * @param width  the available width
     * @param height the available height
     * @return the scaled key background image
     */
    private Bitmap getBackgroundBitmap(int width, int height) {
        // The scaled image is cached; drawKeys recycles and clears the cache at the start of every
        // draw, so the size comes from the first call in a draw.
        if (scaledBackground == null) {
            final float aspectRatio = (float) backgroundImage.getWidth() / backgroundImage.getHeight();
            // A box larger than the image in both directions gets an unscaled copy; the image is
            // never enlarged.
            if (width > backgroundImage.getWidth() && height > backgroundImage.getHeight()) {
                scaledBackground = backgroundImage.copy(backgroundImage.getConfig(), backgroundImage.isMutable());
            } else {
                // Fit inside the box keeping the aspect ratio. Example: a 200 x 100 image in an 80
                // x 60 box becomes 80 x 40; in an 80 x 30 box it becomes 60 x 30.
                final float scaledHeight = width / aspectRatio;
                final float maxHeight = height;
                if (scaledHeight <= maxHeight) {
                    height = (int) scaledHeight;
                } else {
                    width = (int) (maxHeight * aspectRatio);
                }
                try {
                    scaledBackground = Bitmap.createScaledBitmap(backgroundImage, width, height, true);
                } catch (IllegalArgumentException e) {
                    // createScaledBitmap rejects a width or height of 0 or less; the error is
                    // reported, the Activity finished, and the unscaled image returned.
                    protocol.onError(e.getMessage());
                    if (context != null) {
                        final Activity activity = (Activity) context;
                        activity.finish();
                    }
                    return backgroundImage;
                }
            }
        }
        return scaledBackground;
    }
    /**
     * Passes over the grid in row-major order: build cells and base gradients, overlay disabled
     * states, then draw labels, with grid lines last. onTouchEvent depends on keyCells,
     * emptyKeyRects and cellToCharIndex rebuilt here.
     */
    private void drawKeys(final Canvas canvas) {
        keyCells.clear();
        emptyKeyRects.clear();
        if (scaledBackground != null) {
            if (!scaledBackground.isRecycled()) {
                scaledBackground.recycle();
            }
            scaledBackground = null;
        }
        if (cellToCharIndex != null) {
            cellToCharIndex.clear();
        }
        // store characters
        final int characterLength = model.getCharacterArray().size();
        // index to the current character in the character array
        int currChar = 0;
        int charIndex = 0;
        // loop through all the rows and columns
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                // create a new cell to contain the button information
                keyCell = new KeypadBounds();
                // the rect of the current button
                cellRect = new Rect(c * cellWidth, r * cellHeight,
                        c * cellWidth + cellWidth, r * cellHeight + cellHeight);
                // set the bounds to the cell rectangle
                keyCell.setBounds(cellRect);
                // add the cell to the list
                keyCells.add(keyCell);
                // Bottom-right is always backspace and bottom-left is OK when shown; neither
                // advances charIndex, and both are kept out of emptyKeyRects.
                if (emptyKeysEnabled && emptyKeyIndices.contains(shuffledIndexMap.get(charIndex))) {
                    if (r != rowCount - 1) {
                        emptyKeyRects.add(cellRect);
                    } else if (c != columnCount - 1 && c != 0) {
                        emptyKeyRects.add(cellRect);
                    }
                }
                // check if the current cell is the backspace button cell
                if (r == rowCount - 1 && c == columnCount - 1) {
                    // if so then store the cell rect as the backspace rect
                    backspaceRect = cellRect;
                } else if (r == rowCount - 1 && c == 0) {
                    // if we support ok
                    if (okButtonVisible) {
                        okRect = cellRect;
                    }
                } else {
                    // you need to keep track of the index if you are going to use the character
                    charIndex++;
                }
                // set the color gradient to the cell rect
                buttonPaint.setShader(createNormalGradient(cellRect));
                // then color in the cell rect
                canvas.drawRect(cellRect, buttonPaint);
                // draw the normal key background image
                if(backgroundImage!=null) {
                    bitmapRect = insetRect(cellRect, (int) (density * INSET_DP));
                    canvas.drawRect(bitmapRect, buttonPaint);
                    bitmapPaint.setAlpha(Math.round(keyBackgroundOpacity * 255));
                    canvas.drawBitmap(getBackgroundBitmap(bitmapRect.width(),bitmapRect.height()),null,bitmapRect,bitmapPaint);
                }
            }
        }
        // create an instance of paint to use
        Paint p = new Paint();
        // Counts only character cells, so it lines up with the display positions in
        // shuffledIndexMap.
        int buttonCharIndex = 0;
        // loop through all the cell rectangles to draw their associated gradient
        for (KeypadBounds cell : keyCells) {
            // retrieve this buttons rect
            final Rect r = cell.getBounds();
            if (r.equals(okRect)) {
                if (autoEnableOk) {
                    if (model.isDoublePasswordEntryMode()) {
                        if (currentField == 1) {
                            final int okPressedPinValue = keyEventListener.getFieldValue(0);
                            final int okPressedConfirm = keyEventListener.getFieldValue(1);
                            if (currentLength < minLength) {
                                p.setShader(createDisabledGradient(r));
                                canvas.drawRect(r, p);
                            }
                            if (okPressedPinValue != okPressedConfirm) {
                                p.setShader(createDisabledGradient(r));
                                canvas.drawRect(r, p);
                            }
                        } else { // if current field is the first field
                            if (currentLength < minLength) {
                                // set the disabled gradient on our cell rect
                                p.setShader(createDisabledGradient(r));
                                // and fill the cell rect
                                canvas.drawRect(r, p);
                            }
                        }
                    } else { // if the double password entry mode is disabled
                        if (currentLength < minLength) {
                            // set the disabled gradient on our cell rect
                            p.setShader(createDisabledGradient(r));
                            // and fill the cell rect
                            canvas.drawRect(r, p);
                        }
                    }
                } else { // if auto enable ok is not enabled, then
                    if (model.isDoublePasswordEntryMode()) {
                        if (currentField == 1) {
                            final int okPressedPinValue = keyEventListener.getFieldValue(0);
                            final int okPressedConfirm = keyEventListener.getFieldValue(1);
                            if (okPressedPinValue != okPressedConfirm) {
                                p.setShader(createDisabledGradient(r));
                                canvas.drawRect(r, p);
                            }
                        }
                    }
                }
            } else if (r.equals(backspaceRect)) {// check if backspace is disabled
                if (currentLength <= 0) {
                    // set the disabled gradient on our cell rect
                    p.setShader(createDisabledGradient(r));
                    // and fill in the cell rect
                    canvas.drawRect(r, p);
                }
            } else { // Handle the remaining cells
                if (emptyKeysEnabled) {
                    // Check if an empty key is present (mapped to "Character.MIN_VALUE")
                    if (model.getCharacterArray().get(shuffledIndexMap.get(buttonCharIndex)).equals(Character.MIN_VALUE)) {
                        // Empty keys are recognised by the Character.MIN_VALUE sentinel the
                        // constructor appended.
                        p.setShader(createDisabledGradient(r));
                        canvas.drawRect(r, p);
                        // if the key background image is not null
                        if(backgroundImage!=null){
                            final Rect imageRect=insetRect(r,(int)(density*INSET_DP));
                            canvas.drawRect(imageRect, p);
                            bitmapPaint.setAlpha(Math.round(disabledOpacity*255));
                            canvas.drawBitmap(getBackgroundBitmap(bitmapRect.width(),bitmapRect.height()),null,imageRect,bitmapPaint);
                        }
                        // add empty keys for drawing transparent patterns on them
                        if (!emptyKeyRects.contains(r))
                            emptyKeyRects.add(r);
                    } else {
                        p.setShader(createNormalGradient(r));
                        canvas.drawRect(r, p);
                        if(backgroundImage!=null){
                            final Rect imageRect=insetRect(r,(int)(density*INSET_DP));
                            canvas.drawRect(imageRect,p);
                            bitmapPaint.setAlpha(Math.round(keyBackgroundOpacity * 255));
                            canvas.drawBitmap(getBackgroundBitmap(bitmapRect.width(),bitmapRect.height()),null,imageRect,bitmapPaint);
                        }
                    }
                } else { // Keypad has less number of keys than the total keyCells (number of rows * number of columns)
                    // Without empty keys, grid cells past the last character are padding and drawn
                    // disabled.
                    if (currChar >= characterLength) {
                        // set the disabled gradient on our cell rect
                        p.setShader(createDisabledGradient(r));
                        // and fill in the cell rect
                        canvas.drawRect(r, p);
                        // if the key background image is not null
                        if(backgroundImage!=null){
                            final Rect imageRect=insetRect(r,(int)(density*INSET_DP));
                            canvas.drawRect(imageRect, p);
                            bitmapPaint.setAlpha(Math.round(disabledOpacity*255));
                            canvas.drawBitmap(getBackgroundBitmap(bitmapRect.width(), bitmapRect.height()), null, imageRect, bitmapPaint);
                        }
                    }
                    currChar++;
                }
                // increment the buttonCharIndex
                buttonCharIndex++;
            }
        }
        // check whether we should draw a highlighted region
        if (buttonPressed && model.isVisibleButtonPress()) {
            // set the highlight gradient on the highlight paint
            highlightPaint.setShader(createSelectedGradient(pressedRect));
            if (backgroundImage != null) {
                highlightPaint.setAlpha(Math.round(highlightOpacity * 255));
            }
            // then fill the region with color
            canvas.drawRect(pressedRect, highlightPaint);
        }
        // update the digit paint
        digitPaint.getFontMetrics(digitMetrics);
        // create two variable to store the drawing location
        float charX;
        float charY;
        // charIndex advances only on cells that receive a character; cellToCharIndex records cell
        // number to display position for onTouchEvent.
        charIndex = 0;
        // loop through all the cells and draw the characters
        for (int cellNumber = 0; cellNumber < keyCells.size(); cellNumber++) {
            // the rect to store our current cells bounds
            Rect cRect = keyCells.get(cellNumber).getBounds();
            // if this cell is the ok cell
            if (okButtonVisible && okRect.equals(cRect)) {
                // drawn the ok text
                drawOkButton(canvas);
            } else if (cRect.equals(backspaceRect)) {// check if this is the backspace region
                // then drawn the backspace icon
                drawBackspace(canvas);
            } else { // check that there are more characters to draw
                // calculate the starting x and y
                charX = cRect.exactCenterX();
                charY = -(digitMetrics.ascent + digitMetrics.descent) / 2 + cRect.exactCenterY();
                // check that we do not exceed the amount of characters
                if (charIndex < characterLength) {
                    // get the character we are drawing
                    final char ch = model.getCharacterArray().get(shuffledIndexMap.get(charIndex));
                    // draw the character on the region
                    canvas.drawText(ch + "", charX, charY, digitPaint);
                    // store the mapping so we can map gesture points to this value
                    cellToCharIndex.put(cellNumber, charIndex);
                    // increment our index
                    charIndex++;
                }
            }
        }
        // draw the text on the selected cells rect
        if (buttonPressed && pressedRect != null && model.isVisibleButtonPress()) {
            // make sure the pressed rect is not the ok or backspace rect
            if (!pressedRect.equals(okRect) && !pressedRect.equals(backspaceRect)) {
                // set the highlighted regions color
                selectedDigitPaint.setColor(model.getButtonCharacterColorSelected());
                // calculate the position for the character
                charX = pressedRect.exactCenterX();
                charY = -(digitMetrics.ascent + digitMetrics.descent) / 2 + pressedRect.exactCenterY();
                // Skipped after release, when selectedIndex is -1.
                if (selectedIndex >= 0) {
                    // draw the character
                    canvas.drawText(model.getCharacterArray().get(shuffledIndexMap.get(selectedIndex)) + "", charX, charY, selectedDigitPaint);
                }
            }
        }
        // loop through all columns, draw a line for every column boundary
        for (int i = 0; i <= columnCount; i++) {
            // X and Y coordinates to draw the column line
            final float startX = i * cellWidth;
            final float startY = 0;
            final float stopX = cellWidth * i;
            // Column lines stop at cellHeight * rowCount; both loops include the outer edges
            // because i runs up to the count.
            final float stopY = cellHeight * rowCount;
            // draw the line on the canvas
            canvas.drawLine(startX, startY, stopX, stopY, gridPaint);
        }
        // loop through all the rows, draw a line for every row boundary
        for (int i = 0; i <= rowCount; i++) {
            // X and Y coordinates to draw the row line
            final float startX = 0;
            final float startY = i * cellHeight;
            // Row lines run the full view width, past the last column when the width does not
            // divide evenly.
            final float stopX = viewWidth;
            final float stopY = cellHeight * i;
            // draw the line on the canvas
            canvas.drawLine(startX, startY, stopX, stopY, gridPaint);
        }
    }
    /**
     * Shrinks the requested grid to the fewest cells that still hold every character plus the
     * reserved keys, then records the leftover cells as emptyKeyCount. Example: 3 rows x 5 columns
     * with 10 characters and OK shown needs 12 cells; delta 3 cannot drop a row of 5 but drops one
     * column of 3, leaving 3 x 4 with no spare cell.
     */
    private void computeGrid(int rows, int columns) {
        // store character array length
        final int characterLength = this.model.getCharacterArray().size();
        // if we support ok/cancel and backspace
        int totalCharacters = characterLength;
        // One reserved cell for backspace when OK is hidden, two otherwise; this is the same
        // condition that sets okButtonVisible in the constructor, read here straight from the
        // model.
        if (model.isAutomaticOk() && model.getMinimumInputLength() == model.getMaximumInputLength()) {
            totalCharacters++;// reserve 1 spot for backspace
        } else {
            totalCharacters += 2; // reserve 2 spots for ok/cancel and backspace
        }
        int delta = rows * columns - totalCharacters;
        // Row pass: remove whole rows while a full row of spare cells exists, then remove columns
        // while the remaining surplus still covers a column of the new height. Example: 4 x 4 with
        // 12 needed cells gives delta 4; one row goes and 3 x 4 remains.
        if (delta >= rows) { //we can drop atleast one row
            while (delta - columns >= 0) {
                delta -= columns;
                rows -= 1;
            }
            while ((delta -= rows) >= 0) { //we can drop another column if we have to
                columns -= 1;
            }
        }
        // Column pass, the mirror of the row pass; delta is recomputed because the row pass always
        // leaves it negative.
        delta = rows * columns - totalCharacters;
        if (delta >= columns) { //we can drop atleast one column
            while (delta - rows >= 0) {
                delta -= rows;
                columns -= 1;
            }
            while ((delta -= columns) >= 0) { //we can drop another row if we have to
                rows -= 1;
            }
        }
        rowCount = rows;
        columnCount = columns;
        // Negative when rows x columns was already too small, since neither pass runs then; the
        // constructor's padding loop then adds nothing.
        emptyKeyCount = (rowCount * columnCount) - totalCharacters;
    }
    /**
     * Create an ok/cancel/back button pattern and return {@link Bitmap}
     *
     * @param color the color of the pattern
     * @return The ok/cancel/back button pattern as {@link Bitmap}
     */
    private Bitmap createPatternBitmap(final int color) {
        // the color values we will add to the icon
        final int[] colorArray;
        // Builds the backspace arrow as a square bitmap half the smaller cell side: a
        // left-pointing triangle whose right edge is column centerX, plus a bar from centerX + 1
        // to the right edge. Returns null while a cell side is 0.
        final int mapX, mapY;
        // Get the minimum dimension between column Width and row Height
        mapX = Math.min(cellWidth, cellHeight);
        mapY = Math.min(cellWidth, cellHeight);
        if (mapX == 0 || mapY == 0)
            return null;
        colorArray = new int[(mapX / 2) * (mapY / 2)];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = 0;
        }
        int centerX;
        boolean odd;
        // calculate widths for x and y
        int xCalcWidth;
        //determine if we should subtrack 1 or not
        if ((mapX / 2) % 2 == 0) {
            // Example for an 80 x 100 cell: the icon is 40 x 40, centerX is 9 and odd is true;
            // rows 0 to 9 widen, row 10 repeats the widest row, rows 11 to 19 narrow, filling
            // exactly 20 rows, and the bar covers rows 5 to 15, columns 10 to 19.
            centerX = (mapX / 2) / 2 - 1;
            odd = true;
        } else {
            centerX = (mapX / 2) / 2;
            odd = false;
        }
        // left edge of the arrow head in the current row
        int edgeX = centerX;
        xCalcWidth = edgeX;
        boolean inverted = false;
        boolean mirrored = false;
        for (int i = 0; i < (mapY / 2); i++) {
            // fill the row from the left edge to the center
            for (; xCalcWidth <= centerX; xCalcWidth++) {
                colorArray[((i * (mapX / 2)) + xCalcWidth)] = color;
            }
            //now determine if we should invert
            if (edgeX == 0) {
                inverted = true;
            }
            if (!inverted) {
                edgeX--;
            } else {
                if (odd && edgeX == 0 && !mirrored) {
                    // repeat the widest row once
                    xCalcWidth = 0;
                    mirrored = true;
                    continue;
                }
                edgeX++;
            }
            xCalcWidth = edgeX;
        }
        int startY = (mapY / 2) / 4;
        int endY = (mapY / 2) / 2 + startY;
        for (int i = startY; i <= endY; i++) {
            for (int j = centerX + 1; j < (mapX / 2); j++) {
                colorArray[(i * (mapX / 2)) + j] = color;
            }
        }
        // Pixels are set with exact colors and no anti-aliasing, which lets replaceColor match
        // them by value.
        final Bitmap bitmap = Bitmap.createBitmap(mapX / 2, mapY / 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colorArray, 0, mapX / 2, 0, 0, mapX / 2, mapY / 2);
        return bitmap;
    }
    /**
     * Calculate the optimal text size such that the text displayed fits inside the square button
     *
     * @param cellHeight    the row height
     * @param cellWidth     the column width
     * @param TEXT_SIZE     the text size
     * @param textToDisplay the text which will be displayed
     * @return the the optimal text size such that the text displayed fits inside the square button
     */
    private float fitTextSize(final int cellHeight, final int cellWidth, float TEXT_SIZE, final String textToDisplay) {
        // Create a paint object and set the text size
        Paint paint = new Paint();
        // Shrinks the size one step at a time until the text is under half the cell height, then
        // under half the cell width; the width pass starts from the size the height pass reached.
        // The size is never lowered below MIN_TEXT_SIZE.
        final Rect bounds = new Rect();
        paint.setTextSize(TEXT_SIZE);
        paint.getTextBounds(textToDisplay, 0, textToDisplay.length(), bounds);
        // Reduce the text size by 1 till it either reaches to a minimum optimal size or the required optimal size
        if (bounds.height() > (cellHeight - cellHeight / 2)) {
            // Half rounded up: a 101 px cell allows text at most 50 px high.
            while (bounds.height() >= (cellHeight - cellHeight / 2) && TEXT_SIZE > MIN_TEXT_SIZE) {
                if (TEXT_SIZE > MIN_TEXT_SIZE) {
                    TEXT_SIZE = TEXT_SIZE - 1;
                }
                paint.setTextSize(TEXT_SIZE);
                paint.getTextBounds(textToDisplay, 0, textToDisplay.length(), bounds);
            }
        }
        // Reduce the text size by 1 till it either reaches to a minimum optimal size or the required optimal size
        if (bounds.width() > (cellWidth - cellWidth / 2)) {
            while (bounds.width() >= (cellWidth - cellWidth / 2) && TEXT_SIZE > MIN_TEXT_SIZE) {
                if (TEXT_SIZE > MIN_TEXT_SIZE) {
                    TEXT_SIZE = TEXT_SIZE - 1;
                }
                paint.setTextSize(TEXT_SIZE);
                paint.getTextBounds(textToDisplay, 0, textToDisplay.length(), bounds);
            }
        }
        return TEXT_SIZE;
    }
    /**
     * Replace an existing character color with a new color in bitmap and return processed bitmap
     *
     * @param bitmap        source bitmap
     * @param previousColor current character color
     * @param newColor      new character color
     * @return processed bitmap
     */
    private Bitmap replaceColor(final Bitmap bitmap, final int previousColor, final int newColor) {
        // Only pixels exactly equal to previousColor, alpha included, change; others, such as the
        // transparent background, are copied as they are. The source bitmap is left unchanged and
        // a null config falls back to ARGB_8888.
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int pixels[] = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final Bitmap.Config config = bitmap.getConfig();
        final Bitmap bitmapNew;
        if (config != null) {
            bitmapNew = Bitmap.createBitmap(width, height, config);
        } else {
            bitmapNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == previousColor) {
                pixels[i] = newColor;
            }
        }
        bitmapNew.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmapNew;
    }
    /**
     * Insets one rect inside the other using the given inset parameter
     *
     * @param rect Rect to be inset
     * @param inset Inset value
     * @return Inset Rect
     */
    private Rect insetRect(final Rect rect, final int inset){
        // Returns a new rect shrunk by inset on all four sides; the source rect is untouched.
        final Rect insetRect=new Rect(rect);
        insetRect.left+=inset;
        insetRect.top+=inset;
        insetRect.right-=inset;
        insetRect.bottom-=inset;
        return insetRect;
    }
    /**
     * Create a normal gradient for the given {@link Rect}
     *
     * @param rect the {@link Rect} for which to return the normal gradient
     * @return the normal gradient for the given {@link Rect}
     */
    private Shader createNormalGradient(final Rect rect) {
        // define the shader representing the colors and positions between the start y and end y
        return new LinearGradient(0, rect.top, 0, rect.bottom,
                model.getButtonGradientStart(),
                model.getButtonGradientEnd(),
                Shader.TileMode.CLAMP);
    }
    /**
     * Create a selected gradient for the given {@link Rect}
     *
     * @param rect the {@link Rect} for which to return the selected gradient
     * @return the selected gradient for the given {@link Rect}
     */
    private Shader createSelectedGradient(final Rect rect) {
        // Gradients are vertical only: colors run from the rect's top to bottom and are clamped
        // outside it, so each cell needs its own shader.
        return new LinearGradient(0, rect.top, 0, rect.bottom,
                model.getButtonGradientSelectedStart(),
                model.getButtonGradientSelectedEnd(),
                Shader.TileMode.CLAMP);
    }
    /**
     * Create a disabled gradient for the given {@link Rect}
     *
     * @param rect the {@link Rect} for which to return the disabled gradient
     * @return the disabled gradient for the given {@link Rect}
     */
    private Shader createDisabledGradient(final Rect rect) {
        return new LinearGradient(0, rect.top, 0, rect.bottom,
                model.getButtonGradientDisabledStart(),
                model.getButtonGradientDisabledEnd(),
                Shader.TileMode.CLAMP);
    }
}
