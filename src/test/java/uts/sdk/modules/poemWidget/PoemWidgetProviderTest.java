/*
 * Drives the two widget sizes as the launcher would, starting offline so that each test first sees
 * the waiting state. The compact test sees the waiting text drawn, then replaced by a poem once
 * online and refreshed. The wide test sees the attribution and next button appear only after a
 * refresh, and a tap change the excerpt. The resize test stores a long poem directly and checks
 * that the redrawn excerpt bitmap stays within the pixel budget, for one size and for six.
 */
package uts.sdk.modules.poemWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.poemWidget.PoemWidgetHost.*;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoemWidgetProviderTest {
  /**
   * Text is searched for in the default colour because these tests never write settings.
   */
  private static final int TEXT = Color.parseColor(PoemWidgetStore.DEFAULT_TEXT);

  /** Offline until a test has seen the waiting widget, so that no refresh overtakes it. */
  @Before
  public void setUp() {
    start(false);
  }

  private static CharSequence excerpt(int id) {
    // The excerpt is drawn as a bitmap, so its text is read from the view's content description.
    return widgets().getViewFor(id).findViewById(R.id.poem_widget_excerpt).getContentDescription();
  }

  @Test
  public void compactWidgetShowsTheWaitingTextThenTheLoadedPoem() throws Exception {
    int id = place(PoemWidgetProvider.Compact.class, 1);
    assertEquals(context().getString(R.string.poem_widget_waiting), excerpt(id));
    assertTrue(shows(shown(id, R.id.poem_widget_excerpt), TEXT));
    online();
    awaitRefresh(PoemWidgetStore.COMPACT);
    assertNotEquals(context().getString(R.string.poem_widget_waiting), excerpt(id));
    assertTrue(shows(shown(id, R.id.poem_widget_excerpt), TEXT));
  }

  @Test
  public void wideWidgetShowsAuthorAndNextButtonWhichAdvances() throws Exception {
    int id = place(PoemWidgetProvider.Wide.class, 2);
    View next = widgets().getViewFor(id).findViewById(R.id.poem_widget_next);
    // Before any poem the button is gone and the attribution shows no bitmap, matching canAdvance
    // false.
    assertEquals(View.GONE, next.getVisibility());
    assertEquals(null, shown(id, R.id.poem_widget_attribution));
    online();
    awaitRefresh(PoemWidgetStore.WIDE);
    assertTrue(shows(shown(id, R.id.poem_widget_attribution), TEXT));
    CharSequence before = excerpt(id);
    // Fetched again after the refresh rather than reusing next, so the check is made on the
    // redrawn widget.
    next = widgets().getViewFor(id).findViewById(R.id.poem_widget_next);
    assertEquals(View.VISIBLE, next.getVisibility());
    next.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotEquals(before, excerpt(id));
  }

  private static Bitmap resize(int id, Bundle options) {
    AppWidgetManager.getInstance(context()).updateAppWidgetOptions(id, options);
    // The broadcast carries the options just stored and reaches onAppWidgetOptionsChanged, which
    // redraws with them.
    context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .setClass(context(), PoemWidgetProvider.Wide.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    shadowOf(Looper.getMainLooper()).idle();
    return shown(id, R.id.poem_widget_excerpt);
  }

  /** One size has the whole budget; six share it at 24,000 pixels each, 82% of it the verse's. */
  @Test
  public void resizedWidgetIsRedrawnWithinItsPixelBudget() throws Exception {
    int id = place(PoemWidgetProvider.Wide.class, 3);
    online();
    awaitRefresh(PoemWidgetStore.WIDE);
    // A poem of 20 repeats, 240 characters, is stored as a finished refresh for the original
    // source on today's day. That is long enough for the excerpt to fill the widget.
    PoemWidgetStore.finishRefresh(context(), PoemWidgetStore.WIDE, "original",
        System.currentTimeMillis(), new JSONObject().put("source", "original")
            .put("day", PoemWidgetStore.day(System.currentTimeMillis()))
            .put("poems", new JSONArray().put(new JSONObject().put("id", "long")
                .put("excerpt", "A long poem ".repeat(20)).put("author", "Someone"))));
    Bundle exact = new Bundle();
    // Equal minimum and maximum values give one exact size of 400 by 220.
    for (String key : new String[] {"appWidgetMinWidth", "appWidgetMaxWidth"}) exact.putInt(key, 400);
    for (String key : new String[] {"appWidgetMinHeight", "appWidgetMaxHeight"}) exact.putInt(key, 220);
    Bitmap whole = resize(id, exact);
    // 19,680 is 82% of 24,000. With one size, the excerpt bitmap gets more than a sixth's share
    // would allow.
    assertTrue(whole.getWidth() * whole.getHeight() > 19_680);
    ArrayList<SizeF> sizes = new ArrayList<>();
    // Six sizes one unit apart force six variants, each held to its share of the budget. The
    // excerpt must still fit within that share with its text visible.
    for (int i = 0; i < 6; i++) sizes.add(new SizeF(400 + i, 220));
    Bundle shared = new Bundle();
    shared.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes);
    Bitmap variant = resize(id, shared);
    assertTrue(variant.getWidth() * variant.getHeight() <= 19_680);
    assertTrue(shows(variant, TEXT));
  }
}
