/*
 * Validates JSON for the ordinary-recovery migration: a size-capped status proof, an untouched
 * recovery state, and a capsule a user sent to themselves. Each check demands an exact key set,
 * fixed version numbers and strict hex or integer shapes. Malformed input yields false or null
 * instead of throwing.
 */
package app.dalderen.securemessaging

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

object GlimShareOrdinaryRecovery { const val maxProofBytes = 4096; const val proofPath = "/api/secure-messaging/v3/migration/ordinary-status"
 // Lowercase hex of the exact length that is not all zeros
 private fun hex(value: Any?, count: Int) = value is String && value.length == count && value.any { it != '0' } && Regex("[a-f0-9]+").matches(value)
 // Non-negative whole number within the JavaScript safe integer range
 private fun integer(value: Any?, expected: Long? = null) = value is Number && value.toDouble().let { it.isFinite() && it >= 0 && it <= 9007199254740991.0 && it == floor(it) && (expected == null || it == expected.toDouble()) }
 /**
  * Input over 4096 bytes is rejected before parsing, and any parse error yields false. For
  * example, an extra key "note" fails the exact key-set check.
  */
 fun acceptsProof(raw: ByteArray, owner: String): Boolean { if (raw.size > maxProofBytes) return false; return try { val root=JSONObject(String(raw,Charsets.UTF_8)); root.keys().asSequence().toSet()==setOf("v","owner","ordinaryAllowed") && integer(root.opt("v"),1) && root.opt("owner")==owner && root.opt("ordinaryAllowed")==true } catch(_:Exception){false} }
 /**
  * The owner must be 64 hex characters, revision exactly zero, instance either empty or 32 hex
  * characters, the three listed arrays empty, and cursors absent or an empty array.
  */
 fun isUnused(owner: String, state: JSONObject?): Boolean { if(!hex(owner,64)||state==null||state.opt("owner")!=owner||state.opt("unusedRecovery")!=true||state.opt("legacyBlocked")!=true||!integer(state.opt("revision"),0)||state.opt("ready")!=false||state.has("device")) return false; val instance=state.opt("instance"); if(instance !is String||instance.isNotEmpty()&&!hex(instance,32)) return false; for(field in listOf("fences","authorities","upgradedPeers")) { val value=state.opt(field); if(value !is JSONArray||value.length()!=0) return false }; return !state.has("cursors")||(state.opt("cursors") is JSONArray&&state.getJSONArray("cursors").length()==0) }
 /**
  * Returns the groupId only when the capsule is from and to the owner and carries format 2 data
  * with a revision of at least one; ids and epochs are 32 hex characters, the key and digest 64.
  */
 fun ownGroupCapsule(value: Any, owner: String): String? { val root=value as? JSONObject?:return null; if(root.keys().asSequence().toSet()!=setOf("v","id","from","to","mode","time","type","data")||!integer(root.opt("v"),1)||!hex(root.opt("id"),32)||root.opt("from")!=owner||root.opt("to")!=owner||root.opt("mode")!="vps-relay"||!integer(root.opt("time"))||root.opt("type") !in setOf("text","attachment")) return null; val data=root.optJSONObject("data")?:return null; if(data.keys().asSequence().toSet()!=setOf("format","groupId","revision","messageId","senderEpoch","recipientEpoch","payloadKey","payloadDigest")||!integer(data.opt("format"),2)||!hex(data.opt("groupId"),32)||!integer(data.opt("revision"))||data.optDouble("revision",0.0)<1.0) return null; for(field in listOf("messageId","senderEpoch","recipientEpoch")) if(!hex(data.opt(field),32)) return null; for(field in listOf("payloadKey","payloadDigest")) if(!hex(data.opt(field),64)) return null; return data.getString("groupId") }}
