/*
 * Supplies JavaRandomBase with a Random obtained from randomHolder.get() on every read.
 */
package app.random

import java.util.Random

class RandomImpl : JavaRandomBase() {

    private val randomHolder = RandomThreadLocal()

    override val random: Random
        get() = randomHolder.get()
}
