/*
 * Declares two random-number operations, plus a serializable companion that forwards both to one
 * default generator obtained from RandomSource.RandomHolder when the companion initializes.
 */
package app.random

import java.io.Serializable
import p5.RandomSource

abstract class RandomBase {

    abstract fun nextInt(): Int
    abstract fun nextIntBounded(bound: Int): Int

    /**
     * Shared instance that forwards every call to the platform-provided generator.
     */
    companion object SerializedRandom : RandomBase(), Serializable {
        private val DEFAULT_INSTANCE: RandomBase = RandomSource.RandomHolder.defaultRandom()

        override fun nextInt(): Int {
            return DEFAULT_INSTANCE.nextInt()
        }

        override fun nextIntBounded(bound: Int): Int =
            DEFAULT_INSTANCE.nextIntBounded(bound)
    }
}
