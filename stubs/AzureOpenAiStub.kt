// Stands in for the Azure OpenAI chat-completions deployment that reasoning/AzureOpenAiIntentReasoner.kt and
// chat/RoutineChat.kt call: it reads their prompt and json_schema and answers from them, on 127.0.0.1 only.
package com.weltaro.routine.stubs

import fi.iki.elonen.NanoHTTPD
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Answers are built from regexes over the prompt and the schema rather than by a model, so the
 * same request gives the same content every time, unlike the real service.
 */
class AzureOpenAiStub(val apiKey: String, port: Int = 0) : LoopbackServer(port) {
    val endpoint: String get() = origin

    override fun respond(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        // The body is read first (as UTF-8: NanoHTTPD's parseBody decodes a charset-less body as ASCII), so that
        // a kept-alive connection never sees its leftovers.
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        val text = String(session.inputStream.readNBytes(length), Charsets.UTF_8)
        // Any deployment name is accepted here, while the real service answers 404 for a
        // deployment that does not exist.
        if (session.method != NanoHTTPD.Method.POST || !PATH.matches(session.uri)) return error(404, "Resource not found")
        // Only the api-key header is checked here; the real service also accepts a Microsoft Entra
        // ID bearer token in the Authorization header.
        if (session.headers["api-key"] != apiKey) return error(401, "Access denied: missing or invalid api-key")
        if (session.parameters["api-version"].isNullOrEmpty()) return error(400, "api-version is required")
        val body = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return error(400, "request body is not JSON")
        val messages = body["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        val schema = body["response_format"]?.jsonObject?.get("json_schema")?.jsonObject
        // A request without a json_schema response_format, or with any other schema name, gets 400
        // here, whereas the real service also answers plain chat requests.
        val content = when (schema?.get("name")?.jsonPrimitive?.contentOrNull) {
            "intent_hypothesis" -> intent(textOf(messages, "user", last = false), schema)
            "chat_turn" -> chat(textOf(messages, "system", last = false), textOf(messages, "user", last = true), schema)
            else -> return error(400, "unsupported response_format")
        }
        // The reply carries only object and choices, without the id, created, model and usage
        // fields that the real service returns.
        val reply = buildJsonObject {
            put("object", "chat.completion")
            put("choices", buildJsonArray {
                addJsonObject {
                    put("index", 0)
                    put("finish_reason", "stop")
                    put("message", buildJsonObject { put("role", "assistant"); put("content", content.toString()) })
                }
            })
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, JSON_MIME, reply.toString())
    }

    // ── intent_hypothesis: from the app lines, metric lines and the rule hint of the prompt ──

    private fun intent(prompt: String, schema: JsonObject): JsonObject {
        val apps = APP_LINE.findAll(prompt).map { it.groupValues[2] to it.groupValues[3] }.toList()
        val experiences = enumOf(schema, "requiredExperience")
        val hint = HINT.find(prompt)?.groupValues?.get(1)
        val experience = hint?.takeIf { experiences.isEmpty() || it in experiences } ?: experiences.firstOrNull().orEmpty()
        val time = TIME.find(prompt)?.groupValues?.get(1)?.trim().orEmpty()
        val labels = apps.map { it.first }
        val observed = OBSERVED.find(prompt)?.destructured
        return buildJsonObject {
            put("intent", "$time ${labels.firstOrNull() ?: "반복"} 루틴".trim().take(16))
            put("summary", "${labels.joinToString(" → ")} 순서가 ${observed?.component1() ?: "여러"}회 반복됩니다")
            put("userGoal", "${labels.joinToString(" → ")} 흐름을 한 번에 준비하기")
            put("requiredExperience", experience)
            put("evidence", buildJsonArray {
                METRIC.findAll(prompt).forEach { m ->
                    val value = m.groupValues[2].replace(',', '.').toDouble()
                    addJsonObject {
                        put("label", m.groupValues[1].trim())
                        put("detail", m.value.removePrefix("- ").trim())
                        put("strength", if (value <= 1.0) value else 1.0 - 1.0 / value)
                    }
                }
            })
            put("candidateActions", buildJsonArray {
                val packages = apps.map { it.second }
                if (packages.size >= 2) add(action("AI_GENERATED_APP_PAIR", "${labels[0]} + ${labels[1]} 나란히",
                    "두 앱을 번갈아 씁니다", "apps" to packages.take(2).joinToString(","), "layout" to "VERTICAL_SPLIT", "ratio" to "50:50"))
                if (packages.isNotEmpty()) add(action("LAUNCH_SEQUENCE", "${labels.joinToString(" → ")} 실행",
                    "관측된 순서대로 엽니다", "apps" to packages.joinToString(",")))
            })
        }
    }

    // ── chat_turn: the last user message against the system prompt's apps, routines and count ──

    private fun chat(system: String, message: String, schema: JsonObject): JsonObject {
        val apps = section(system, "자주 쓰는 앱").mapNotNull { TOP_APP.matchEntire(it)?.destructured?.let { (l, p) -> l to p } }
        val experiences = enumOf(schema, "experience")
        fun experience(word: String) = experiences.firstOrNull { word in it } ?: experiences.firstOrNull().orEmpty()
        // Apps named by label or package, and any other package-like name, in the order the message names them.
        val mentions = (apps.flatMap { (label, pkg) -> listOf(message.indexOf(label) to pkg, message.indexOf(pkg) to pkg) } +
            PACKAGE.findAll(message).map { it.range.first to it.value }).filter { it.first >= 0 }.sortedBy { it.first }
        val named = mentions.map { it.second }.distinct()
        val labels = named.map { p -> apps.firstOrNull { it.second == p }?.first ?: p }
        val actions = mutableListOf<Triple<Int, JsonObject, String>>()
        if (named.size == 2 && PAIR_WORDS.containsMatchIn(message)) actions += Triple(mentions.first().first,
            action("AI_GENERATED_APP_PAIR", "${labels.joinToString(" + ")} 나란히", "요청대로 두 앱을 함께 띄웁니다",
                "apps" to named.joinToString(","), "layout" to "VERTICAL_SPLIT", "ratio" to "50:50"), experience("Simultaneous"))
        else if (named.isNotEmpty()) actions += Triple(mentions.first().first,
            action("LAUNCH_SEQUENCE", "${labels.joinToString(" → ")} 실행", "요청한 앱을 순서대로 엽니다",
                "apps" to named.joinToString(",")), experience("Switching"))
        BRIGHTNESS.find(message)?.let { m ->
            val level = LEVEL.find(message)?.groupValues?.get(1)?.toInt()?.coerceIn(1, 255)
                ?: if ("어둡" in message) 40 else if ("밝게" in message) 220 else 128
            actions += Triple(m.range.first, action("HARDWARE_PROFILE", "밝기 $level", "요청한 화면 밝기로 맞춥니다",
                "brightness" to "$level"), experience("Low-stimulus"))
        }
        Regex("블루투스").find(message)?.let { m ->
            actions += Triple(m.range.first, action("CONNECTIVITY_PROFILE", "블루투스 켜기", "요청대로 블루투스를 켭니다",
                "bluetooth" to "ENABLE"), experience("Hands-free"))
        }
        val ordered = actions.sortedBy { it.first }.take(3)
        val routines = section(system, "발견된 루틴").map { it.removePrefix("- ") }.filter { it != "아직 없음" }
        val count = EVENT_COUNT.find(system)?.groupValues?.get(1) ?: "0"
        val reply = if (ordered.isNotEmpty()) "요청하신 동작 ${ordered.size}개로 루틴을 만들었습니다."
        else "수집된 기록 ${count}건에서 " + (if (routines.isEmpty()) "아직 발견된 루틴이 없습니다."
        else "루틴 ${routines.size}개를 찾았습니다: ${routines.joinToString("; ")}.") +
            (apps.takeIf { it.isNotEmpty() }?.let { " 자주 쓰는 앱은 ${it.take(3).joinToString(", ") { a -> a.first }} 입니다." } ?: "")
        return buildJsonObject {
            put("reply", reply)
            put("hasRoutine", ordered.isNotEmpty())
            put("routine", buildJsonObject {
                put("title", ordered.joinToString(" + ") { it.second["title"]!!.jsonPrimitive.content }.take(16))
                put("summary", if (ordered.isEmpty()) "" else "\"${message.take(60)}\" 요청으로 만든 루틴")
                put("experience", ordered.firstOrNull()?.third ?: experiences.firstOrNull().orEmpty())
                put("actions", JsonArray(ordered.map { it.second }))
            })
        }
    }

    private fun action(type: String, title: String, rationale: String, vararg params: Pair<String, String>) = buildJsonObject {
        put("type", type)
        put("title", title)
        put("rationale", rationale)
        put("params", buildJsonArray { params.forEach { (k, v) -> addJsonObject { put("key", k); put("value", v) } } })
    }

    private fun textOf(messages: List<JsonObject>, role: String, last: Boolean): String =
        messages.filter { it["role"]?.jsonPrimitive?.contentOrNull == role }
            .let { if (last) it.lastOrNull() else it.firstOrNull() }
            ?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()

    /** The lines under a `[heading]` of the system prompt, up to the next blank line. */
    private fun section(text: String, heading: String): List<String> =
        text.substringAfter("[$heading]", "").trimStart('\n').substringBefore("\n\n").lines().map { it.trim() }.filter { it.startsWith("- ") }

    /** The enum the schema allows for a property, wherever it sits in the schema. */
    private fun enumOf(node: Any?, property: String): List<String> = when (node) {
        is JsonObject -> (node["properties"] as? JsonObject)?.get(property)?.jsonObject?.get("enum")?.jsonArray
            ?.map { it.jsonPrimitive.content } ?: node.values.firstNotNullOfOrNull { enumOf(it, property).ifEmpty { null } }.orEmpty()
        is JsonArray -> node.firstNotNullOfOrNull { enumOf(it, property).ifEmpty { null } }.orEmpty()
        else -> emptyList()
    }

    private fun error(code: Int, message: String): NanoHTTPD.Response {
        val status = NanoHTTPD.Response.Status.lookup(code)
        val body = buildJsonObject { put("error", buildJsonObject { put("code", "$code"); put("message", JsonPrimitive(message)) }) }
        return NanoHTTPD.newFixedLengthResponse(status, JSON_MIME, body.toString())
    }

    private companion object {
        const val JSON_MIME = "application/json; charset=utf-8"
        val PATH = Regex("""/openai/deployments/[^/]+/chat/completions""")
        val HINT = Regex("""규칙 기반 분류는 "([^"]+)" 입니다""")
        val APP_LINE = Regex("""(?m)^\s*(\d+)\. (.+) \(package=([^,]+), category=([^)]*)\)\s*$""")
        val METRIC = Regex("""(?m)^\s*- ([^:\n]+): ([0-9]+(?:[.,][0-9]+)?)\s*$""")
        val OBSERVED = Regex("""관측 (\d+)회 / (\d+)일""")
        val TIME = Regex("""(?m)^\s*- 시간대: (.+)$""")
        val TOP_APP = Regex("""- (.+) \(([^()\s]+)\)""")
        val PACKAGE = Regex("""(?<![\w.])[a-z][a-z0-9_]*(?:\.[a-z0-9_]+)+""")
        val PAIR_WORDS = Regex("같이|동시에|나란히")
        val BRIGHTNESS = Regex("밝기|어둡게|밝게")
        val LEVEL = Regex("""밝기\D{0,6}?(\d{1,3})""")
        val EVENT_COUNT = Regex("""수집된 기록 (\d+)건""")
    }
}

/** Runs the stand-in on 127.0.0.1: args = [port (8089), api key ("local-key")]. Stop it with Ctrl-C. */
fun main(args: Array<String>) {
    val stub = AzureOpenAiStub(args.getOrElse(1) { "local-key" }, args.getOrNull(0)?.toIntOrNull() ?: 8089)
    stub.start()
    println("Azure OpenAI stand-in at ${stub.endpoint} (api-key ${stub.apiKey})")
    Thread.currentThread().join()
}
