/*
 * Contract for turning a lock pattern's list of cells into a char array and back, each direction
 * given a Context.
 */
package app.util;

import android.content.Context;

import com.zennolix.lockpattern.CLockPatternView;

import java.util.List;

public interface PatternStorage {
  List<CLockPatternView.Cell> parsePattern(final Context context, final char[] pattern);

  char[] serializePattern(final Context context, final List<CLockPatternView.Cell> pattern);
}
