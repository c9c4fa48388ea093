/*
 * Uses the provider directly only when it is seekable and has a persisted read grant; otherwise it
 * uses a durable copy.
 */
package app.dalderen.accountcrypto

internal fun mediaV2ShareInputRoute(
    seekable: Boolean,
    persistedReadGrant: Boolean,
): GlimMediaV2ShareInputRoute =
    if (seekable && persistedReadGrant) {
        GlimMediaV2ShareInputRoute.DIRECT_PROVIDER
    } else {
        GlimMediaV2ShareInputRoute.DURABLE_COPY
    }
