package app.dalderen.androidruntime

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ──────────────────────────────────────────────────────────────────
// Фабрики KType для аргументов/возвратов (нужны в рантайме генерированному коду).
// ──────────────────────────────────────────────────────────────────

@PublishedApi
internal object StringType37: (() -> KType) {
    /**
     * Yields the non-null String type; a nullable slot would need typeOf<String?>() instead.
     */
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
