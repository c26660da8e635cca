/*
 * Background job that refreshes the cached poem list for one widget size. enqueue schedules one
 * unique request per size, and that request runs only when a network connection is available.
 * doWork checks that widgets of that size exist and that the stored state is due for a refresh. It
 * then fetches the feed for the configured source and hands the result, or null on failure, to
 * PoemWidgetStore.finishRefresh before re-rendering. A failed fetch still records the attempt, so
 * the store's retry interval paces later runs.
 */
package uts.sdk.modules.poemWidget;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PoemWidgetRefresh extends Worker {
  private static final String FEED = "https://poem-feed.example/poem-widget/feed";

  public PoemWidgetRefresh(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  /**
   * The work name is per size. With replace set, a pending or running request for that size is
   * cancelled in favour of this one; without it, an existing request stays and this one is
   * dropped.
   */
  static void enqueue(Context context, String size, boolean replace) {
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PoemWidgetRefresh.class)
      .setInputData(new Data.Builder().putString("size", size).build())
      .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .build();
    WorkManager.getInstance(context)
      .enqueueUniqueWork("poem_widget_" + size, replace
          ? ExistingWorkPolicy.REPLACE
          : ExistingWorkPolicy.KEEP, request);
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    String size = getInputData().getString("size");
    // Every exit returns success, so WorkManager never re-runs a request on its own, not even
    // after a failed fetch.
    if (size == null || !PoemWidgetProvider.hasWidgets(context, size)) return Result.success();

    String source = PoemWidgetStore.source(PoemWidgetStore.options(context, size));
    long now = System.currentTimeMillis();
    JSONObject state = PoemWidgetStore.state(context, size, source);
    if (!PoemWidgetStore.needsRefresh(state, now)) return Result.success();

    JSONObject feed = null;
    try {
      feed = load(source);
    } catch (IOException | JSONException error) {
      Log.w("PoemWidget", "Unable to load the poem feed: " + error.getClass().getSimpleName());
    }
    // A stopped job, for example one superseded by a REPLACE enqueue, saves nothing, so the newer
    // run owns the state.
    if (!isStopped()) {
      PoemWidgetStore.finishRefresh(context, size, source, now, feed);
      PoemWidgetProvider.render(context, size);
    }
    return Result.success();
  }

  private static JSONObject load(String source) throws IOException, JSONException {
    // source always comes from PoemWidgetStore.source, which yields only four fixed words, so it
    // is appended without URL encoding.
    HttpsURLConnection connection = (HttpsURLConnection) new URL(FEED + "?source=" + source).openConnection();
    try {
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      // Redirects are not followed, so a 3xx response fails the HTTP_OK check below and yields
      // null.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // The 64 KiB cap is checked before each write. For example, with 63 KiB buffered, a
          // further 4096-byte read exceeds it and throws IOException, which doWork logs and treats
          // as a null feed.
          if (output.size() + count > 64 * 1024) throw new IOException("Widget feed is too large");
          output.write(buffer, 0, count);
        }
        JSONObject feed = new JSONObject(output.toString("UTF-8"));
        // A body without a poems array is treated like a failed fetch.
        return feed.has("poems") && feed.optJSONArray("poems") != null ? feed : null;
      }
    } finally {
      connection.disconnect();
    }
  }
}
