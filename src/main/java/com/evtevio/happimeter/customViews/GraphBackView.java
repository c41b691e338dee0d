/*
 * Paints a graph background: a vertical line near the left edge and horizontal lines spaced 8dp
 * apart, counted up from the bottom edge.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

public class GraphBackView extends View {

  /**
   * Static, so the paint and spacing are shared by all instances and are taken from the context of
   * the first instance created.
   */
  private static Paint graphBackPaint;
  private static float lineSpaccing;

  public GraphBackView(Context context) {
    super(context);
    configure();
  }

  public GraphBackView(Context context, AttributeSet attrs) {
    super(context, attrs);
    configure();
  }

  public GraphBackView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    configure();
  }

  public GraphBackView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    configure();
  }

  private void configure() {
    if (graphBackPaint == null) {
      graphBackPaint = new Paint();
      graphBackPaint.setColor(ContextCompat.getColor(getContext(), R.color.textLight));
      lineSpaccing = HMUtils.dpToPx(8);
    }
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int width = getWidth();
    int height = getHeight();

    // left line
    canvas.drawLine(lineSpaccing / 2, 0, lineSpaccing / 2, height, graphBackPaint);

    // horizontal lines
    for (float i = height - 1; i > 0; i -= lineSpaccing) {
      canvas.drawLine(0, i, width, i, graphBackPaint);
    }
  }
}
