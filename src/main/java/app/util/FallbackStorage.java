/*
 * Converts a lock pattern between cells and a char array: parsing reads each char as a cell index,
 * and serializing hands the cell list to PatternHelper.
 */
package app.util;

import android.content.Context;

import com.zennolix.lockpattern.CLockPatternView;
import com.zennolix.lockpattern.PatternHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain pattern storage: each cell is the digit of row*3+column. Parsing undoes serializing.
 */
public class FallbackStorage implements PatternStorage {
  @Override
  public List<CLockPatternView.Cell> parsePattern(final Context context, final char[] pattern) {
    List<CLockPatternView.Cell> result = new ArrayList<CLockPatternView.Cell>();
    for (char c : pattern) {
      // Each char is a digit from 0 to 8. For example, '5' gives index 5, so the row is 5/3 = 1
      // and the column is 5%3 = 2.
      int index = c - '0';
      result.add(new CLockPatternView.Cell(index / 3, index % 3));
    }
    return result;
  }

  @Override
  public char[] serializePattern(final Context context, final List<CLockPatternView.Cell> pattern) {
    return PatternHelper.patternToString(pattern).toCharArray();
  }
}
