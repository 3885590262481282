/*
 * Builds and lays out a secure keypad screen as a vertical stack: an optional logo bar, a scroll
 * view holding one or two entry boxes, and a SecureKeypadView below it. Sizes come from the shared
 * KeypadModel singleton and from the width and height passed to buildView. buildView creates every
 * child view, so it must run once before any other method. relayout later resizes those same
 * children for new dimensions. setBoxValue forwards a key to box 0 or 1, and selectBox switches
 * boxes; both pass the active box's mask length to the keypad view. release recycles the bitmaps
 * this view owns and leaves it unusable.
 */
package com.welrotec.common.securekeypad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.callback.KeyEventListener;
import com.welrotec.common.securekeypad.callback.KeyFieldContract;

public class SecureKeypadView2 extends LinearLayout implements KeyEventListener, KeyFieldContract {
    /**
     * Logo bar height as a fraction of the total height when width exceeds height;
     * PORTRAIT_LOGO_RATIO is used otherwise. For example, 1920x1080 gives 183 px and 1080x1920
     * gives 192 px.
     */
    public static final double LANDSCAPE_LOGO_RATIO = 0.17d;
    /**
     * Same value as the 10 subtracted from logoHeight to size the logo view, which leaves the
     * image 10 px shorter than its bar.
     */
    public static final int LOGO_HEIGHT_PADDING = 10;
    public static final double PORTRAIT_LOGO_RATIO = 0.1d;
    /**
     * Fraction of the view width set as both the left and right margin of the logo, e.g. 108 px
     * each on a 1080 px width.
     */
    public static final double SIDE_MARGIN_RATIO = 0.1d;
    /**
     * Same values as the 5 and 15 that buildView and relayout multiply by density for the vertical
     * and side margins.
     */
    public static final int VERTICAL_MARGIN_DP = 5;
    public static final int HORIZONTAL_MARGIN_DP = 15;
    /**
     * Height passed to buildView or relayout minus logoHeight; the entry area and the keypad each
     * get half of it.
     */
    public int availableHeight;
    public Bitmap backgroundBitmap;
    public LinearLayout entryContainer;
    public KeypadFieldView firstEntryBox;
    public boolean hasLogo;
    /**
     * Logo bar height in pixels. It keeps its previous value (0 on a new instance) when buildView
     * finds no image, and relayout resets it to 0 before recomputing.
     */
    public int logoHeight;
    public Bitmap logoBitmap;
    public ImageView logoView;
    public KeypadFieldView secondEntryBox;
    public ScrollView scrollView;
    public ICommunicationProtocol protocol;
    public LinearLayout topBar;
    /**
     * Set by applyLayoutMargins when the boxes don't fit in the upper half; selectBox then scrolls
     * to the selected box. Nothing in this class sets it back to false.
     */
    public boolean needsScroll = false;
    public Paint paint;
    public Rect borderRect;
    /**
     * When true, onDraw fills borderRect with paint; highlight sets it and unhighlight clears it.
     */
    public boolean drawBorder;
    public Context context;
    public SecureKeypadView selectionOverlay;
    public KeypadModel model;
    /**
     * Display density rounded up to a whole number, e.g. 2.625 becomes 3.0, so margins scale in
     * whole steps.
     */
    public float density;
    public int width;

    public SecureKeypadView2(Context context, ICommunicationProtocol protocol) {
        super(context);
        initialize(context, protocol);
    }

