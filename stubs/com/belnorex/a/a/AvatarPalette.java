/*
 * Stand-in for the letter-avatar library behind com.belnorex.a (not on Maven Central): a palette
 * of avatar colours; randomColor() picks one at random.
 */
package com.belnorex.a.a;

import java.util.Random;

public final class AvatarPalette {
    /** Material colours, dark enough for white letters. */
    public static final AvatarPalette MATERIAL = new AvatarPalette(new int[] {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
            0xFF00897B, 0xFF43A047, 0xFF6D4C41, 0xFF546E7A, 0xFFF4511E});

    private final int[] colors;
    private final Random random = new Random();

    private AvatarPalette(int[] colors) {
        this.colors = colors;
    }

    /** A random colour of the palette. */
    public int randomColor() {
        return colors[random.nextInt(colors.length)];
    }
}
