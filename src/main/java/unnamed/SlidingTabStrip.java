/*
 * Draws the selected-tab indicator and a bottom border below a row of tab views. The owning layout
 * calls setScrollPosition with the current tab and the fraction scrolled toward the next one; the
 * method stores both values and invalidates the view. onDraw then blends the indicator's edges and
 * colour between the selected child and its neighbour. Colours come from customTabColorizer when
 * it is set, otherwise from the default colorizer's array.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.welretix.digitalrecorder.view.SlidingTabLayout;

public final class SlidingTabStrip extends LinearLayout {

  public static final class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
    public int[] indicatorColors;

    @Override
    public final int getIndicatorColor(int position) {
      // Cycles through the array by position, so with two colours position 3 uses index 1.
      return indicatorColors[position % indicatorColors.length];
    }
  }

  private final int borderThickness;
  private final Paint borderPaint;

  public final DefaultTabColorizer defaultTabColorizer;
  public SlidingTabLayout.TabColorizer customTabColorizer;

  private int selectedPosition;
  private float positionOffset;

  private final int indicatorThickness;
  private final Paint indicatorPaint;

  private final int borderColor;

  public SlidingTabStrip(Context context) {
    this(context, null);
  }

  private SlidingTabStrip(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A LinearLayout skips onDraw by default, so without this call the indicator would never be
    // painted.
    setWillNotDraw(false);

    final float density = getResources().getDisplayMetrics().density;
    TypedValue outValue = new TypedValue();
    context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
    final int foreground = outValue.data;
    int DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    // The border uses the theme foreground colour at alpha 0x26, 38 out of 255.
    borderColor = Color.argb(DEFAULT_BOTTOM_BORDER_COLOR_ALPHA,
        Color.red(foreground),
        Color.green(foreground),
        Color.blue(foreground));
    defaultTabColorizer = new DefaultTabColorizer();
    defaultTabColorizer.indicatorColors = new int[] {0xFF33B5E5};
    int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    borderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
    borderPaint = new Paint();
    borderPaint.setColor(borderColor);
    int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    // Dip values are scaled to pixels by density, so the 3-dip indicator is 6 px at density 2.
    indicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
    indicatorPaint = new Paint();
  }

  public final void setScrollPosition(int position, float positionOffset) {
    this.selectedPosition = position;
    this.positionOffset = positionOffset;
    invalidate();
  }

  @Override
  protected final void onDraw(Canvas canvas) {
    final int height = getHeight();
    final int childCount = getChildCount();
    final SlidingTabLayout.TabColorizer tc = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;
    // Thick colored underline below the current selection
    if (childCount > 0) {
      // selectedPosition must be a valid child index here, or getChildAt returns null.
      View selectedTitle = getChildAt(selectedPosition);
      int left = selectedTitle.getLeft();
      int right = selectedTitle.getRight();
      int color = tc.getIndicatorColor(selectedPosition);
      // Blends only while scrolling toward a next tab that exists; on the last tab the indicator
      // stays where it is.
      if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
        int nextColor = tc.getIndicatorColor(selectedPosition + 1);
        if (color != nextColor) {
          // Linear blend for each channel: at offset 0.25, moving from red 200 to red 100 gives
          // 0.25*100 + 0.75*200 = 175.
          color = Color.rgb(
              (int) (positionOffset * Color.red(nextColor) + (1f - positionOffset)
                  * Color.red(color)),
              (int) (positionOffset * Color.green(nextColor) + (1f - positionOffset)
                  * Color.green(color)),
              (int) (positionOffset * Color.blue(nextColor) + (1f - positionOffset)
                  * Color.blue(color)));
        }

        // Draw the selection partway between the tabs
        View nextTitle = getChildAt(selectedPosition + 1);
        // The edges move the same way: with left 0, next left 120 and offset 0.5, left becomes 60.
        left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset)
            * left);
        right = (int) (positionOffset * nextTitle.getRight()
            + (1.0f - positionOffset) * right);
      }
      indicatorPaint.setColor(color);
      // The indicator fills the bottom indicatorThickness pixels of the strip.
      canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
    }
    canvas.drawRect(0, height - borderThickness, getWidth(), height, borderPaint);
  }
}
