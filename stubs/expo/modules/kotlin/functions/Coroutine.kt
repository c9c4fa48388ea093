/* Stand-in for Expo's coroutine functions (expo-modules-core): `AsyncFunction("name") Coroutine { ... }`. */
package expo.modules.kotlin.functions

import kotlin.reflect.typeOf

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R> AsyncFunctionBuilder.Coroutine(crossinline block: suspend () -> R) =
    add(arrayOf()) { a -> block() }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0) -> R) =
    add(arrayOf(typeOf<P0>())) { a -> block(a[0] as P0) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1) -> R) =
    add(arrayOf(typeOf<P0>(), typeOf<P1>())) { a -> block(a[0] as P0, a[1] as P1) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1, P2) -> R) =
    add(arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> block(a[0] as P0, a[1] as P1, a[2] as P2) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1, P2, P3) -> R) =
    add(arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a -> block(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1, P2, P3, P4) -> R) =
    add(arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { a -> block(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1, P2, P3, P4, P5) -> R) =
    add(arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) { a -> block(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1, P2, P3, P4, P5, P6) -> R) =
    add(arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>())) { a -> block(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6) }

@Suppress("FunctionName", "UNCHECKED_CAST")
inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6, reified P7> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1, P2, P3, P4, P5, P6, P7) -> R) =
    add(arrayOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>(), typeOf<P7>())) { a -> block(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6, a[7] as P7) }
