// Stand-in for the R class that an Android build generates for androidx.work, which its AAR's
// classes.jar lacks: the one resource it reads, at the id that res/values/public.xml pins.
package androidx.work;

public final class R {
  public static final class bool {
    public static int workmanager_test_configuration = 0x7f040000;
  }
}
