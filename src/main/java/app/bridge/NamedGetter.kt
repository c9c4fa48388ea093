/*
 * Pairs an optional name with a function that produces a value.
 */
package app.bridge

class NamedGetter(val name: String?, val getter: () -> Any?)
