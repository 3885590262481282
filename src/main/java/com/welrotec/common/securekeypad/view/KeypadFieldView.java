/*
 * Custom view that draws a wrapped text label above a rectangular field showing one asterisk per
 * counted key, and reports taps on that field to the listener. measureHeight must run first: it
 * sets spacing, width, label line height and field height, and splits the label into lines, all of
 * which onDraw relies on. Drawing has two phases that share currentY: drawLabel leaves it below
 * the last label line, and drawInputField continues from there and records fieldRect, which
 * onTouchEvent then hit-tests. onKey and setState change the mask count and colours and request a
 * redraw; nothing is drawn while the view is hidden.
 */
package com.welrotec.common.securekeypad.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import compat.strings.concat.outline.StringConcat;

import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.callback.KeyEventListener;
import com.welrotec.common.securekeypad.callback.KeyFieldContract;
import com.welrotec.common.securekeypad.utils.TextAlignment;

import java.util.ArrayList;
import java.util.List;

public class KeypadFieldView extends View implements KeyFieldContract {
    public static final String ELLIPSIS = "...";
    public static final String MASK_CHAR = "*";
    public static final String MEASURE_CHAR = "w";
    public static final char NEW_LINE_CHAR = '\n';
    public static final String TAG = KeypadFieldView.class.getSimpleName();
    /**
     * These match the 60 and 5 literals that measureHeight multiplies by density to get the field
     * height and spacing.
     */
    public static final int BASE_HEIGHT_DP = 60;
    /**
     * Label lines wrap once they are wider than viewWidth minus this many spacings.
     */
    public static final int MAX_LINE_FACTOR = 4;
    public static final int POSITION_FIRST = 0;
    public static final int POSITION_OTHER_2 = 2;
    public static final int POSITION_OTHER_3 = 3;
    public static final int POSITION_SECOND = 1;
    public static final int SPACING_DP = 5;
    public Paint.FontMetrics inputFontMetrics;
    public Rect labelBounds;
    public Rect fieldRect;
    public List<String> labelLines;
    public TextPaint maskTextPaint;
    public Paint measurePaint;
    public int viewWidth;
    public boolean visible;
    public int totalHeight;
    public float density;
    public Paint.FontMetrics labelFontMetrics;
    /**
     * Running baseline shared by drawLabel and drawInputField within one onDraw; drawLabel must
     * run first.
     */
    public int currentY;
    /**
     * Set by drawLabel when more than three lines exist and cleared by splitLabelLines for a
     * non-empty label; it selects the ellipsis on the third line.
     */
    public boolean truncated;
    public int spacing;
    public int labelLineHeight;
    public boolean selected;
    /**
     * Count of asterisks shown; only onKey changes it, and it never goes below zero.
     */
    public int maskLength;
    public float inputTextSize;
    public float labelTextSize;
    public int fieldHeight;
    public Paint fieldBackgroundPaint;
    public KeypadModel keypadModel;
    public Paint labelPaint;
    public Paint inputTextPaint;
    public Paint borderPaint;
    public com.welrotec.common.securekeypad.utils.TextAlignment labelAlignment;
    public Context viewContext;
    public KeyEventListener eventListener;
    /**
     * Selects the model label (0 first, 1 second, anything else none) and is passed back to the
     * listener on field taps.
     */
    public int position;

    public KeypadFieldView(Context context, KeyEventListener eventListener, int pos) {
        super(context);
        this.viewContext = context;
        this.eventListener = eventListener;
        this.position = pos;
        init();
    }

    /**
     * Copies the model's alignment into labelPaint; getLabelX reads the same field so the drawText
     * anchor and x agree, and an unmatched value leaves the paint's previous alignment.
     */
    private void applyLabelAlignment() {
        this.labelAlignment = this.keypadModel.getLabelTextPosition();
        switch (this.labelAlignment) {
            case LEFT:
                this.labelPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case CENTER:
                this.labelPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case RIGHT:
                this.labelPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                break;
        }
    }

    /**
     * Reserves three line slots whenever the label has two or more lines, matching drawLabel's
     * three-line cap; with line height 20 and spacing 10 that gives 90, while a single line gives
     * 30.
     */
    private void computeLabelHeight() {
        int totalHeight;
        splitLabelLines();
        if (this.labelLines.size() > 1) {
            totalHeight = (this.labelLineHeight + this.spacing) * 3;
        } else {
            totalHeight = this.labelLineHeight + this.spacing;
        }
        this.totalHeight = totalHeight;
    }

