/*
 * A function object that, on each invocation, resolves the secure share gateway by passing the
 * shared ObjectRef holder, the activity and the JSON context to GlimShareActivity.gateway.
 */
package app.dalderen.accountcrypto

import app.dalderen.securemessaging.GlimSecureShareGateway
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class PerformGateway23(
    private val operationGateway: Ref.ObjectRef<GlimSecureShareGateway>,
    private val activity: GlimShareActivity,
    private val context: JSONObject,
) : () -> GlimSecureShareGateway {
    override fun invoke(): GlimSecureShareGateway = GlimShareActivity.gateway(operationGateway, activity, context)
}
