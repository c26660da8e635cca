/*
 * Acts out what Android, the launcher and WorkManager do around the module, so tests can drive it
 * from outside. start resets the WorkManager and androidx.startup singletons and reruns
 * InitializationProvider, so each test gets a WorkManager initialised as at app launch. online
 * fakes a validated Wi-Fi network and tells the registered callbacks. place binds a widget id and
 * sends the update broadcast, and awaitRefresh polls a size's unique refresh work. shown and shows
 * inspect the drawn bitmaps. Call start before place or awaitRefresh, since an update queues work
 * on the WorkManager it sets up.
 */
package uts.sdk.modules.poemWidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the hosts' part for the tests and the example: the device online, the app started as Android
 * starts it, the launcher placing widgets, and WorkManager running the refresh.
 */
final class PoemWidgetHost {
  private PoemWidgetHost() {}

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** Starts the app as Android does; WorkManager's singleton outlives a test, so anew each time. */
  static void start(boolean online) {
    // Once all three are cleared, InitializationProvider runs the initializers again instead of
    // finding them done, and WorkManager is built anew.
    WorkManagerImpl.setDelegate(null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    // Going online first means WorkManager starts with the network already present.
    if (online) online();
    Robolectric.setupContentProvider(InitializationProvider.class);
  }

  static void start() {
    start(true);
  }

  /** A validated Wi-Fi network, announced to those listening as a device does. */
  static void online() {
    ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // Both the older active NetworkInfo and the network's capabilities are set, so either way of
    // asking sees Wi-Fi online.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    Network network = connectivity.getActiveNetwork();
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    // Listeners that registered while the device was offline learn of the network here, as a
    // device would announce it.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onCapabilitiesChanged(network, capabilities);
    }
  }

  static ShadowAppWidgetManager widgets() {
    return shadowOf(AppWidgetManager.getInstance(context()));
  }

  /** Places a widget of the receiver's size and sends it the launcher's update. */
  static int place(Class<? extends AppWidgetProvider> receiver, int id) {
    ComponentName component = new ComponentName(context(), receiver);
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = component;
    // addBoundWidget registers the provider info and bindAppWidgetId ties the id to the receiver.
    // Together they let getAppWidgetIds for that component find the widget.
    widgets().addBoundWidget(id, info);
    widgets().bindAppWidgetId(id, component);
    // The update carries the new id, as a launcher's placement would. Idling the main looper then
    // runs onUpdate.
    context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setClass(context(), receiver).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    shadowOf(Looper.getMainLooper()).idle();
    return id;
  }

  /** Lets WorkManager run until the size's refresh has finished. */
  static void awaitRefresh(String size) throws Exception {
    // Polls every 50 ms for at most 30 seconds, idling the main looper on each pass so that
    // main-thread steps can run.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      List<WorkInfo> infos = WorkManager.getInstance(context())
          .getWorkInfosForUniqueWork("poem_widget_" + size).get();
      // An empty list means nothing is queued yet, so waiting goes on. Otherwise every entry under
      // the name must be finished: succeeded, failed or cancelled.
      if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())) {
        // One more idle lets anything the finished work posted to the main thread, such as a
        // redraw, run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the " + size + " refresh did not finish");
  }

  /** The bitmap that a widget's image view shows, or null. */
  static Bitmap shown(int widget, int view) {
    ImageView image = widgets().getViewFor(widget).findViewById(view);
    // Null when the image is hidden or holds no bitmap, as the wide widget's attribution does
    // before a poem arrives.
    return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
        ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
  }

  /** Whether a bitmap has a mostly opaque pixel of about the colour: text, anti-aliased. */
  static boolean shows(Bitmap bitmap, int color) {
    for (int x = 0; x < bitmap.getWidth(); x++) {
      for (int y = 0; y < bitmap.getHeight(); y++) {
        int pixel = bitmap.getPixel(x, y);
        // Alpha above 0x80 means more than half opaque. A summed RGB difference below 24 allows
        // for anti-aliased edges: 0xECF0F0 against 0xF0F0F0 differs by 4 and matches.
        if (pixel >>> 24 > 0x80 && Math.abs(Color.red(pixel) - Color.red(color))
            + Math.abs(Color.green(pixel) - Color.green(color))
            + Math.abs(Color.blue(pixel) - Color.blue(color)) < 24) return true;
      }
    }
    return false;
  }
}
