/*
 * Turns text into bitmaps for the widget. createTextPaint gives a paint with the bundled font,
 * size and colour, and buildLayout wraps the text to a width and caps its lines. renderLayout then
 * draws that layout into a bitmap whose pixel count stays under a budget. The bitmap covers only
 * the width passed to renderLayout, so a wider layout is clipped.
 */
package uts.sdk.modules.poemWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

final class PoemWidgetGraphics {
  private PoemWidgetGraphics() {}

  static Typeface font(Context context) {
    return context.getResources().getFont(R.font.huiwen_mincho);
  }

  static TextPaint createTextPaint(Typeface typeface, float size, int color) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(typeface);
    paint.setTextSize(size);
    paint.setColor(color);
    return paint;
  }

  /**
   * Without ellipsize a longer text keeps its extra lines, so callers can see that it wrapped.
   */
  static StaticLayout buildLayout(String text, TextPaint paint, int width, int maxLines,
      float lineSpacingAdd, boolean ellipsize) {
    StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
      .setLineSpacing(lineSpacingAdd, 1F)
      .setIncludePad(false)
      .setMaxLines(maxLines);
    if (ellipsize) builder.setEllipsize(TextUtils.TruncateAt.END);
    return builder.build();
  }

  /**
   * The layout is drawn into a transparent bitmap of at most width x height, scaled down so that it
   * holds at most pixelBudget pixels. The bitmap's density is lowered by the same scale, so it is
   * still shown at the layout's size. Nothing to draw gives null.
   */
  static Bitmap renderLayout(StaticLayout layout, int width, int height, float density,
      int pixelBudget) {
    int contentHeight = Math.min(height, layout.getHeight());
    if (layout.getText().length() == 0 || width <= 0 || contentHeight <= 0) return null;
    // Example: a 400 x 220 layout with a 24,000-pixel budget gives scale sqrt(24000 / 88000) ≈
    // 0.522, which is a 208 x 114 bitmap of 23,712 pixels. A layout already under budget keeps
    // scale 1.
    float scale = (float) Math.min(1D,
        Math.sqrt((double) pixelBudget / ((double) width * contentHeight)));
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)),
        Math.max(1, (int) (contentHeight * scale)), Bitmap.Config.ARGB_8888);
    // At density 2 and scale 0.5 the bitmap is marked 160 dpi. A view on a density-2 screen
    // therefore shows it at twice its pixel size, which is the layout's own size.
    bitmap.setDensity(Math.max(1, Math.round(DisplayMetrics.DENSITY_DEFAULT * density * scale)));
    Canvas canvas = new Canvas(bitmap);
    canvas.scale(scale, scale);
    layout.draw(canvas);
    return bitmap;
  }
}
