// Stand-in for the R class that an Android build generates for androidx.startup, which its AAR's
// classes.jar lacks: the one resource it reads, at the id that res/values/public.xml pins.
package androidx.startup;

public final class R {
  public static final class string {
    public static int androidx_startup = 0x7f0f0000;
  }
}
