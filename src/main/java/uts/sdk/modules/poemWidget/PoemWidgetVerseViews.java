/*
 * Renders the poem excerpt, and in the wide form the author line, into bitmaps that fill a cloned
 * RemoteViews for each widget size the host reports. The constructor reads dimensions and paints
 * once, and every size variant reuses them. forOptions picks sizes from the options bundle and
 * calls atSize for each one, which lays out text and sets the image views. Excerpt layout uses
 * buildVerseLayout when a PoemWidgetVerse is present and buildGeneralLayout otherwise; the verse
 * path falls back to the general one when it gets no rows. A shared pixel budget is split across
 * the variants and passed to every render.
 */
package uts.sdk.modules.poemWidget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PoemWidgetVerseViews {

  /**
   * Smallest factor applied to the preferred text size; buildVerseLayout also divides the width by
   * it, so it can choose rows that fit once shrunk to this scale.
   */
  private static final float MINIMUM_TEXT_SCALE = 0.85F;
  /**
   * Host size lists longer than this skip per-size views and use the min/max path instead.
   */
  private static final int MAX_SIZE_VARIANTS = 16;
  /**
   * Pixel budget for all bitmaps of one forOptions result, divided among its size variants.
   */
  private static final int MAX_TOTAL_PIXELS = 140_000;

  private final RemoteViews base;
  private final String excerpt;
  private final PoemWidgetVerse verse;
  private final String author;
  private final boolean wide;
  private final boolean canAdvance;
  private final int foreground;
  /**
   * Default sizes are in dp and are used when the options bundle has no positive minimum width or
   * height.
   */
  private final float defaultWidth;
  private final float defaultHeight;
  private final float density;
  private final float lineSpacingAdd;
  /**
   * Holds the padding for both sides, hence the doubling below.
   */
  private final int horizontalPadding;
  /**
   * Vertical pixels taken by paddings, footer and attribution gap; the rest of the widget height
   * goes to the excerpt.
   */
  private final int heightWithoutPoem;
  private final int footerHeight;
  private final int maxLines;
  private final int iconAndGapWidth;
  /**
   * Subtracted from the author width only when canAdvance shows the next button.
   */
  private final int nextReserveWidth;
  private final Typeface typeface;
  private final TextPaint preferredPaint;
  private final TextPaint authorPaint;

  PoemWidgetVerseViews(final Context context, final RemoteViews base, final String excerpt,
      final PoemWidgetVerse verse, final boolean wide, final String author,
      final boolean canAdvance, final int foreground) {
    final Resources resources = context.getResources();
    this.base = base;
    // Null excerpt and author become empty, so the later isEmpty checks need no null test.
    this.excerpt = excerpt == null ? "" : excerpt;
    this.verse = verse;
    this.wide = wide;
    this.author = author == null ? "" : author;
    this.canAdvance = canAdvance;
    this.foreground = foreground;
    typeface = PoemWidgetGraphics.font(context);
    density = resources.getDisplayMetrics().density;
    // getDimension returns pixels, so dividing by density gives dp, the unit the options bundle
    // uses.
    defaultWidth = resources.getDimension(R.dimen.poem_widget_min_width) / density;
    defaultHeight = resources.getDimension(wide ? R.dimen.poem_widget_wide_min_height :
        R.dimen.poem_widget_compact_min_height) / density;

    lineSpacingAdd = resources.getDimension(R.dimen.poem_widget_line_spacing);
    horizontalPadding = resources.getDimensionPixelSize(R.dimen.poem_widget_horizontal_padding) * 2;
    final int topPadding = resources.getDimensionPixelSize(wide ?
        R.dimen.poem_widget_wide_vertical_padding : R.dimen.poem_widget_compact_vertical_padding);
    final int bottomPadding = resources.getDimensionPixelSize(wide ?
        R.dimen.poem_widget_wide_bottom_padding : R.dimen.poem_widget_compact_vertical_padding);
    footerHeight = wide ? resources.getDimensionPixelSize(R.dimen.poem_widget_footer_height) : 0;
    heightWithoutPoem = topPadding + bottomPadding + footerHeight + (wide ?
        resources.getDimensionPixelSize(R.dimen.poem_widget_attribution_gap) : 0);
    maxLines = wide ? 4 : 2;
    iconAndGapWidth = resources.getDimensionPixelSize(R.dimen.poem_widget_icon_size)
        + Math.round(7F * density);
    nextReserveWidth = resources.getDimensionPixelSize(R.dimen.poem_widget_next_button_width)
        + Math.round(6F * density);

    preferredPaint = PoemWidgetGraphics.createTextPaint(typeface, resources.getDimensionPixelSize(
        wide ? R.dimen.poem_widget_wide_text_size : R.dimen.poem_widget_compact_text_size),
        foreground);
    authorPaint = PoemWidgetGraphics.createTextPaint(typeface,
        resources.getDimensionPixelSize(R.dimen.poem_widget_attribution_text_size), foreground);

  }

  RemoteViews forOptions(final Bundle options) {
    // From Android 12 the host can list exact sizes under appWidgetSizes, and one view is built
    // per size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ArrayList<SizeF> sizes = options.getParcelableArrayList("appWidgetSizes");
      if (sizes != null && !sizes.isEmpty() && sizes.size() <= MAX_SIZE_VARIANTS) {
        final ArrayList<SizeF> validSizes = new ArrayList<>();
        for (SizeF size : sizes) {
          if (size.getWidth() > 0F && size.getHeight() > 0F) {
            validSizes.add(size);
          }
        }
        if (!validSizes.isEmpty()) {
          // Each variant gets an equal share, with a floor of 24,000: 4 sizes give 35,000 each,
          // while 8 sizes give 17,500, which is raised to 24,000.
          final int pixelBudget = Math.max(24_000, MAX_TOTAL_PIXELS / validSizes.size());
          final Map<SizeF, RemoteViews> variants = new LinkedHashMap<>();
          for (SizeF size : validSizes) {
            variants.put(size, atSize(size.getWidth(), size.getHeight(), pixelBudget));
          }
          // RemoteViews built from a size map lets the host pick the entry that best matches the
          // current size.
          return new RemoteViews(variants);
        }
      }
    }
    // Absent or non-positive minimums use the defaults, and absent maximums copy the minimums.
    final float minimumWidth = positiveSize(options, "appWidgetMinWidth", defaultWidth);
    final float maximumWidth = positiveSize(options, "appWidgetMaxWidth", minimumWidth);
    final float minimumHeight = positiveSize(options, "appWidgetMinHeight", defaultHeight);
    final float maximumHeight = positiveSize(options, "appWidgetMaxHeight", minimumHeight);
    // When min and max match, one view gets the whole budget; otherwise two views get half each.
    final boolean exact = minimumWidth == maximumWidth && minimumHeight == maximumHeight;
    final int pixelBudget = exact ? MAX_TOTAL_PIXELS : MAX_TOTAL_PIXELS / 2;
    // Portrait pairs the narrowest width with the tallest height, and landscape pairs the widest
    // width with the shortest height, in the (landscape, portrait) order the constructor takes.
    final RemoteViews portrait = atSize(minimumWidth, maximumHeight, pixelBudget);
    if (exact) {
      return portrait;
    }
    return new RemoteViews(atSize(maximumWidth, minimumHeight, pixelBudget), portrait);
  }

  private static float positiveSize(final Bundle options, final String key,
      final float fallback) {
    // getInt returns 0 for an absent key, so absent and non-positive values both take the
    // fallback.
    final int value = options.getInt(key);
    return value > 0 ? value : fallback;
  }

  private RemoteViews atSize(final float widthDp, final float heightDp, final int pixelBudget) {
    // Converts dp to pixels, then removes both paddings and a further ceil(density) pixels;
    // clamping to 1 keeps the width positive. At 110 dp, density 2 and 32 px padding, this gives
    // 220 - 32 - 2 = 186.
    final int boundedWidth = Math.max(1,
        (int) (widthDp * density) - horizontalPadding - (int) Math.ceil(density));
    final int boundedHeight = Math.max(1, (int) (heightDp * density) - heightWithoutPoem);
    // With an author shown, 82% goes to the excerpt and the rest to the footer, with a floor of
    // 8,000: 35,000 splits into 28,700 and 6,300, and the 6,300 is raised to 8,000.
    final int textBudget = wide && !author.isEmpty()
        ? (int) (pixelBudget * 0.82F) : pixelBudget;
    final int footerBudget = Math.max(8_000, pixelBudget - textBudget);

    final StaticLayout layout = buildExcerptLayout(boundedWidth, boundedHeight);
    final Bitmap excerptBitmap = layout == null ? null : PoemWidgetGraphics.renderLayout(layout,
        boundedWidth, boundedHeight, density, textBudget);

    // Clone so each size variant starts from the untouched base views.
    final RemoteViews views = base.clone();
    if (excerptBitmap != null) {
      views.setImageViewBitmap(R.id.poem_widget_excerpt, excerptBitmap);
      views.setViewVisibility(R.id.poem_widget_excerpt, View.VISIBLE);
    } else {
      views.setViewVisibility(R.id.poem_widget_excerpt, View.INVISIBLE);
    }
    // Set even without a bitmap, so the excerpt text is still available to accessibility services.
    views.setContentDescription(R.id.poem_widget_excerpt, excerpt);

    // The compact form has no attribution to fill.
    if (!wide) {
      return views;
    }

    if (author.isEmpty()) {
      views.setViewVisibility(R.id.poem_widget_attribution, View.INVISIBLE);
      views.setContentDescription(R.id.poem_widget_attribution, "");
      return views;
    }

    final int nextWidth = canAdvance ? nextReserveWidth : 0;
    // The author line excludes the icon and gap, and the next-button reserve only when it is
    // shown.
    final int availableAuthorWidth = Math.max(1,
        boundedWidth - iconAndGapWidth - nextWidth);
    final StaticLayout authorLayout = PoemWidgetGraphics.buildLayout(author, authorPaint,
        availableAuthorWidth, 1, 0F, true);
    final Bitmap authorBitmap = PoemWidgetGraphics.renderLayout(authorLayout,
        availableAuthorWidth, Math.max(1, footerHeight), density, footerBudget);
    if (authorBitmap != null) {
      views.setImageViewBitmap(R.id.poem_widget_attribution, authorBitmap);
      views.setViewVisibility(R.id.poem_widget_attribution, View.VISIBLE);
    } else {
      views.setViewVisibility(R.id.poem_widget_attribution, View.INVISIBLE);
    }
    views.setContentDescription(R.id.poem_widget_attribution, author);
    return views;
  }

  private StaticLayout buildExcerptLayout(final int width, final int height) {
    if (excerpt.isEmpty()) {
      return null;
    }
    if (verse != null) {
      return buildVerseLayout(width, height);
    }
    return buildGeneralLayout(width, height);
  }

  private StaticLayout buildVerseLayout(final int width, final int height) {
    // Rows are chosen for width / 0.85, so a width of 170 accepts rows up to 200 px at the
    // preferred size, which the scale below then shrinks.
    final List<String> rows = verse.rows(width / MINIMUM_TEXT_SCALE,
        preferredPaint::measureText, maxLines);
    if (rows.isEmpty()) {
      return buildGeneralLayout(width, height);
    }

    // Starting at 1 keeps the width division below from dividing by zero.
    float widestRow = 1F;
    for (String row : rows) {
      widestRow = Math.max(widestRow, preferredPaint.measureText(row));
    }
    // getFontMetricsInt(null) returns the font's recommended line spacing in pixels, used as the
    // height of one line.
    final float metricHeight = Math.max(1F, preferredPaint.getFontMetricsInt(null));
    // Scales down until the widest row fits the width and one line fits the height, and never
    // enlarges. With widest 240 and width 200, the scale is 0.833, and MINIMUM_TEXT_SCALE is not
    // enforced here.
    final float scale = Math.min(1F, Math.min(width / widestRow, height / metricHeight));

    final TextPaint paint = PoemWidgetGraphics.createTextPaint(typeface,
        Math.max(1F, preferredPaint.getTextSize() * scale), foreground);
    // The first row is always kept, even if it alone overflows.
    final StringBuilder content = new StringBuilder(rows.get(0));
    StaticLayout acceptedLayout = PoemWidgetGraphics.buildLayout(content.toString(), paint,
        width, 1, lineSpacingAdd, true);

    // A dynamic row should appear only when the complete rendered verse still fits.
    for (int row = 1; row < rows.size(); row++) {
      content.append('\n').append(rows.get(row));
      final int lines = row + 1;
      final StaticLayout candidate = PoemWidgetGraphics.buildLayout(content.toString(), paint,
          width, lines, lineSpacingAdd, false);
      // Stops at the first added row that overflows the height or wraps, so only whole rows that
      // fit are shown.
      if (candidate.getHeight() > height || candidate.getLineCount() != lines) {
        break;
      }
      acceptedLayout = candidate;
    }
    return acceptedLayout;
  }

  private StaticLayout buildGeneralLayout(final int width, final int height) {
    TextPaint paint = preferredPaint;
    StaticLayout layout = PoemWidgetGraphics.buildLayout(excerpt, paint, width, maxLines,
        lineSpacingAdd, true);
    if (layout.getHeight() > height) {
      // Shrinks in proportion to the overflow, but not below the minimum: a 120 px layout in 90 px
      // gives 0.75, clamped to 0.85.
      final float scale = Math.max(MINIMUM_TEXT_SCALE,
          (float) height / Math.max(1, layout.getHeight()));
      paint = PoemWidgetGraphics.createTextPaint(typeface,
          Math.max(1F, preferredPaint.getTextSize() * scale), foreground);
      layout = PoemWidgetGraphics.buildLayout(excerpt, paint, width, maxLines, lineSpacingAdd,
          true);
      // If the proportional size still overflows, retry at the minimum scale; this is skipped when
      // that scale was just used.
      if (layout.getHeight() > height && scale > MINIMUM_TEXT_SCALE) {
        paint = PoemWidgetGraphics.createTextPaint(typeface,
            Math.max(1F, preferredPaint.getTextSize() * MINIMUM_TEXT_SCALE), foreground);
        layout = PoemWidgetGraphics.buildLayout(excerpt, paint, width, maxLines, lineSpacingAdd,
            true);
      }
    }
    // Then drops one line at a time until the layout fits; a single-line layout is returned even
    // if it is still too tall.
    for (int lines = Math.min(maxLines, layout.getLineCount()); lines > 1
        && layout.getHeight() > height; lines--) {
      layout = PoemWidgetGraphics.buildLayout(excerpt, paint, width, lines - 1, lineSpacingAdd,
          true);
    }
    return layout;
  }
}
