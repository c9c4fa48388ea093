/*
 * Turns a flow of per-table version arrays into sets of changed table names. The first array
 * reports every tracked name, and later arrays report only names whose version differs from the
 * previous array.
 */
package app.tasks2

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class TableInvalidationCollector(
    val previousVersions: Ref.ObjectRef<IntArray?>,
    val downstream: FlowCollector<Set<String>>,
    val tableNames: Array<String>,
    val tableIds: IntArray
) : FlowCollector<IntArray> {
    override suspend fun emit(value: IntArray) {
        val previous = previousVersions.element
        if (previous == null) {
            downstream.emit(tableNames.toSet())
        } else {
            // Only the tables whose version changed since the last emission are reported.
            val affectedTables = mutableListOf<String>()
            tableNames.forEachIndexed { indexPosition, tableName ->
                val tableId = tableIds[indexPosition]
                // Versions are indexed by table id, so tableIds must be parallel to tableNames.
                if (previous[tableId] != value[tableId]) {
                    affectedTables.add(tableName)
                }
            }
            // When no tracked table changed, nothing is emitted.
            if (affectedTables.isNotEmpty()) {
                downstream.emit(affectedTables.toSet())
            }
        }
        previousVersions.element = value
    }
}
