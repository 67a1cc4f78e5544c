package app.util;

import android.view.Window;

/**
 * Sizes the pattern screen's window.
 */
public class WindowHelper {
  /**
   * The pattern screen's theme is full screen, so the window keeps the size the theme gives it.
   */
  public static void setupWindow(final Window window) {
  }
}
