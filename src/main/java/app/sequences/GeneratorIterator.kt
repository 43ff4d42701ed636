/*
 * Iterates values produced lazily, where the first comes from one function and each later one is
 * derived from the value before, and iteration stops at the first null. A state machine keeps
 * hasNext repeatable. A value is computed only when none is pending, and next marks it consumed.
 */
package app.sequences

import app.sequences.c_2

class GeneratorIterator<T: Any>(
    private val generator: c_2<T>
) : Iterator<T> {
    private var nextValue: T? = null
    private var state = State.Initial

    // The first value comes from the initial function, every later one from the previous value.
    private fun computeNext() {
        nextValue = if (state == State.Initial) {
            generator.a.invoke()
        } else {
            // nextValue still holds the value last returned by next, because next never clears it.
            generator.b.invoke(nextValue!!)
        }
        // Done is never left, so one null result ends iteration for good.
        state = if (nextValue == null) State.Done else State.Ready
    }

    override fun hasNext(): Boolean {
        if (state == State.Initial || state == State.NotReady) {
            computeNext()
        }
        return state == State.Ready
    }

    override fun next(): T {
        if (state == State.Initial || state == State.NotReady) {
            computeNext()
        }
        if (state == State.Done) {
            throw NoSuchElementException()
        }
        state = State.NotReady
        return nextValue!!
    }

    private enum class State {
        Initial, NotReady, Ready, Done
    }
}