    /**
     * Sizes and alignment are read from the shared model only here, scaled by density; colours are
     * read again later by setState.
     */
    private void init() {
        this.keypadModel = KeypadModel.getInstance();
        setWillNotDraw(false);
        this.labelLines = new ArrayList<>();
        this.labelBounds = new Rect();
        this.measurePaint = new Paint();
        this.fieldRect = new Rect();
        this.labelFontMetrics = new Paint.FontMetrics();
        this.inputFontMetrics = new Paint.FontMetrics();
        loadDensity();
        this.labelTextSize = this.keypadModel.getLabelFontSize() * this.density;
        this.inputTextSize = this.keypadModel.getInputTextSize() * this.density;
        this.measurePaint.setTextSize(this.labelTextSize);
        this.measurePaint.setTextAlign(Paint.Align.CENTER);
        this.labelAlignment = this.keypadModel.getLabelTextPosition();
        this.labelPaint = new Paint();
        applyLabelAlignment();
        this.labelPaint.getFontMetrics(this.labelFontMetrics);
        this.labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setColor(this.keypadModel.getLabelTextColor());
        this.labelPaint.setTextSize(this.labelTextSize);
        this.borderPaint = new Paint();
        this.borderPaint.setColor(this.keypadModel.getTextBorderUnfocusColor());
        this.borderPaint.setStrokeWidth(2.0f * this.density);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setTextAlign(Paint.Align.CENTER);
        this.borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setTextSize(this.inputTextSize);
        this.inputTextPaint = new Paint();
        this.inputTextPaint.setColor(this.keypadModel.getLabelTextColor());
        this.inputTextPaint.setTextSize(this.labelTextSize);
        this.inputTextPaint.setTextSize(this.inputTextSize);
        this.inputTextPaint.setStrokeWidth(2.0f * this.density);
        this.inputTextPaint.setTextAlign(Paint.Align.CENTER);
        this.inputTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Taken after the input text size is set, so the ascent matches the mask glyphs drawn in
        // drawInputField.
        this.inputTextPaint.getFontMetrics(this.inputFontMetrics);
        // Copied after inputTextPaint is fully configured, so the mask uses the same size, colour
        // and centre alignment.
        this.maskTextPaint = new TextPaint(this.inputTextPaint);
        this.fieldBackgroundPaint = new Paint();
        this.fieldBackgroundPaint.setStyle(Paint.Style.FILL);
        this.fieldBackgroundPaint.setColor(this.keypadModel.getTextFieldBackgroundFocusColor());
    }

    /**
     * Breaks the label at newline characters and also wraps it character by character; the
     * character that pushes a line past the limit stays on that line. Consecutive newlines give
     * empty lines, and a trailing newline adds none. Uses the viewWidth and spacing set by
     * measureHeight.
     */
    private void splitLabelLines() {
        this.labelLines.clear();
        String labelString = "";
        switch (this.position) {
            case POSITION_FIRST /*0*/:
                labelString = this.keypadModel.getTextLabel();
                break;
            case POSITION_SECOND /*1*/:
                labelString = this.keypadModel.getSecondTextLabel();
                break;
        }
        if (!TextUtils.isEmpty(labelString)) {
            int length = labelString.length();
            String curLine = "";
            for (int i = POSITION_FIRST; i < length; i += POSITION_SECOND) {
                if (labelString.charAt(i) == NEW_LINE_CHAR) {
                    this.labelLines.add(curLine);
                    curLine = "";
                } else {
                    curLine = StringConcat.builder(curLine).append(labelString.charAt(i)).toString();
                    // wrap once the line no longer fits inside the padded width
                    if (measureTextWidth(curLine) > this.viewWidth - (this.spacing * MAX_LINE_FACTOR)) {
                        this.labelLines.add(curLine);
                        curLine = "";
                    }
                }
            }
            if (curLine.length() > 0) {
                this.labelLines.add(curLine);
            }
            // Reset only for a non-empty label; drawLabel sets it again if more than three lines
            // result.
            this.truncated = false;
        }
    }

