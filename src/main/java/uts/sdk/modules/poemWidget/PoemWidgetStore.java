/*
 * Keeps widget settings and per-size feed state as JSON strings in one SharedPreferences file, and
 * decides when to fetch, which poem to show and how to rotate. State for a size lives under
 * feed_<size> and is ignored when its source differs from the current setting. Days are compared
 * as calendar dates in the Asia/Shanghai zone, so refresh, expiry and selection all roll over at
 * that midnight. finishRefresh and advance are synchronized on the class, so their
 * read-modify-write of saved state does not interleave.
 */
package uts.sdk.modules.poemWidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PoemWidgetStore {
  static final String COMPACT = "compact";
  static final String WIDE = "wide";
  static final String DEFAULT_BACKGROUND = "#F5EFE5";
  static final String DEFAULT_TEXT = "#302820";
  static final long RETRY_INTERVAL = 60L * 60000;
  /**
   * Cached poems from any source other than today stay readable for 48 hours after fetchedAt.
   */
  private static final long CACHE_LIFETIME = 48L * 60 * 60000;
  private static final Random RANDOM = new Random();

  static String day(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
    return format.format(new Date(time));
  }

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("poem_widget", Context.MODE_PRIVATE);
  }

  /**
   * Malformed stored text yields an empty object, so callers see missing keys instead of
   * exceptions.
   */
  static JSONObject json(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  static JSONObject options(Context context, String size) {
    JSONObject settings = json(preferences(context).getString("settings", "{}"));
    JSONObject options = settings.optJSONObject(size);
    return options == null ? new JSONObject() : options;
  }

  /**
   * Any unknown or missing source falls back to original, so callers only ever see four values.
   */
  static String source(JSONObject options) {
    String source = options.optString("source");
    return "popular".equals(source) || "today".equals(source) || "repost".equals(source)
      ? source
      : "original";
  }

  /**
   * Only the six-digit #RRGGBB form is accepted from options; short forms, alpha and colour names
   * fall back to the given default.
   */
  static int color(JSONObject options, String key, String fallback) {
    String color = options == null ? "" : options.optString(key);
    if (!color.matches("#[0-9a-fA-F]{6}")) color = fallback;
    return Color.parseColor(color);
  }

  static JSONObject state(Context context, String size, String source) {
    JSONObject state = json(preferences(context).getString("feed_" + size, "{}"));
    // Discarded state reads attemptedAt as 0, a 1970 day, so needsRefresh returns true and the new
    // source is fetched at once.
    return source.equals(state.optString("source")) ? state : new JSONObject();
  }

  static boolean needsRefresh(JSONObject state, long now) {
    long attemptedAt = state.optLong("attemptedAt");
    // The first check of each day always refreshes, as does one after the clock moved backwards.
    // Within the same day a retry needs a stale day or fewer than two poems, and at least one hour
    // since the last attempt. For example, a 09:00 attempt that got no feed is retried at 10:00 or
    // later.
    if (!day(now).equals(day(attemptedAt)) || attemptedAt > now) return true;
    return (!day(now).equals(state.optString("day")) || poems(state).length() < 2)
      && now - attemptedAt >= RETRY_INTERVAL;
  }

  private static boolean isReadable(JSONObject state, long now) {
    // Poems from the today source are shown only on the day they were fetched for; other sources
    // are shown until CACHE_LIFETIME lapses.
    if ("today".equals(state.optString("source"))) {
      return day(now).equals(state.optString("day"));
    }
    return now - state.optLong("fetchedAt") < CACHE_LIFETIME;
  }

  private static JSONArray poems(JSONObject state) {
    JSONArray poems = state.optJSONArray("poems");
    return poems == null ? new JSONArray() : poems;
  }

  /**
   * Returns null when the cache is unreadable or when selectedId matches no poem.
   */
  static JSONObject current(JSONObject state, long now) {
    return isReadable(state, now)
      ? find(poems(state), state.optString("selectedId"))
      : null;
  }

  static boolean canAdvance(JSONObject state, long now) {
    return isReadable(state, now) && poems(state).length() > 1;
  }

  private static JSONObject find(JSONArray poems, String id) {
    for (int i = 0; i < poems.length(); i += 1) {
      JSONObject poem = poems.optJSONObject(i);
      if (poem != null && id.equals(poem.optString("id"))) return poem;
    }
    return null;
  }

  /**
   * Picks a random id other than exclude, skipping entries without an id. If none remain, it keeps
   * exclude when that id is still in the list and otherwise returns an empty string. For example,
   * a one-poem list whose id equals exclude returns that same id.
   */
  private static String select(JSONArray poems, String exclude) {
    List<String> candidates = new ArrayList<>();
    for (int i = 0; i < poems.length(); i += 1) {
      JSONObject poem = poems.optJSONObject(i);
      if (poem == null) continue;
      String id = poem.optString("id");
      if (!id.isEmpty() && !exclude.equals(id)) candidates.add(id);
    }
    if (candidates.isEmpty()) return find(poems, exclude) == null ? "" : exclude;
    return candidates.get(RANDOM.nextInt(candidates.size()));
  }

  private static void save(Context context, String size, JSONObject state) {
    preferences(context).edit().putString("feed_" + size, state.toString()).apply();
  }

  static synchronized void finishRefresh(Context context, String size, String startedSource,
      long startedAt, JSONObject feed) {
    // The time is read again here because the fetch may have crossed midnight since startedAt.
    long now = System.currentTimeMillis();
    String currentSource = source(options(context, size));
    // Ignore results whose source no longer matches the widget settings.
    if (!startedSource.equals(currentSource)) return;
    // Ignore results from a refresh started on a previous day.
    if (!day(startedAt).equals(day(now))) return;
    JSONObject state = state(context, size, startedSource);
    // A later attempt has already been recorded.
    if (state.optLong("attemptedAt") > startedAt) return;
    String today = day(now);
    try {
      state.put("source", startedSource);
      // attemptedAt is written even when feed is null, so a failed fetch still starts the one-hour
      // retry interval.
      state.put("attemptedAt", now);
      // A feed is accepted only if it names the same source and today's date. Otherwise only the
      // attempt is recorded and the earlier poems stay.
      if (feed != null && startedSource.equals(feed.optString("source"))
          && today.equals(feed.optString("day"))) {
        JSONArray poems = feed.getJSONArray("poems");
        String selected = state.optString("selectedId");
        // Within a day the shown poem is kept if the new list still holds it. On a new day, or
        // when it has vanished, another poem is picked, avoiding the previous id where possible.
        if (!today.equals(state.optString("day")) || find(poems, selected) == null) {
          selected = select(poems, selected);
        }
        state.put("selectedId", selected);
        state.put("day", today);
        state.put("fetchedAt", now);
        state.put("poems", poems);
      }
      save(context, size, state);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Rotation applies only to the wide size, using its current source. It needs a readable cache
   * with at least two poems, otherwise nothing changes.
   */
  static synchronized void advance(Context context) {
    JSONObject state = state(context, WIDE, source(options(context, WIDE)));
    long now = System.currentTimeMillis();
    if (!canAdvance(state, now)) return;
    try {
      state.put("selectedId", select(poems(state), state.optString("selectedId")));
      save(context, WIDE, state);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }
}
