// Stand-in for the project's own worker backend (galmevel-api.example, galmevel-api.workers.example):
// state kept per user, horizon passes appended, link codes issued with an expiry and claimable once,
// and passkey registration that verifies the P1363 ECDSA signature against the SPKI key sent.
// Everything is kept in memory for as long as the service runs.
package galmevel.radar.stubs

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

const val LINK_CODE_TTL_MS = 10 * 60_000L

class WorkerStandIn {
    val states = ConcurrentHashMap<String, JsonObject>()
    val horizonPasses: MutableList<JsonElement> = java.util.Collections.synchronizedList(mutableListOf())
    private val linkCodes = ConcurrentHashMap<String, Pair<JsonObject, Long>>()
    val verifiedKeys = ConcurrentHashMap<String, String>()

    fun handlers(): Map<String, StandInHandler> = listOf("galmevel-api.example", "galmevel-api.workers.example").associateWith { ::handle }

    private fun handle(c: StandInCall) {
        val s = c.segments
        if (s.firstOrNull() != "api") return
        val method = c.exchange.requestMethod
        val body by lazy { Json.parseToJsonElement(c.exchange.requestBody.readBytes().decodeToString()) }
        when {
            s.size == 3 && s[1] == "state" && method == "GET" ->
                c.json(states[s[2]] ?: buildJsonObject { put("userId", s[2]) })
            s.size == 3 && s[1] == "state" && method == "PUT" -> {
                states[s[2]] = body.jsonObject
                c.json(buildJsonObject { put("ok", true) })
            }
            s.size == 2 && s[1] == "horizon-passes" && method == "POST" -> {
                horizonPasses.addAll(body.jsonArray)
                c.json(buildJsonObject { put("ok", true); put("stored", horizonPasses.size) })
            }
            s.size == 2 && s[1] == "link-code" && method == "POST" -> {
                val request = body.jsonObject
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")
                val expires = c.nowMs + LINK_CODE_TTL_MS
                linkCodes[code] = request to expires
                c.json(buildJsonObject {
                    put("ok", true); put("linkCode", code); put("userId", request.str("userId"))
                    put("callsign", request.str("callsign")); put("expiresAtEpochMs", expires)
                })
            }
            s.size == 3 && s[1] == "link-code" && s[2] == "claim" && method == "POST" -> {
                val code = body.jsonObject.str("linkCode").uppercase()
                val entry = linkCodes.remove(code)
                if (entry == null || entry.second < c.nowMs) {
                    c.json(buildJsonObject { put("ok", false) }, 404)
                } else {
                    val request = entry.first
                    c.json(buildJsonObject {
                        put("ok", true); put("userId", request.str("userId")); put("callsign", request.str("callsign"))
                        put("publicKeySpki", request.str("publicKeySpki"))
                    })
                }
            }
            s.size == 3 && s[1] == "passkey" && s[2] == "register" && method == "POST" -> {
                val p = body.jsonObject
                val userId = p.str("userId")
                val verified = p.str("challenge").startsWith("galmevel-passkey:$userId:") &&
                    verifyP1363(p.str("publicKeySpki"), p.str("challenge"), p.str("signature"))
                if (verified) verifiedKeys[userId] = p.str("publicKeySpki")
                c.json(buildJsonObject {
                    put("ok", verified); put("userId", userId); put("callsign", p.str("callsign")); put("signatureVerified", verified)
                }, if (verified) 200 else 401)
            }
        }
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content.orEmpty()

    private fun verifyP1363(spkiBase64: String, challenge: String, signatureBase64: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spkiBase64)))
        Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(key)
            update(challenge.toByteArray())
            verify(Base64.getDecoder().decode(signatureBase64))
        }
    }.getOrDefault(false)
}
