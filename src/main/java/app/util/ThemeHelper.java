package app.util;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads resource ids from the current theme.
 */
public class ThemeHelper {
  /**
   * @return the resource id the theme gives the attribute, or 0 when the theme lacks it
   */
  public static int getThemeResources(final Context context, final int attrId) {
    final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attrId });
    try {
      return a.getResourceId(0, 0);
    } finally {
      a.recycle();
    }
  }
}
