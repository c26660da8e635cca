/*
 * Checks the page's four calls as Index.kt exposes them, in both their plain and ByJs forms, on a
 * Robolectric app started by PoemWidgetHost. Availability follows the shadow package manager's
 * feature flag. Settings read back as written unless they are not a JSON object. A settings write
 * redraws a placed widget and replaces its queued refresh. The preview reports the waiting text
 * and default colours before a refresh, and the loaded poem and chosen colours after it.
 */
package uts.sdk.modules.poemWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.poemWidget.PoemWidgetHost.*;

import android.content.pm.PackageManager;

import androidx.work.WorkManager;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's calls, through Index.kt as the app runtime hands it the application. */
@RunWith(RobolectricTestRunner.class)
public class PoemWidgetBridgeTest {
  /**
   * Only the wide size is configured: the today source, plus a text colour that the drawn bitmaps
   * are searched for.
   */
  private static final String SETTINGS =
      "{\"wide\":{\"source\":\"today\",\"background\":\"#203040\",\"text\":\"#F0F0F0\"}}";

  @Test
  public void availableAsTheDeviceDeclaresAppWidgets() {
    shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, true);
    assertTrue(IndexKt.isPoemWidgetAvailableByJs());
    shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, false);
    assertFalse(IndexKt.isPoemWidgetAvailable());
  }

  @Test
  public void settingsAreReadBackAndMalformedOnesRefused() {
    start();
    assertEquals("{}", IndexKt.readPoemWidgetSettingsByJs());
    assertTrue(IndexKt.writePoemWidgetSettingsByJs(SETTINGS));
    // An array and a cut-off object are both refused, and the final read shows neither replaced
    // SETTINGS.
    assertFalse(IndexKt.writePoemWidgetSettings("[\"wide\"]"));
    assertFalse(IndexKt.writePoemWidgetSettings("{\"wide\":"));
    assertEquals(SETTINGS, IndexKt.readPoemWidgetSettings());
  }

  @Test
  public void writtenSettingsRedrawThePlacedWidgetAndReplaceItsRefresh() throws Exception {
    // Offline, so the refresh queued by placing the widget cannot run before the settings are
    // written.
    start(false);
    int id = place(PoemWidgetProvider.Wide.class, 1);
    WorkManager work = WorkManager.getInstance(context());
    // The id of the refresh that placing the widget queued; the write must remove it.
    UUID placed = work.getWorkInfosForUniqueWork("poem_widget_wide").get().get(0).getId();
    IndexKt.writePoemWidgetSettings(SETTINGS);
    // The excerpt is redrawn in the new text colour at once, before any refresh has run.
    assertTrue(shows(shown(id, R.id.poem_widget_excerpt), 0xF0F0F0));
    // A null WorkInfo for the old id shows that the write replaced the refresh rather than adding
    // a second one.
    assertNull(work.getWorkInfoById(placed).get());
    online();
    awaitRefresh(PoemWidgetStore.WIDE);
    // The refresh stored its result under feed_wide, using the source taken from the written
    // settings.
    assertEquals("today", new JSONObject(
        PoemWidgetStore.preferences(context()).getString("feed_wide", "{}")).getString("source"));
    assertTrue(shows(shown(id, R.id.poem_widget_attribution), 0xF0F0F0));
  }

  @Test
  public void previewDescribesTheWaitingWidgetThenTheLoadedPoem() throws Exception {
    start();
    JSONObject waiting = new JSONObject(IndexKt.readPoemWidgetPreviewByJs("wide"));
    assertEquals(context().getString(R.string.poem_widget_waiting), waiting.getString("excerpt"));
    // The defaults are compared with the strings the preview returns, so they are #RRGGBB text.
    assertEquals(PoemWidgetStore.DEFAULT_BACKGROUND, waiting.getString("background"));
    assertEquals(PoemWidgetStore.DEFAULT_TEXT, waiting.getString("text"));
    assertFalse(waiting.getBoolean("canAdvance"));
    IndexKt.writePoemWidgetSettings(SETTINGS);
    int id = place(PoemWidgetProvider.Wide.class, 1);
    awaitRefresh(PoemWidgetStore.WIDE);
    JSONObject poem = new JSONObject(IndexKt.readPoemWidgetPreview("wide"));
    // The excerpt view's content description holds the drawn text, so this ties the preview to the
    // widget.
    assertEquals(widgets().getViewFor(id).findViewById(R.id.poem_widget_excerpt)
        .getContentDescription(), poem.getString("excerpt"));
    assertNotEquals("", poem.getString("author"));
    assertTrue(poem.getBoolean("canAdvance"));
    assertEquals("#203040", poem.getString("background"));
    assertEquals("#F0F0F0", poem.getString("text"));
  }
}
