/*
 * Draws the poem widget in two sizes, each a receiver subclass fixed to its size, and answers the
 * widget host's broadcasts. Every draw starts from preview, which puts the current poem and
 * colours into JSON. views turns that JSON into a base RemoteViews with the background tint and,
 * for the wide size only, a next button. PoemWidgetVerseViews then fits the text to each widget's
 * size options. An update also queues that size's refresh, passing false where a settings write
 * passes true. The next broadcast advances the stored poem and redraws the wide widgets.
 */
package uts.sdk.modules.poemWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget of one size; the manifest registers Compact and Wide.
 */
public abstract class PoemWidgetProvider extends AppWidgetProvider {
  /**
   * Only the wide layout's next button sends this action, and only to the Wide receiver. onReceive
   * handles it before AppWidgetProvider can see it.
   */
  static final String ACTION_NEXT = "uts.sdk.modules.poemWidget.NEXT";

  private final String size;

  PoemWidgetProvider(String size) {
    this.size = size;
  }

  public static final class Compact extends PoemWidgetProvider {
    public Compact() {
      super(PoemWidgetStore.COMPACT);
    }
  }

  public static final class Wide extends PoemWidgetProvider {
    public Wide() {
      super(PoemWidgetStore.WIDE);
    }
  }

  private static int[] ids(Context context, String size) {
    // Any size other than WIDE, null included, is looked up as the compact receiver.
    Class<?> receiver = PoemWidgetStore.WIDE.equals(size) ? Wide.class : Compact.class;
    return AppWidgetManager.getInstance(context)
      .getAppWidgetIds(new ComponentName(context, receiver));
  }

  static boolean hasWidgets(Context context, String size) {
    return ids(context, size).length > 0;
  }

  static void render(Context context, String size) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = ids(context, size);
    if (ids.length == 0) return;
    PoemWidgetVerseViews views = views(context, size);
    // One views object serves all of the size's widgets. Each widget still gets its own
    // RemoteViews built from its own options, so widgets of different sizes are drawn differently.
    for (int id : ids) manager.updateAppWidget(id, views.forOptions(manager.getAppWidgetOptions(id)));
  }

  /**
   * What the size's widget shows now: the current poem, or the waiting text while there is no
   * readable one, and the size's colours as #RRGGBB.
   */
  static JSONObject preview(Context context, String size) {
    JSONObject options = PoemWidgetStore.options(context, size);
    JSONObject state = PoemWidgetStore.state(context, size, PoemWidgetStore.source(options));
    long now = System.currentTimeMillis();
    JSONObject poem = PoemWidgetStore.current(state, now);
    try {
      return new JSONObject()
        .put("excerpt", poem == null
            ? context.getString(R.string.poem_widget_waiting)
            : poem.optString("excerpt"))
        .put("author", poem == null ? "" : poem.optString("author"))
        .put("canAdvance", PoemWidgetStore.canAdvance(state, now))
        .put("background", hex(PoemWidgetStore.color(options, "background",
            PoemWidgetStore.DEFAULT_BACKGROUND)))
        .put("text", hex(PoemWidgetStore.color(options, "text", PoemWidgetStore.DEFAULT_TEXT)));
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  private static String hex(int color) {
    // Alpha is masked off, so the opaque colour 0xFF203040 gives "#203040".
    return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
  }

  private static PoemWidgetVerseViews views(Context context, String size) {
    JSONObject preview = preview(context, size);
    boolean wide = PoemWidgetStore.WIDE.equals(size);
    boolean canAdvance = preview.optBoolean("canAdvance");
    RemoteViews base = new RemoteViews(context.getPackageName(),
        wide ? R.layout.poem_widget_wide : R.layout.poem_widget_compact);
    // The tint is parsed back from the preview's own #RRGGBB text, so the preview and the drawn
    // widget always share one colour.
    base.setInt(R.id.poem_widget_surface, "setColorFilter",
        Color.parseColor(preview.optString("background")));
    if (wide) {
      // The button is hidden while canAdvance is false, as it is while the waiting text shows.
      base.setViewVisibility(R.id.poem_widget_next, canAdvance ? View.VISIBLE : View.GONE);
      // Request code 0 with FLAG_UPDATE_CURRENT makes all wide widgets share one pending intent.
      // From Android 12 the mutability flag must be named.
      base.setOnClickPendingIntent(R.id.poem_widget_next, PendingIntent.getBroadcast(context, 0,
          new Intent(ACTION_NEXT).setClass(context, Wide.class),
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
    String excerpt = preview.optString("excerpt");
    return new PoemWidgetVerseViews(context, base, excerpt, PoemWidgetVerse.parse(excerpt), wide,
        preview.optString("author"), canAdvance, Color.parseColor(preview.optString("text")));
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ACTION_NEXT.equals(intent.getAction())) {
      // Only wide widgets are redrawn after advancing, since only the wide layout carries the
      // button.
      PoemWidgetStore.advance(context);
      render(context, PoemWidgetStore.WIDE);
      return;
    }
    super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    // appWidgetIds is not used: render looks up every placed widget of this size itself.
    render(context, size);
    PoemWidgetRefresh.enqueue(context, size, false);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId,
      Bundle newOptions) {
    // Only the resized widget is redrawn, with the options the host just sent.
    manager.updateAppWidget(appWidgetId, views(context, size).forOptions(newOptions));
  }
}
