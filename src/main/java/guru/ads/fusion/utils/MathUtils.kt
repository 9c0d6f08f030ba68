package guru.ads.fusion.utils

internal object MathUtils {
    // first 50 Fibonacci numbers, precomputed
    private val _fibonacciArray = Array<Long?>(50) { null }.also {
        it[0] = 1L
        it[1] = 1L
        it[2] = 2L
        it[3] = 3L
        it[4] = 5L
        it[5] = 8L
        it[6] = 13L
        it[7] = 21L
        it[8] = 34L
        it[9] = 55L
        it[10] = 89L
        it[11] = 144L
        it[12] = 233L
        it[13] = 377L
        it[14] = 610L
        it[15] = 987L
        it[16] = 1597L
        it[17] = 2584L
        it[18] = 4181L
        it[19] = 6765L
        it[20] = 10946L
        it[21] = 17711L
        it[22] = 28657L
        it[23] = 46368L
        it[24] = 75025L
        it[25] = 121393L
        it[26] = 196418L
        it[27] = 317811L
        it[28] = 514229L
        it[29] = 832040L
        it[30] = 1346269L
        it[31] = 2178309L
        it[32] = 3524578L
        it[33] = 5702887L
        it[34] = 9227465L
        it[35] = 14930352L
        it[36] = 24157817L
        it[37] = 39088169L
        it[38] = 63245986L
        it[39] = 102334155L
        it[40] = 165580141L
        it[41] = 267914296L
        it[42] = 433494437L
        it[43] = 701408733L
        it[44] = 1134903170L
        it[45] = 1836311903L
        it[46] = 2971215073L
        it[47] = 4807526976L
        it[48] = 7778742049L
        it[49] = 12586269025L
    }

    /**
     * Returns the Fibonacci number at position [index] + [offset], counted from zero
     * (1, 1, 2, 3, 5, 8, ...). Positions below 50 are read from the cache, later ones are computed.
     * @param index position in the sequence; the result overflows once it exceeds the Long range
     * @param offset added to [index]
     */
    fun fibonacci(index: Int, offset: Int = 0): Long {
        // index + offset must be non-negative, since a negative sum indexes the array directly and
        // throws.
        val position = index + offset
        return if (position < _fibonacciArray.size) {
            _fibonacciArray[position] ?: -1
        } else {
            // Positions 48 and 49 seed the loop.
            var a = _fibonacciArray[_fibonacciArray.size - 2]!!
            var b = _fibonacciArray[_fibonacciArray.size - 1]!!
            var c = 0L
            // The first pass yields position 50: 7778742049 + 12586269025 = 20365011074.
            for (x in _fibonacciArray.size..position) {
                c = a + b
                a = b
                b = c
            }
            // Past the Long range the value wraps silently.
            c
        }
    }
}