    // Places the entry boxes in the upper half; when they don't fit, fixed margins are used and scrolling is enabled.
    private void applyLayoutMargins(LinearLayout.LayoutParams firstParams, LinearLayout.LayoutParams secondParams, int firstHeight, int secondHeight, int sideMargin, int verticalMargin) {
        int margin;
        int outerMargin;
        // Only the upper half of the remaining height is for the boxes; the other half goes to the
        // keypad.
        int halfHeight = this.availableHeight / 2;
        if (this.model.isDoublePasswordEntryMode()) {
            int totalHeight = firstHeight + secondHeight;
            if (halfHeight > totalHeight) {
                int freeSpace = halfHeight - totalHeight;
                // Free space is split in three: top, middle and bottom. For example, with half
                // height 500, two boxes of 150 and sideMargin 45, freeSpace is 200, outerMargin 66
                // and innerMargin 33. Free space no larger than sideMargin gives no margin at all.
                outerMargin = freeSpace > sideMargin ? freeSpace / 3 : 0;
            } else {
                this.needsScroll = true;
                // The boxes are too tall for the half, so a small fixed margin is used and the
                // ScrollView takes up the rest.
                outerMargin = verticalMargin * 2;
            }
            int innerMargin = outerMargin / 2;
            firstParams.setMargins(sideMargin, outerMargin, sideMargin, innerMargin);
            secondParams.setMargins(sideMargin, innerMargin, sideMargin, outerMargin);
        } else {
            if (halfHeight > firstHeight) {
                int freeSpace = halfHeight - firstHeight;
                // With a single box, free space is split above and below; e.g. half height 500 and
                // box 150 give 175 on each side.
                margin = freeSpace > sideMargin ? freeSpace / 2 : 0;
            } else {
                this.needsScroll = true;
                margin = verticalMargin * 2;
            }
            firstParams.setMargins(sideMargin, margin, sideMargin, margin);
        }
        // Both boxes get parameters even in single mode. The second is set to GONE (8) so it takes
        // no space, or to VISIBLE (0) in double mode.
        this.firstEntryBox.setLayoutParams(firstParams);
        this.secondEntryBox.setLayoutParams(secondParams);
        if (this.model.isDoublePasswordEntryMode()) {
            this.secondEntryBox.setVisibility(0);
        } else {
            this.secondEntryBox.setVisibility(8);
        }
    }

    /**
     * Static accessor for the keypad view's scroll view; it is null before buildView has run.
     */
    public static ScrollView getScrollView(SecureKeypadView2 keypadView) {
        return keypadView.scrollView;
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While highlighted, fills the whole rectangle with the screen background colour set in
        // initialize.
        if (this.drawBorder) {
            canvas.drawRect(this.borderRect, this.paint);
        }
    }

