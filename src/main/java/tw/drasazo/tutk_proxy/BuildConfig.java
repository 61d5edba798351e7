package tw.drasazo.tutk_proxy;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
