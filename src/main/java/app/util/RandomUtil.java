/*
 * Random index helpers built on one shared Random; shuffledRange() produces a random ordering of
 * an integer range.
 */
package app.util;

import com.zennolix.lockpattern.ListUtils;

import java.util.List;
import java.util.Random;

public class RandomUtil {
  private static final Random random = new Random();

  public static int nextNonNegative() {
    return random.nextInt((int) (System.nanoTime() % Integer.MAX_VALUE));
  }

  /**
   * A non-positive range gives 0; otherwise the result lies between 0 and range minus 1.
   */
  public static int nextIndex(int range) {
    if (range > 0)
      return nextNonNegative() % range;
    else
      return 0;
  }

  public static int[] shuffledRange(final int inclusiveStart, final int exclusiveEnd) {
    if (exclusiveEnd <= inclusiveStart)
      return new int[] {};
    List<Integer> all = ListUtils.newList();
    for (int i = inclusiveStart; i < exclusiveEnd; ++i)
      all.add(i);
    int[] result = new int[all.size()];
    // Each pass picks one remaining value and removes it, so every value appears exactly once; for
    // 2 to 5 a result could be [4, 2, 3].
    for (int i = 0; i < result.length; ++i) {
      int next = nextIndex(all.size());
      result[i] = all.get(next);
      all.remove(next);
    }
    return result;
  }

  public static int[] shuffledIndices(final int length) {
    return shuffledRange(0, length);
  }
}