    // Shrinks the bitmap to fit the given bounds, keeping its aspect ratio.
    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Holds the aspect ratio width/height, e.g. 2.0 for a 400x200 bitmap.
        float width = (float) bitmap.getWidth() / bitmap.getHeight();
        // Scaling happens when either bound is no larger than the bitmap. When both bounds exceed
        // it, the same bitmap instance is returned unscaled, which release checks for.
        if (newWidth <= bitmap.getWidth() || newHeight <= bitmap.getHeight()) {
            float fittedHeight = newWidth / width;
            float limitHeight = newHeight;
            // Fits by width if the resulting height fits, else by height. For 400x200 into
            // 1080x170, fitting by width would give height 540, which is too tall, so width
            // becomes 170*2 = 340 and the result is 340x170.
            if (fittedHeight <= limitHeight) {
                newHeight = (int) fittedHeight;
            } else {
                newWidth = (int) (limitHeight * width);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }

    /**
     * Creates all child views for the given size and fills the fields that relayout, selectBox,
     * highlight and release rely on.
     */
    public void buildView(int viewWidth, int viewHeight) {
        float f = this.density;
        // Margins in pixels from the whole-number density, e.g. 45 and 15 at density 3.
        int sideMargin = (int) (15.0f * f);
        int verticalMargin = (int) (f * 5.0f);
        this.width = viewWidth;
        this.availableHeight = viewHeight;
        this.topBar = new LinearLayout(this.context);
        this.logoView = new ImageView(this.context);
        if (this.model.getImage() != null) {
            this.hasLogo = true;
            int currentWidth = this.width;
            int currentHeight = this.availableHeight;
            if (currentWidth > currentHeight) {
                this.logoHeight = (int) (currentHeight * LANDSCAPE_LOGO_RATIO);
            } else {
                this.logoHeight = (int) (currentHeight * PORTRAIT_LOGO_RATIO);
            }
            this.topBar.setBackgroundColor(this.model.getTopBarBackGroundColor());
            switch (this.model.getLogoPosition()) {
                case CENTER:
                    // Gravity 17 is CENTER, 5 is RIGHT and 3 is LEFT, following the model's logo
                    // position.
                    this.topBar.setGravity(17);
                    break;
                case RIGHT:
                    this.topBar.setGravity(5);
                    break;
                default:
                    this.topBar.setGravity(3);
                    break;
            }
            LinearLayout.LayoutParams topBarParams = new LinearLayout.LayoutParams(-1, this.logoHeight);
            // 19 is CENTER_VERTICAL|LEFT.
            topBarParams.gravity = 19;
            this.topBar.setLayoutParams(topBarParams);
            if (this.model.getImage() != null) {
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(-2, this.logoHeight - 10);
                // The logo is scaled to fit the full width and bar height; the view then fits it
                // inside its own smaller bounds with CENTER_INSIDE.
                this.logoBitmap = scaleBitmap(this.model.getImage(), this.width, this.logoHeight);
                this.logoView.setImageBitmap(this.logoBitmap);
                this.logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                this.logoView.setAdjustViewBounds(true);
                switch (this.model.getLogoPosition()) {
                    case CENTER:
                        logoParams.gravity = 17;
                        break;
                    case RIGHT:
                        logoParams.gravity = 21;
                        break;
                    default:
                        logoParams.gravity = 19;
                        break;
                }
                int logoMargin = (int) (viewWidth * SIDE_MARGIN_RATIO);
                logoParams.rightMargin = logoMargin;
                logoParams.leftMargin = logoMargin;
                this.logoView.setLayoutParams(logoParams);
                this.topBar.setLayoutParams(topBarParams);
            }
            this.topBar.addView(this.logoView);
        } else {
            this.hasLogo = false;
        }
        // From here on, availableHeight excludes the logo bar; with no logo, whatever logoHeight
        // already held is subtracted.
        this.availableHeight -= this.logoHeight;
        int boxWidth = this.width - (sideMargin * 2);
        // Index 0 marks the first entry box; measureHeight gives the box height needed at the
        // given width.
        KeypadFieldView keypadFieldView = new KeypadFieldView(this.context, this, 0);
        this.firstEntryBox = keypadFieldView;
        int measureHeight = keypadFieldView.measureHeight(boxWidth);
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(boxWidth, measureHeight);
        // Gravity 17, 21 and 19 centre the box, or align it right or left while centring it
        // vertically; any other label position leaves the default.
        switch (this.model.getLabelTextPosition()) {
            case CENTER:
                firstParams.gravity = 17;
                break;
            case RIGHT:
                firstParams.gravity = 21;
                break;
            case LEFT:
                firstParams.gravity = 19;
                break;
            default:
                break;
        }
        KeypadFieldView secondFieldView = new KeypadFieldView(this.context, this, 1);
        this.secondEntryBox = secondFieldView;
        int secondHeight = secondFieldView.measureHeight(boxWidth);
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(boxWidth, secondHeight);
        switch (this.model.getLabelTextPosition()) {
            case CENTER:
                secondParams.gravity = 17;
                break;
            case RIGHT:
                secondParams.gravity = 21;
                break;
            case LEFT:
                secondParams.gravity = 19;
                break;
            default:
                break;
        }
        // Must run after both boxes exist, since it sets their layout params and visibility and
        // may set needsScroll.
        applyLayoutMargins(firstParams, secondParams, measureHeight, secondHeight, sideMargin, verticalMargin);
        LinearLayout linearLayout = new LinearLayout(this.context);
        this.entryContainer = linearLayout;
        // Orientation 1 is VERTICAL, stacking box 0 above box 1.
        linearLayout.setOrientation(1);
        this.entryContainer.addView(this.firstEntryBox, 0);
        this.entryContainer.addView(this.secondEntryBox, 1);
        this.scrollView = new ScrollView(this.context);
        // The scroll view takes the upper half of the remaining height, and the keypad gets the
        // same amount below it.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-2, this.availableHeight / 2);
        this.scrollView.setLayoutParams(scrollParams);
        if (this.model.getBackgroundImage() != null) {
            // The background is scaled to the full remaining height but shown behind only the
            // half-height scroll view.
            this.backgroundBitmap = scaleBitmap(this.model.getBackgroundImage(), this.width, this.availableHeight);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.context.getResources(), this.backgroundBitmap);
            this.scrollView.setBackground(bitmapDrawable);
        }
        this.scrollView.addView(this.entryContainer);
        SecureKeypadView secureKeypadView = new SecureKeypadView(this.context, this, this.protocol);
        this.selectionOverlay = secureKeypadView;
        // The keypad view is sized to the lower half; its return value decides whether the screen
        // starts highlighted.
        boolean shouldHighlight = secureKeypadView.setup(this.width, this.availableHeight / 2);
        addView(this.topBar, 0);
        addView(this.scrollView, 1);
        addView(this.selectionOverlay, 2);
        // Starts with the first box selected, so the keypad receives its mask length.
        selectBox(0);
        if (shouldHighlight) {
            highlight();
        }
    }