    /**
     * Returns the x anchor matching labelPaint's alignment: centre is half the width and right is
     * the full width. LEFT uses labelBounds.left, which holds whatever text was measured last, and
     * any x left of that bound becomes the bound plus spacing.
     */
    private int getLabelX(String mTitle) {
        int xPos = POSITION_FIRST;
        switch (this.labelAlignment) {
            case LEFT:
                xPos = this.labelBounds.left;
                break;
            case CENTER:
                xPos = this.viewWidth / POSITION_OTHER_2;
                break;
            case RIGHT:
                xPos = this.viewWidth;
                break;
        }
        if (xPos < this.labelBounds.left) {
            return this.labelBounds.left + this.spacing;
        }
        return xPos;
    }

    /**
     * Writes into the shared labelBounds as a side effect; empty or null text gives 0.
     */
    private int measureTextWidth(String text) {
        int width = POSITION_FIRST;
        if (!TextUtils.isEmpty(text)) {
            this.measurePaint.getTextBounds(text, POSITION_FIRST, text.length(), this.labelBounds);
            width = this.labelBounds.width();
        }
        return width;
    }

    /**
     * Tight-bounds height at the label size, or 0 for empty or null text; measureHeight uses it as
     * the height of every label line.
     */
    private int measureTextHeight(String text) {
        int height = POSITION_FIRST;
        if (!TextUtils.isEmpty(text)) {
            this.measurePaint.getTextBounds(text, POSITION_FIRST, text.length(), this.labelBounds);
            height = this.labelBounds.height();
        }
        return height;
    }

