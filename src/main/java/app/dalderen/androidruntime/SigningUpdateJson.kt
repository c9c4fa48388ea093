/*
 * Parses text into a JSONObject, reporting both the depth limit and parse errors as the caller's
 * code.
 */
package app.dalderen.androidruntime

import org.json.JSONObject

fun boundedSigningJson(
    value: String,
    failureCode: String,
): JSONObject {
    // This counts every '{' and '[' in the whole string, including those inside string values, so
    // seventeen sibling arrays fail just as deep nesting would.
    var depth = 0
    for (character in value) {
        if (character == '{' || character == '[') {
            depth += 1
        }
    }
    updateRequire(depth <= 16, failureCode)
    return try {
        JSONObject(value)
    } catch (_: Exception) {
        throw SigningUpdateFailure(failureCode)
    }
}
