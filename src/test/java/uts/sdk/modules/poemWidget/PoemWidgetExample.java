/*
 * Runs the module end to end once and prints its results instead of asserting them. It places a
 * compact and a wide widget and writes the settings from the settings system property, if one is
 * given. Each widget is saved as a PNG before and after both refreshes, and both previews are
 * printed. It then taps the wide widget's next button and saves and prints again. Without the
 * property the settings stay as stored.
 */
package uts.sdk.modules.poemWidget;

import static org.robolectric.Shadows.shadowOf;
import static uts.sdk.modules.poemWidget.PoemWidgetHost.*;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README.md): the hosts' part, then the page's calls to Index.kt, with the settings
 * JSON of -Dsettings. It prints what each call returned and the PNG files of the drawn widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class PoemWidgetExample {
  @Test
  public void run() throws Exception {
    shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_APP_WIDGETS, true);
    start();
    int compact = place(PoemWidgetProvider.Compact.class, 1);
    int wide = place(PoemWidgetProvider.Wide.class, 2);
    System.out.println("isPoemWidgetAvailable() = " + IndexKt.isPoemWidgetAvailable());
    String settings = System.getProperty("settings");
    if (settings != null) {
      System.out.println("writePoemWidgetSettings(" + settings + ") = "
          + IndexKt.writePoemWidgetSettings(settings));
    }
    System.out.println("readPoemWidgetSettings() = " + IndexKt.readPoemWidgetSettings());
    save(compact, "compact-before"); save(wide, "wide-before");
    awaitRefresh(PoemWidgetStore.COMPACT);
    awaitRefresh(PoemWidgetStore.WIDE);
    save(compact, "compact-after"); save(wide, "wide-after");
    for (String size : new String[] {PoemWidgetStore.COMPACT, PoemWidgetStore.WIDE}) {
      System.out.println("readPoemWidgetPreview(" + size + ") = " + IndexKt.readPoemWidgetPreview(size));
    }
    // The page's own request for the next poem, with "page" as its argument; its result is only
    // printed.
    System.out.println("requestPoemWidgetNext(page) = " + IndexKt.requestPoemWidgetNext("page"));
    widgets().getViewFor(wide).findViewById(R.id.poem_widget_next).performClick();
    // The click sends the next broadcast. Idling the main looper delivers it to the Wide receiver
    // before the picture is taken.
    shadowOf(Looper.getMainLooper()).idle();
    save(wide, "wide-next");
    System.out.println("readPoemWidgetPreview(wide) after next = " + IndexKt.readPoemWidgetPreview("wide"));
  }

  /** Draws the widget's view at its provider's minimum size into target/poem-widget-NAME.png. */
  private static void save(int id, String name) throws Exception {
    View view = widgets().getViewFor(id);
    // Both sizes share the minimum width. Only the height differs, chosen by whether the name
    // starts with "wide".
    int width = context().getResources().getDimensionPixelSize(R.dimen.poem_widget_min_width);
    int height = context().getResources().getDimensionPixelSize(name.startsWith("wide")
        ? R.dimen.poem_widget_wide_min_height : R.dimen.poem_widget_compact_min_height);
    // Exact measure specs make the view take precisely the minimum size before it is drawn.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so the target folder must already exist or
    // FileOutputStream throws.
    File file = new File("target/poem-widget-" + name + ".png");
    try (FileOutputStream output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("wrote " + file.getAbsolutePath());
  }
}