    /**
     * Resizes the children made by buildView for new dimensions without recreating them.
     */
    public void relayout(int newWidth, int newHeight) {
        // Hides box content and clears the border before resizing; nothing in this method calls
        // highlight again.
        unhighlight();
        this.width = newWidth;
        this.availableHeight = newHeight;
        // Reset so that the subtraction below removes nothing when there is no logo.
        this.logoHeight = 0;
        if (this.hasLogo) {
            int currentWidth = this.width;
            int currentHeight = this.availableHeight;
            if (currentWidth > currentHeight) {
                this.logoHeight = (int) (currentHeight * LANDSCAPE_LOGO_RATIO);
            } else {
                this.logoHeight = (int) (PORTRAIT_LOGO_RATIO * currentHeight);
            }
            LinearLayout.LayoutParams topBarParams = new LinearLayout.LayoutParams(-1, this.logoHeight);
            // Unlike in buildView, the bar and logo are centred here regardless of the model's
            // logo position.
            topBarParams.gravity = 17;
            this.topBar.setLayoutParams(topBarParams);
            if (this.model.getImage() != null) {
                LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(-2, this.logoHeight - 10);
                this.logoBitmap = scaleBitmap(this.model.getImage(), this.width, this.logoHeight);
                this.logoView.setImageBitmap(this.logoBitmap);
                this.logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                this.logoView.setAdjustViewBounds(true);
                logoParams.gravity = 17;
                int logoMargin = (int) (newWidth * SIDE_MARGIN_RATIO);
                logoParams.rightMargin = logoMargin;
                logoParams.leftMargin = logoMargin;
                this.logoView.setLayoutParams(logoParams);
            }
        }
        this.availableHeight -= this.logoHeight;
        int sideMargin = (int) (15.0f * this.density);
        int boxWidth = this.width - (sideMargin * 2);
        // Reuses the existing boxes and their params objects, updating only their size and
        // centring them horizontally (gravity 1).
        int measureHeight = this.firstEntryBox.measureHeight(boxWidth);
        LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) this.firstEntryBox.getLayoutParams();
        firstParams.width = boxWidth;
        firstParams.height = measureHeight;
        firstParams.gravity = 1;
        int secondHeight = this.secondEntryBox.measureHeight(boxWidth);
        LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) this.secondEntryBox.getLayoutParams();
        secondParams.width = boxWidth;
        secondParams.height = secondHeight;
        secondParams.gravity = 1;
        // The vertical margin is density*5, as in buildView; needsScroll can be turned on here but
        // not off.
        applyLayoutMargins(firstParams, secondParams, measureHeight, secondHeight, sideMargin, (int) (this.density * 5.0f));
        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) this.scrollView.getLayoutParams();
        scrollParams.width = this.width;
        scrollParams.height = this.availableHeight / 2;
        this.scrollView.setLayoutParams(scrollParams);
        // The keypad view's return value is ignored here, unlike in buildView.
        this.selectionOverlay.setup(newWidth, this.availableHeight / 2);
    }

    private void initialize(Context context, ICommunicationProtocol iCommunicationProtocol) {
        this.context = context;
        this.protocol = iCommunicationProtocol;
        // Shared singleton model, read throughout for images, colours, positions and entry mode.
        this.model = KeypadModel.getInstance();
        this.density = (int) Math.ceil(this.context.getResources().getDisplayMetrics().density);
        Paint paint = new Paint();
        this.paint = paint;
        paint.setColor(this.model.getScreenBackGroundColor());
        // LinearLayout skips onDraw by default; without this call the border fill would never be
        // drawn.
        setWillNotDraw(false);
    }

    @Override
    public void unhighlight() {
        this.drawBorder = false;
        // Only boxes that have been laid out with a non-zero size are hidden.
        if (this.firstEntryBox.getWidth() > 0 && this.firstEntryBox.getHeight() > 0) {
            this.firstEntryBox.hide();
        }
        if (this.secondEntryBox.getWidth() > 0 && this.secondEntryBox.getHeight() > 0) {
            this.secondEntryBox.hide();
        }
    }

    @Override
    public void setBoxValue(int box, int key) {
        int maskLength;
        // Forwards the key to box 0 or 1 and reports that box's new mask length to the keypad; any
        // other index reports length 0.
        if (box == 0) {
            this.firstEntryBox.onKey(key);
            maskLength = this.firstEntryBox.getMaskLength();
        } else if (box == 1) {
            this.secondEntryBox.onKey(key);
            maskLength = this.secondEntryBox.getMaskLength();
        } else {
            maskLength = 0;
        }
        this.selectionOverlay.setCurrentlySelectedBoxAndLength(box, maskLength);
    }

    @Override
    public void selectBox(int box) {
        int maskLength = 0;
        if (box == 0) {
            this.firstEntryBox.setState(true);
            this.secondEntryBox.setState(false);
            if (this.needsScroll) {
                // Box 0 is at the top, so scrolling to 0 brings it into view.
                this.scrollView.scrollTo(0, 0);
            }
            maskLength = this.firstEntryBox.getMaskLength();
        } else if (box == 1) {
            this.firstEntryBox.setState(false);
            this.secondEntryBox.setState(true);
            if (this.needsScroll) {
                // Posted to run later on the UI thread with this view; nothing is scrolled
                // synchronously here.
                this.scrollView.post(new ScrollRunnable(this));
            }
            maskLength = this.secondEntryBox.getMaskLength();
        }
        // An index other than 0 or 1 leaves both box states unchanged and passes length 0.
        this.selectionOverlay.setCurrentlySelectedBoxAndLength(box, maskLength);
        invalidate();
    }

    @Override
    public void highlight() {
        this.drawBorder = true;
        // Covers the width by the height left after the logo, anchored at the top-left.
        this.borderRect = new Rect(0, 0, this.width, this.availableHeight);
        // Selecting box 1 again reruns its scroll and keypad update.
        if (this.secondEntryBox.isSelected()) {
            selectBox(1);
        }
        this.firstEntryBox.show();
        this.secondEntryBox.show();
        this.selectionOverlay.show();
        invalidate();
    }

    @Override
    public void selectSecondBox() {
        selectBox(1);
    }

    @Override
    public int getBoxLength(int box) {
        // Index 0 or 1 returns that box's mask length; any other index returns 0.
        if (box == 0) {
            return this.firstEntryBox.getMaskLength();
        }
        if (box != 1) {
            return 0;
        }
        return this.secondEntryBox.getMaskLength();
    }

    /**
     * Leaves the view unusable: child views are removed and several fields are nulled. Each bitmap
     * field is recycled only if it is not already recycled and is not the model's own bitmap, and
     * is nulled in all cases.
     */
    public void release() {
        this.firstEntryBox.release();
        this.secondEntryBox.release();
        this.selectionOverlay.recycleResources();
        this.paint = null;
        this.borderRect = null;
        removeAllViews();
        this.logoView = null;
        if (this.logoBitmap != null) {
            if (this.logoBitmap.isRecycled()) {
                this.logoBitmap = null;
            } else {
                // scaleBitmap may return the model's bitmap itself, and recycling it would break
                // that shared image for later users of the model.
                if (this.logoBitmap != this.model.getImage()) {
                    this.logoBitmap.recycle();
                }
                this.logoBitmap = null;
            }
        }
        if (this.backgroundBitmap != null) {
            if (this.backgroundBitmap.isRecycled()) {
                this.backgroundBitmap = null;
            } else {
                if (this.backgroundBitmap != this.model.getBackgroundImage()) {
                    this.backgroundBitmap.recycle();
                }
                this.backgroundBitmap = null;
            }
        }
    }
}