    private void loadDensity() {
        this.density = this.viewContext.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.visible) {
            drawLabel(canvas);
            drawInputField(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 0 is MotionEvent.ACTION_DOWN; only a press inside the last drawn field rectangle is
        // consumed, and before the first draw fieldRect is empty, so no press matches.
        if (event.getAction() == 0) {
            if (this.fieldRect.contains((int) event.getX(), (int) event.getY())) {
                this.eventListener.onFieldSelected(this.position);
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the border and background colours between the model's focus and unfocus values,
     * then redraws.
     */
    public void setState(boolean state) {
        this.selected = state;
        if (this.selected) {
            this.borderPaint.setColor(this.keypadModel.getTextBorderFocusColor());
            this.fieldBackgroundPaint.setColor(this.keypadModel.getTextFieldBackgroundFocusColor());
        } else {
            this.borderPaint.setColor(this.keypadModel.getTextBorderUnfocusColor());
            this.fieldBackgroundPaint.setColor(this.keypadModel.getTextFieldBackgroundUnfocusColor());
        }
        invalidate();
    }

    public int getMaskLength() {
        return this.maskLength;
    }

    @Override
    public void hide() {
        // No redraw is requested here; the label and field disappear on the next draw.
        this.visible = false;
    }

    @Override
    public void show() {
        this.visible = true;
        invalidate();
    }

    private void drawLabel(Canvas canvas) {
        // The first baseline is one line height down, because drawText positions text by its
        // baseline.
        this.currentY = this.labelLineHeight;
        int size = this.labelLines.size();
        if (this.labelLines != null && size > 0) {
            // At most three lines are drawn; having more than three marks the label as truncated.
            if (size > POSITION_OTHER_3) {
                this.truncated = true;
                size = POSITION_OTHER_3;
            } else if (size == POSITION_OTHER_3) {
                size = POSITION_OTHER_3;
            }
            for (int i = POSITION_FIRST; i < size; i += POSITION_SECOND) {
                if (this.truncated && i == POSITION_OTHER_2) {
                    // the last visible line ends with an ellipsis when lines were dropped
                    String line = this.labelLines.get(i);
                    if (line != null && line.length() > 0) {
                        // Replaces the last three characters with the ellipsis, so "abcdef"
                        // becomes "abc..."; a line of three or fewer characters becomes just the
                        // ellipsis.
                        line = line.substring(POSITION_FIRST, Math.max(POSITION_FIRST, line.length() - 3)) + ELLIPSIS;
                    }
                    canvas.drawText(line, getLabelX(line), this.currentY, this.labelPaint);
                } else {
                    canvas.drawText(this.labelLines.get(i), getLabelX(this.labelLines.get(i)), this.currentY, this.labelPaint);
                }
                // After the last line only spacing is added, leaving currentY for drawInputField.
                if (i == size - 1) {
                    this.currentY += this.spacing;
                } else {
                    this.currentY = (this.currentY + this.labelLineHeight) + this.spacing;
                }
            }
        }
    }

    /**
     * Must follow drawLabel in the same onDraw, because it starts from currentY.
     */
    private void drawInputField(Canvas canvas) {
        String maskText = "";
        int theTextLength = POSITION_FIRST;
        String dymamicText = "";
        // the field is sized to hold sixteen wide glyphs
        for (int i = POSITION_FIRST; i < 16; i += POSITION_SECOND) {
            dymamicText = StringConcat.concat(dymamicText, MEASURE_CHAR);
        }
        Rect textBounds = new Rect();
        this.inputTextPaint.getTextBounds(dymamicText, POSITION_FIRST, dymamicText.length(), textBounds);
        int numLength = textBounds.width();
        // Sixteen glyphs measuring 300 plus spacing 10 on each side give 320, so in a 720-wide
        // view the field starts at 200 and is 320 wide; in a narrower view it spans the full width
        // from the bound's left edge or from 0.
        int theWidth = numLength + (this.spacing * POSITION_OTHER_2);
        int limitWidth = this.viewWidth;
        int currentPos;
        if (limitWidth > theWidth) {
            currentPos = (limitWidth - theWidth) / POSITION_OTHER_2;
            limitWidth = theWidth;
        } else {
            currentPos = textBounds.left > 0 ? textBounds.left : POSITION_FIRST;
        }
        // Leaves two spacings of gap below the label.
        this.currentY += this.spacing * POSITION_OTHER_2;
        // The stroke outline is drawn first, then the fill on the same rectangle.
        canvas.drawRect(currentPos, this.currentY, currentPos + limitWidth, this.currentY + this.fieldHeight, this.borderPaint);
        canvas.drawRect(currentPos, this.currentY, currentPos + limitWidth, this.currentY + this.fieldHeight, this.fieldBackgroundPaint);
        // Kept for hit testing in onTouchEvent.
        this.fieldRect.set(currentPos, this.currentY, currentPos + limitWidth, this.currentY + this.fieldHeight);
        for (; theTextLength < this.maskLength; theTextLength++) {
            maskText = StringConcat.concat(maskText, MASK_CHAR);
        }
        // The paint's centre alignment centres the mask horizontally; ascent is negative, so
        // subtracting half of it moves the baseline below the field's centre and centres the
        // glyphs vertically.
        canvas.drawText(maskText, this.viewWidth / POSITION_OTHER_2, this.fieldRect.centerY() - (this.inputFontMetrics.ascent / 2.0f), this.maskTextPaint);
    }

    /**
     * Any code other than -20 and -10 adds one asterisk: from 2, code -20 gives 1 and code 65
     * gives 3. Every call redraws.
     */
    public void onKey(int keyCode) {
        switch (keyCode) {
            case -20: // removes one masked character
                // Deleting at zero keeps the count at zero.
                if (this.maskLength > 0) {
                    this.maskLength -= POSITION_SECOND;
                    break;
                }
                break;
            case -10: // leaves the mask unchanged
                break;
            default:
                this.maskLength += POSITION_SECOND;
                break;
        }
        invalidate();
    }

    /**
     * Drops the paints, rects and metrics; after this, measuring with a non-empty label, drawing
     * while visible, or touching would dereference null, so the view must not be used again.
     */
    public void release() {
        this.labelFontMetrics = null;
        this.inputFontMetrics = null;
        this.labelPaint = null;
        this.borderPaint = null;
        this.inputTextPaint = null;
        this.fieldRect = null;
        this.labelBounds = null;
        this.measurePaint = null;
        this.fieldBackgroundPaint = null;
        if (this.labelLines != null && this.labelLines.size() > 0) {
            this.labelLines.clear();
        }
    }

    public int measureHeight(int measureWidth) {
        this.spacing = Math.round(this.density * 5.0f);
        this.viewWidth = measureWidth;
        this.totalHeight = POSITION_FIRST;
        String labelText = "";
        switch (this.position) {
            case POSITION_FIRST /*0*/:
                labelText = this.keypadModel.getTextLabel();
                break;
        }
        switch (this.position) {
            case POSITION_SECOND /*1*/:
                labelText = this.keypadModel.getSecondTextLabel();
                break;
        }
        this.labelLineHeight = measureTextHeight(labelText);
        // A zero height means the label is empty, so labelLines keeps its earlier contents and no
        // label space is reserved.
        if (this.labelLineHeight > 0) {
            computeLabelHeight();
        }
        this.fieldHeight = Math.round(this.density * 60.0f);
        this.totalHeight = (this.totalHeight + this.fieldHeight) + (this.spacing * 3);
        return this.totalHeight;
    }
}
