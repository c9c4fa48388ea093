/*
 * A typed receiver that is also a context type, built from either a context declaration or a class
 * declaration; mode records which constructor ran, and toString casts the stored declaration back
 * to match.
 */
package context.type

import declarations.ClassDeclaration
import declarations.ContextDeclaration
import declarations.DeclarationNode
import modules.ModuleContext
import receivers.TypedReceiver
import scopes.ScopeType
import types.BrowserAction

class ContextParameter : TypedReceiver, ContextType {
    private val classifier: DeclarationNode
    /**
     * Set to 0 by the class-declaration constructor and to 1 by the context-declaration one.
     */
    private val mode: Int
    private val scope: ScopeType

    constructor(clazz: ContextDeclaration, receiverType: BrowserAction, scope: ScopeType) : super(receiverType) {
        this.mode = 1
        // The context declaration is stored as a ModuleContext, and this cast throws for any other
        // kind.
        this.classifier = clazz as ModuleContext
        this.scope = scope
    }

    constructor(clazz: ClassDeclaration, receiverType: BrowserAction, scope: ScopeType) : super(receiverType) {
        this.mode = 0
        this.classifier = clazz
        this.scope = scope
    }

    fun getScope(): ScopeType {
        return when (mode) {
            0 -> scope
            else -> scope
        }
    }

    override fun toString(): String {
        return when (mode) {
            0 -> {
                val clazz = classifier as ClassDeclaration
                "${getType()}: Ctx { $clazz }"
            }
            else -> {
                val clazz = classifier as ModuleContext
                "Cxt { $clazz }"
            }
        }
    }
}
