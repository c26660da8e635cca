/*
 * Pins the store's rules with fixed times and small handmade states, no network involved. state
 * builds a state with a source, day, attempt and fetch time, p0 selected, and n poems whose ids
 * are p0, p1 and so on. The tests show when a refresh is due: with nothing stored, after an
 * attempt stamped later than now, on a new day, or an hour after an attempt that left one poem.
 * Today's poems are readable only on their day and other sources' for under 48 hours. Results for
 * another source or from days before are not stored, and a failed load keeps the poems. Verse
 * splits into seven-character clauses.
 */
package uts.sdk.modules.poemWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uts.sdk.modules.poemWidget.PoemWidgetHost.context;

import java.time.Instant;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: when to refresh, what a refresh keeps, what is readable, verse. */
@RunWith(RobolectricTestRunner.class)
public class PoemWidgetRulesTest {
  /** Noon in Asia/Shanghai, so that an hour either way stays on the same day. */
  private static final long NOON = Instant.parse("2026-12-15T04:00:00Z").toEpochMilli();
  /**
   * One hour in milliseconds, 3,600,000.
   */
  private static final long HOUR = 60L * 60000;

  private static JSONObject state(String source, String day, long attemptedAt, int poems)
      throws Exception {
    JSONArray list = new JSONArray();
    for (int i = 0; i < poems; i++) list.put(new JSONObject().put("id", "p" + i).put("excerpt", "x"));
    return new JSONObject().put("source", source).put("day", day).put("attemptedAt", attemptedAt)
      .put("fetchedAt", attemptedAt).put("selectedId", "p0").put("poems", list);
  }

  @Test
  public void refreshIsDueOnANewDayOrHourlyWhileThePoemsAreStaleOrFew() throws Exception {
    String today = PoemWidgetStore.day(NOON);
    assertTrue(PoemWidgetStore.needsRefresh(new JSONObject(), NOON));
    // An attempt stamped after now counts as due.
    assertTrue(PoemWidgetStore.needsRefresh(state("original", today, NOON + 1, 2), NOON));
    assertFalse(PoemWidgetStore.needsRefresh(state("original", today, NOON - 2 * HOUR, 2), NOON));
    // With one poem, an attempt one millisecond short of an hour ago is not yet due, and exactly
    // an hour ago is. Two poems two hours old on the same day are not due at all.
    assertFalse(PoemWidgetStore.needsRefresh(state("original", today, NOON - HOUR + 1, 1), NOON));
    assertTrue(PoemWidgetStore.needsRefresh(state("original", today, NOON - HOUR, 1), NOON));
    // A stored day before today makes a refresh due even with two poems.
    assertTrue(PoemWidgetStore.needsRefresh(state("original", "2026-12-14", NOON - HOUR, 2), NOON));
  }

  @Test
  public void todayIsReadableOnItsDayAndOtherSourcesFor48Hours() throws Exception {
    // current returns the selected poem, p0 here.
    assertEquals("p0", PoemWidgetStore.current(state("today", "2026-12-15", NOON, 2), NOON).getString("id"));
    assertNull(PoemWidgetStore.current(state("today", "2026-12-14", NOON, 2), NOON));
    assertFalse(PoemWidgetStore.canAdvance(state("today", "2026-12-14", NOON, 2), NOON));
    // A popular state 47 hours old is still readable and, with two poems, can advance, though its
    // day lies two days back. At 48 hours it is no longer readable.
    assertTrue(PoemWidgetStore.canAdvance(state("popular", "2026-12-13", NOON - 47 * HOUR, 2), NOON));
    assertNull(PoemWidgetStore.current(state("popular", "2026-12-13", NOON - 48 * HOUR, 2), NOON));
    // One poem leaves nothing to advance to.
    assertFalse(PoemWidgetStore.canAdvance(state("popular", "2026-12-15", NOON, 1), NOON));
  }

  @Test
  public void finishedRefreshStoresOnlyCurrentResultsAndKeepsPoemsWhenTheLoadFails() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject feed = state("original", PoemWidgetStore.day(now), 0, 2);
    PoemWidgetStore.finishRefresh(context(), "wide", "popular", now, feed);
    // A result attempted three days ago is dropped as well, so the state is still empty after both
    // writes.
    PoemWidgetStore.finishRefresh(context(), "wide", "original", now - 3 * 24 * HOUR, feed);
    assertEquals("{}", PoemWidgetStore.state(context(), "wide", "original").toString());
    PoemWidgetStore.finishRefresh(context(), "wide", "original", now, feed);
    JSONObject loaded = PoemWidgetStore.state(context(), "wide", "original");
    // An empty poem list stamped 1 ms before the stored attempt changes nothing.
    PoemWidgetStore.finishRefresh(context(), "wide", "original", now - 1, new JSONObject(
        feed.toString()).put("poems", new JSONArray()));
    assertEquals(loaded.toString(), PoemWidgetStore.state(context(), "wide", "original").toString());
    // The sleep makes the next timestamp strictly later, so attemptedAt must grow.
    Thread.sleep(2);
    // A null feed stands for a failed load: the attempt time moves on and the poems stay.
    PoemWidgetStore.finishRefresh(context(), "wide", "original", System.currentTimeMillis(), null);
    JSONObject failed = PoemWidgetStore.state(context(), "wide", "original");
    assertTrue(failed.getLong("attemptedAt") > loaded.getLong("attemptedAt"));
    assertEquals(loaded.getJSONArray("poems").toString(), failed.getJSONArray("poems").toString());
  }

  @Test
  public void verseIsSevenCharacterClausesWrappedIntoRows() {
    // Counting each character as one unit makes row widths easy to trace.
    PoemWidgetVerse.Measure length = String::length;
    PoemWidgetVerse verse = PoemWidgetVerse.parse("两个黄鹂鸣翠柳，一行白鹭上青天。\n窗含西岭千秋雪，门泊东吴万里船。");
    // Width 16 fits a whole line of two 8-character clauses. Width 10 fits one clause per row, and
    // 3 caps the result at three rows.
    assertEquals(Arrays.asList("两个黄鹂鸣翠柳，一行白鹭上青天。", "窗含西岭千秋雪，门泊东吴万里船。"),
        verse.rows(16, length, 0));
    assertEquals(Arrays.asList("两个黄鹂鸣翠柳，", "一行白鹭上青天。", "窗含西岭千秋雪，"),
        verse.rows(10, length, 3));
    // A trailing clause cut off by an ellipsis is dropped, keeping the complete first clause.
    assertEquals(Arrays.asList("两个黄鹂鸣翠柳，"),
        PoemWidgetVerse.parse("两个黄鹂鸣翠柳，一行白鹭…").rows(100, length, 0));
    // Five-character clauses, prose and a fragment with no complete clause all give null.
    assertNull(PoemWidgetVerse.parse("春眠不觉晓，处处闻啼鸟。"));
    assertNull(PoemWidgetVerse.parse("The moon climbs slowly over the quiet hills."));
    assertNull(PoemWidgetVerse.parse("一行白鹭…"));
  }
}
