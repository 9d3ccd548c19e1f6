/*
 * An abstract supplier of a Random, so the generator can be swapped.
 */
package unnamed;

import java.util.Random;

/**
 * Hands out a random number generator.
 */
public abstract class RandomSource {
    public abstract Random getRandom();
}
