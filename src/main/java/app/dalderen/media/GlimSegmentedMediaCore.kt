/*
 * Divides Longs rounding up for positive operands; for example, 10 ceilDiv 4 is 3.
 */
package app.dalderen.media

infix fun Long.ceilDiv(divisor: Long): Long = this / divisor + if (this % divisor == 0L) 0 else 1
