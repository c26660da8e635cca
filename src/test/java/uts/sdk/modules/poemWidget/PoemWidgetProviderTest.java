package uts.sdk.modules.poemWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static uts.sdk.modules.poemWidget.PoemWidgetHost.*;

import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoemWidgetProviderTest {
  @Before
  public void setUp() {
    start();
  }

  @Test
  public void compactWidgetShowsWaitingThenPoem() throws Exception {
    int id = place(PoemWidgetProvider.Compact.class, 1);
    assertEquals(context().getString(R.string.poem_widget_waiting),
        widgets().getViewFor(id).findViewById(R.id.poem_widget_excerpt).getContentDescription());
    awaitRefresh("compact");
    View view = widgets().getViewFor(id);
    CharSequence excerpt = view.findViewById(R.id.poem_widget_excerpt).getContentDescription();
    assertNotEquals(context().getString(R.string.poem_widget_waiting), excerpt);
    assertTrue(shows(shown(id, R.id.poem_widget_excerpt), Color.parseColor(PoemWidgetStore.DEFAULT_TEXT)));
  }
}
