/*
 * Draws uniform ints from one shared Random; n must be positive.
 */
package com.misatra.util;

import java.util.Random;

public class MathUtil {

    private static final Random random = new Random();

    // 0 to n-1
    public static int randomInt(int n) {
        return random.nextInt(n);
    }
}
