package androidx.compose.runtime;

public abstract class g_2 {
  // Touches the companion key so it is initialized together with this class
  static {
    MonotonicFrameClock.Key key = MonotonicFrameClock.Key;
  }

  /**
   * Returns the companion key whatever clock is passed; b only delegates here.
   */
  public static l5.g_2.c_2 a(MonotonicFrameClock clock) {
    return MonotonicFrameClock.Key;
  }

  public static l5.g_2.c_2 b(MonotonicFrameClock clock) {
    return a(clock);
  }
}
