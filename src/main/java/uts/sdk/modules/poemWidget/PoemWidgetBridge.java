/*
 * Backs the page's calls with plain values. Availability is the device's app-widget feature,
 * settings are one JSON string in the module's preferences, and previews are the provider's JSON
 * as text. Only writeSettings changes anything: it stores the text, then redraws both sizes and
 * replaces their refresh work.
 */
package uts.sdk.modules.poemWidget;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls behind Index.kt's functions.
 */
final class PoemWidgetBridge {
  private PoemWidgetBridge() {}

  static boolean isAvailable(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS);
  }

  static String readSettings(Context context) {
    // With nothing stored yet the reader gets the empty object "{}", never null.
    return PoemWidgetStore.preferences(context).getString("settings", "{}");
  }

  /**
   * Text that is not a JSON object is refused. Otherwise the placed widgets are redrawn at once and
   * each size's refresh replaces any pending one, so a changed source loads now.
   */
  static boolean writeSettings(Context context, String json) {
    try {
      // Only the shape is checked: the object's keys and values are stored exactly as given.
      new JSONObject(json);
    } catch (JSONException error) {
      return false;
    }
    PoemWidgetStore.preferences(context).edit().putString("settings", json).apply();
    for (String size : new String[] {PoemWidgetStore.COMPACT, PoemWidgetStore.WIDE}) {
      PoemWidgetProvider.render(context, size);
      PoemWidgetRefresh.enqueue(context, size, true);
    }
    return true;
  }

  static String readPreview(Context context, String size) {
    return PoemWidgetProvider.preview(context, size).toString();
  }
}
