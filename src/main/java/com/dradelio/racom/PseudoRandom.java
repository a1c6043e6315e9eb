package com.dradelio.racom;

/**
 * Pseudo Random Generator for use with monte carlo optimization.
 */
public final class PseudoRandom {

    private static int scale = (int) Math.pow(2, 24);
    private static int multiplier = 1140671485;
    private static int increment = 12820163;
    private static int state = 0x00050000;

    /**
     * Return a random number between 0 and 1.
     *
     * @return random number from the sequence
     */
    public static float next() {
        // Passing a positive seed only advances the sequence and does not reseed it.
        return next(1);
    }

    /**
     * Advance the sequence. A negative seed reseeds the generator, zero leaves
     * the state unchanged.
     *
     * @param seed
     * @return random number from the sequence
     */
    public static float next(float seed) {
        int st;

        // only perform operations if seeded
        st = state;
        if (seed != 0) {
            if (seed < 0) {
                // A negative seed is folded into 24 bits by adding the top 8 bits of its raw float
                // bits onto the low 24 bits.
                long bits = (Float.floatToRawIntBits(seed) & 0xFFFFFFFFL);
                st = (int) ((bits + (bits >> 24)) & 0x00FFFFFFL);
            }
            // Multiplication and increment wrap in int, and the result is then masked to 24 bits,
            // so st / 2^24 always lies in [0, 1).
            st *= multiplier;
            st += increment;
            st = st & 0x00FFFFFF;
        }

        state = st;

        return (float) st / (float) scale;
    }

}
