package com.zennolix.lockpattern;

import app.util.RandomUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns patterns into strings and makes random patterns for the captcha.
 */
public class PatternHelper {
    private PatternHelper() {
    }

    /**
     * @return one digit per cell, the cell's row*3+column ('0'..'8'), in the drawn order
     */
    public static String patternToString(List<CLockPatternView.Cell> pattern) {
        StringBuilder result = new StringBuilder();
        for (CLockPatternView.Cell cell : pattern) {
            result.append((char) ('0' + cell.getRow() * 3 + cell.getColumn()));
        }
        return result.toString();
    }

    /**
     * Makes a random pattern of the given number of cells (at most 9), in which each cell is a
     * neighbour of the one before it, so that it can be drawn without passing over another cell.
     */
    public static ArrayList<CLockPatternView.Cell> createCaptchaPattern(int size) {
        int wanted = Math.min(size, 9);
        ArrayList<CLockPatternView.Cell> result = new ArrayList<CLockPatternView.Cell>();
        while (result.size() < wanted) {
            // a walk that runs out of free neighbours starts again
            result.clear();
            int last = RandomUtil.nextIndex(9);
            result.add(new CLockPatternView.Cell(last / 3, last % 3));
            boolean stuck = false;
            while (result.size() < wanted && !stuck) {
                stuck = true;
                for (int index : RandomUtil.shuffledIndices(9)) {
                    CLockPatternView.Cell cell = new CLockPatternView.Cell(index / 3, index % 3);
                    if (!result.contains(cell) && Math.abs(index / 3 - last / 3) <= 1
                            && Math.abs(index % 3 - last % 3) <= 1) {
                        result.add(cell);
                        last = index;
                        stuck = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
