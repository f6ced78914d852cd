/*
 * STAND-IN FOR THE HOHO BACKEND — not part of the app (see StubBackend.kt).
 *
 * This file: the request/reply shapes passed between the HTTP side and StubState, the error
 * envelope, and small helpers to read request bodies and build replies with kotlinx.serialization's
 * JSON elements.
 */
package app.hoho.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.time.Instant

/** One HTTP request: [path] is split below `/v1/`, [bearer] is the token of "Authorization: Bearer …". */
internal class Call(
    val method: String,
    val path: List<String>,
    val query: Map<String, String>,
    val body: String,
    val bearer: String?,
    val baseUrl: String,
) {
    /** The body as a JSON object; anything else is a VALIDATION_ERROR. */
    val json: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(body.ifBlank { "{}" }) }.getOrNull() as? JsonObject
            ?: invalid("본문이 JSON 객체가 아니에요")
    }
}

/** One HTTP answer; a null [body] is sent as an empty response (204). */
internal class Reply(val status: Int, val body: JsonElement?)

/** An answer other than 2xx, sent as `{"error":{"code","message"}}` with [status]. */
internal class ApiFail(val status: Int, val code: String, message: String) : Exception(message) {
    fun reply() = Reply(status, obj("error" to obj("code" to code, "message" to message)))
}

internal fun invalid(message: String): Nothing = throw ApiFail(400, "VALIDATION_ERROR", message)
internal fun notFound(message: String): Nothing = throw ApiFail(404, "NOT_FOUND", message)
internal fun unauthorized(message: String): Nothing = throw ApiFail(401, "UNAUTHORIZED", message)
internal fun forbidden(message: String): Nothing = throw ApiFail(403, "FORBIDDEN", message)

/** A JSON object from Kotlin values: null, String, Number, Boolean, Instant, lists, maps, JSON elements. */
internal fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { it.first to json(it.second) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::json))
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    else -> JsonPrimitive(v.toString()) // Instant, LocalDate: ISO-8601
}

private fun JsonObject.prim(k: String): JsonPrimitive? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }

internal fun JsonObject.optStr(k: String): String? = prim(k)?.let { if (it.isString) it.content else invalid("$k 은(는) 문자열이어야 해요") }
internal fun JsonObject.str(k: String): String = optStr(k) ?: invalid("$k 값이 필요해요")
internal fun JsonObject.optLong(k: String): Long? = prim(k)?.let { it.longOrNull ?: invalid("$k 은(는) 정수여야 해요") }
internal fun JsonObject.long(k: String): Long = optLong(k) ?: invalid("$k 값이 필요해요")
internal fun JsonObject.int(k: String): Int = long(k).toInt()
internal fun JsonObject.optInt(k: String): Int? = optLong(k)?.toInt()
internal fun JsonObject.dbl(k: String): Double = prim(k)?.let { it.doubleOrNull ?: invalid("$k 은(는) 숫자여야 해요") } ?: invalid("$k 값이 필요해요")
internal fun JsonObject.bool(k: String): Boolean = optBool(k) ?: invalid("$k 값이 필요해요")
internal fun JsonObject.optBool(k: String): Boolean? = prim(k)?.let { it.booleanOrNull ?: invalid("$k 은(는) true/false 여야 해요") }
internal fun JsonObject.objAt(k: String): JsonObject = this[k] as? JsonObject ?: invalid("$k 은(는) 객체여야 해요")
internal fun JsonObject.objects(k: String): List<JsonObject> =
    (this[k] as? JsonArray ?: invalid("$k 은(는) 목록이어야 해요")).map { it as? JsonObject ?: invalid("$k 항목은 객체여야 해요") }

/** Strings of an array field, leniently (a missing field is empty). */
internal fun JsonObject.strings(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

internal fun JsonObject.instant(k: String): Instant =
    runCatching { Instant.parse(str(k)) }.getOrElse { invalid("$k 은(는) ISO-8601 시각이어야 해요") }
