package uts.sdk.modules.poemWidget;

public final class R {
  private R() {}

  public static final class drawable {
    public static int poem_widget_surface = 2131165409;
    public static int poem_widget_icon = 2131165407;
    public static int poem_widget_next_icon = 2131165408;

    private drawable() {}
  }

  public static final class dimen {
    public static int poem_widget_min_width = 2131099782;
    public static int poem_widget_compact_min_height = 2131099774;
    public static int poem_widget_wide_min_height = 2131099786;
    public static int poem_widget_icon_size = 2131099780;
    public static int poem_widget_next_button_width = 2131099784;
    public static int poem_widget_icon_radius = 2131099779;
    public static int poem_widget_horizontal_padding = 2131099778;
    public static int poem_widget_compact_vertical_padding = 2131099776;
    public static int poem_widget_wide_vertical_padding = 2131099788;
    public static int poem_widget_wide_bottom_padding = 2131099785;
    public static int poem_widget_footer_height = 2131099777;
    public static int poem_widget_attribution_gap = 2131099772;
    public static int poem_widget_next_button_height = 2131099783;
    public static int poem_widget_compact_text_size = 2131099775;
    public static int poem_widget_wide_text_size = 2131099787;
    public static int poem_widget_attribution_text_size = 2131099773;
    public static int poem_widget_line_spacing = 2131099781;

    private dimen() {}
  }

  public static final class font {
    public static int huiwen_mincho = 2131230720;

    private font() {}
  }

  public static final class id {
    public static int poem_widget_root = 2131296534;
    public static int poem_widget_surface = 2131296535;
    public static int poem_widget_icon = 2131296532;
    public static int poem_widget_next = 2131296533;
    public static int poem_widget_footer = 2131296531;
    public static int poem_widget_excerpt = 2131296530;
    public static int poem_widget_attribution = 2131296529;

    private id() {}
  }

  public static final class layout {
    public static int poem_widget_compact = 2131492957;
    public static int poem_widget_wide = 2131492958;

    private layout() {}
  }

  public static final class xml {
    public static int poem_widget_wide = 2131886083;
    public static int poem_widget_compact = 2131886082;

    private xml() {}
  }

  public static final class string {
    public static int poem_widget_compact = 2131689811;
    public static int poem_widget_wide = 2131689814;
    public static int poem_widget_waiting = 2131689813;
    public static int poem_widget_next = 2131689812;

    private string() {}
  }
}
