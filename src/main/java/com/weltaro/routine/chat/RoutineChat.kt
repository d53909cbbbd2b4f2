/*
 * Runs a chat where the user's discovered routines, most-used apps and device details go into a
 * system prompt sent to a chat-completions endpoint. The endpoint must answer in a strict JSON
 * schema. send appends the user's turn, calls request on the IO dispatcher and appends the parsed
 * reply. request builds the body from the recent history, posts it and parses the content through
 * parseRoutine and parseAction, which keep only known action types and installed app packages.
 * execute later runs an authored routine's actions and attaches the results to the message that
 * holds that exact routine instance.
 */
package com.weltaro.routine.chat

import android.util.Log
import com.weltaro.routine.collector.AppCatalog
import com.weltaro.routine.execution.CapabilityExecutor
import com.weltaro.routine.model.ActionPlan
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.ExecutionResult
import com.weltaro.routine.model.IntentHypothesis
import com.weltaro.routine.model.RankedAction
import com.weltaro.routine.model.Routine
import com.weltaro.routine.model.ScoreBreakdown
import com.weltaro.routine.pipeline.PipelineBus
import com.weltaro.routine.reasoning.Experience
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.add

/**
 * 대화로 루틴을 만드는 모드.
 *
 * 발견된 루틴, 자주 쓰는 앱, 기기 정보를 시스템 프롬프트에 넣고 Azure OpenAI 에 묻는다.
 * 모델이 루틴을 지어내면 검증한 뒤 메시지에 붙이고, 원하면 실제로 실행한다.
 */
class RoutineChat(
    private val endpoint: String,
    private val apiKey: String,
    private val deployment: String,
    private val catalog: AppCatalog,
    private val executor: CapabilityExecutor,
    private val apiVersion: String = "2024-10-21",
) {
    /**
     * Evaluated once at construction, so all three credentials must be non-blank when the object
     * is built; send checks this before any network call.
     */
    val configured: Boolean = endpoint.isNotBlank() && apiKey.isNotBlank() && deployment.isNotBlank()

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Every update replaces the whole list rather than mutating it, so collectors of messages
     * observe each append or edit as a new value.
     */
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** 빈 대화에 보여 주는 시작 프롬프트. */
    val starters: List<String> = listOf(
        "내 아침 루틴이 뭐야?",
        "퇴근하면 음악 켜고 화면 어둡게 해줘",
        "지금 발견된 루틴 중 뭐가 제일 확실해?",
        "출근할 때 뭘 자동으로 할 수 있어?",
    )

    /**
     * Only the history is reset; busy is left as it is.
     */
    fun clear() { _messages.value = emptyList() }

    /** 대화의 한 메시지. */
    data class Message(
        val role: Role,
        val text: String,
        /** 모델이 지어낸 루틴. */
        val routine: AuthoredRoutine? = null,
        /** 그 루틴을 실행한 결과. */
        val executions: List<ExecutionResult> = emptyList(),
        val failed: Boolean = false,
    )

    /**
     * USER is sent to the model as "user" and AGENT as "assistant" when the history is serialized.
     */
    enum class Role { USER, AGENT }

    /**
     * 모델이 지어낸 루틴.
     *
     * 검증 제한:
     *  - 액션은 KNOWN_ACTIONS 에 있는 것만, 최대 MAX_ACTIONS 개까지 받는다.
     *  - experience 가 Experience.all 에 없으면 기본값으로 바꾼다.
     *  - apps 에 적힌 패키지는 폰에 설치된 것만 통과시킨다.
     *  - 유효한 액션이 하나도 없으면 루틴을 버린다.
     */
    data class AuthoredRoutine(
        val title: String,
        val summary: String,
        val experience: String,
        val actions: List<CandidateAction>,
    )

    /** 시스템 프롬프트에 넣을 데이터. */
    class Context(
        val device: DeviceContext?,
        val routines: List<Routine>,
        val topApps: List<Pair<String, String>>,
        val eventCount: Int,
    )

    /**
     * Blank input is ignored. Otherwise the trimmed user turn is appended first, so the history
     * that buildBody reads already ends with it.
     */
    suspend fun send(text: String, context: Context) {
        if (text.isBlank()) return
        _messages.value = _messages.value + Message(Role.USER, text.trim())

        // 자격증명이 없으면 요청하지 않고 안내만 남긴다.
        if (!configured) {
            _messages.value = _messages.value + Message(
                Role.AGENT,
                "대화 모드는 Azure OpenAI 자격증명이 필요합니다. local.properties 에 endpoint · key · deployment 를 넣고 다시 빌드하면 켜집니다.",
                failed = true,
            )
            return
        }

        /**
         * busy is true only around the network call, and is cleared before the reply or the
         * fallback notice is appended.
         */
        _busy.value = true
        /**
         * request blocks on the network, so it runs on the IO dispatcher. A network error or a
         * malformed reply becomes null, and so the fallback notice below.
         */
        val reply = withContext(Dispatchers.IO) { runCatching { request(context) }.getOrNull() }
        _busy.value = false
        /**
         * request returns null for a non-2xx status or a missing content field, and runCatching
         * turns thrown parse or IO errors into null too, so all of these end in the same failed
         * notice.
         */
        _messages.value = _messages.value + (reply ?: Message(
            Role.AGENT,
            "응답을 받지 못했습니다. 네트워크나 자격증명을 확인해 주세요.",
            failed = true,
        ))
    }

    /**
     * 만들어진 루틴의 액션을 차례로 실제 폰에서 돌린다.
     */
    suspend fun execute(routine: AuthoredRoutine, device: DeviceContext) {
        // Actions run one after another in list order through the executor, and busy stays true
        // until the last one returns.
        _busy.value = true
        PipelineBus.emit(
            PipelineBus.Stage.APPROVE, PipelineBus.Status.OK,
            "대화로 만든 루틴 실행",
            routine.actions.joinToString(" · ") { it.title },
        )
        // Each action gets its own single-action plan from asPlan, so results line up one-to-one
        // with routine.actions.
        val results = routine.actions.map { executor.execute(asPlan(routine, it), device) }
        _busy.value = false
        // 결과를 해당 루틴 메시지에 붙인다. 인덱스가 아니라 루틴 객체 동일성으로 찾는다.
        _messages.value = _messages.value.map { m ->
            if (m.routine === routine) m.copy(executions = results) else m
        }
    }

    /** 지어낸 루틴을 실행 엔진이 읽는 계획으로 감싼다. 점수는 고정값이다. */
    private fun asPlan(routine: AuthoredRoutine, action: CandidateAction): ActionPlan {
        // Every chat-authored action gets this same score breakdown; nothing here ranks one action
        // against another.
        val score = ScoreBreakdown.of(0.4, 0.0, 0.15, 0.1, 0.05)
        val ranked = RankedAction(action, score, true)
        // The id joins the action type with the last five digits of the current millisecond clock;
        // a clock ending in 123456 gives "chat-HARDWARE_PROFILE-23456".
        return ActionPlan(
            "chat-${action.type}-${System.currentTimeMillis() % 100_000}",
            "authored",
            IntentHypothesis(
                routine.title,
                routine.summary,
                routine.summary,
                routine.experience,
                emptyList(),
                listOf(action),
                "chat",
            ),
            listOf(ranked),
            ranked,
        )
    }

    /** blocking. IO 디스패처에서 호출한다. */
    @Throws(IOException::class)
    fun request(context: Context): Message? {
        // Endpoint, deployment and API version are pasted in as given, so endpoint should carry no
        // trailing slash.
        val url = URL("$endpoint/openai/deployments/$deployment/chat/completions?api-version=$apiVersion")
        val body = buildBody(context)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect fails after 8 s, while the read may wait up to 45 s for the model to finish
            // generating.
            connectTimeout = 8_000
            readTimeout = 45_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("api-key", apiKey)
        }
        // Writing the body sends the POST. The stream is closed before responseCode is read.
        conn.outputStream.use { it.write(body.toByteArray()) }

        val code = conn.responseCode
        if (code !in 200..299) {
            // At most 300 characters of the error body are logged, and the turn yields no message.
            Log.w(TAG, "chat http $code: ${conn.errorStream?.bufferedReader()?.readText()?.take(300)}")
            return null
        }

        // The outer envelope is parsed generically, and only the first choice's message content is
        // used.
        val root = json.parseToJsonElement(conn.inputStream.bufferedReader().readText()).jsonObject
        val content = root["choices"]?.jsonArray?.firstOrNull()
            ?.jsonObject?.get("message")?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull
            ?: return null

        // The content is itself a JSON string shaped by responseFormat, so it is parsed a second
        // time. A non-object here throws and is caught in send.
        val parsed = json.parseToJsonElement(content).jsonObject
        val reply = parsed["reply"]?.jsonPrimitive?.contentOrNull.orEmpty()
        // Only the exact text "true" (case-insensitive) counts as true. An absent field counts as
        // false.
        val hasRoutine = parsed["hasRoutine"]?.jsonPrimitive?.content?.toBoolean() ?: false
        // The strict schema always requires routine, even on plain answers, so the routine is read
        // only when hasRoutine is true.
        val routine = if (hasRoutine) parseRoutine(parsed["routine"]?.jsonObject) else null
        // An empty reply becomes an ellipsis so the message never renders blank.
        return Message(Role.AGENT, reply.ifBlank { "…" }, routine)
    }

    // ── 파싱 ──

    private fun parseRoutine(node: JsonObject?): AuthoredRoutine? {
        // Returns null when the routine is absent or when no action survives validation, so a
        // message never carries an empty routine.
        if (node == null) return null
        // The cap applies to raw entries before validation. Of four entries whose first has an
        // unknown type, only entries two and three can survive, so the routine gets two actions.
        val actions = (node["actions"]?.jsonArray.orEmpty())
            .take(MAX_ACTIONS)
            .mapNotNull { parseAction(it.jsonObject) }
        if (actions.isEmpty()) return null

        return AuthoredRoutine(
            title = node["title"]?.jsonPrimitive?.contentOrNull.orEmpty().take(20).ifBlank { "새 루틴" },
            summary = node["summary"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            experience = node["experience"]?.jsonPrimitive?.contentOrNull
                ?.takeIf { it in Experience.all }
                ?: "Simultaneous Information View",
            actions = actions,
        )
    }

    /**
     * Returns null for a missing or unknown type, or when an app-based type lacks enough installed
     * apps. Otherwise it returns the action with its cleaned params.
     */
    private fun parseAction(node: JsonObject): CandidateAction? {
        val type = node["type"]?.jsonPrimitive?.contentOrNull ?: return null
        if (type !in KNOWN_ACTIONS) return null

        // Entries missing key or value are dropped. If a key repeats, toMap keeps the last value.
        val params = (node["params"]?.jsonArray.orEmpty())
            .mapNotNull { el ->
                val o = el.jsonObject
                val k = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val v = o["value"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                k to v
            }
            .toMap()
            .toMutableMap()

        // apps 는 설치된 것만 남긴다. 환각된 패키지가 실행 단계까지 흘러가게 두지 않는다.
        params["apps"]?.let { raw ->
            val kept = raw.split(",").map { it.trim() }.filter(catalog::isInstalled)
            if (kept.isEmpty()) params.remove("apps") else {
                params["apps"] = kept.joinToString(",")
                // labels is always rebuilt from the catalog in the same order as the kept
                // packages, overwriting any labels the model supplied.
                params["labels"] = kept.joinToString(",") { pkg -> catalog.labelOf(pkg) }
            }
        }

        // 앱이 모자라면 그 액션을 버린다.
        if (type == "AI_GENERATED_APP_PAIR") {
            // The elvis binds before the comparison, so a missing apps value counts as zero. Fewer
            // than two installed packages drops the pair.
            if (params["apps"]?.split(",")?.size ?: 0 < 2) return null
        }
        // A launch sequence needs at least one installed package left after filtering.
        if (type == "LAUNCH_SEQUENCE" && params["apps"].isNullOrBlank()) return null

        return CandidateAction(
            type,
            node["title"]?.jsonPrimitive?.contentOrNull.orEmpty().ifBlank { "제안된 동작" },
            node["rationale"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            params,
        )
    }

    // ── 직렬화 ──

    private fun buildBody(context: Context): String {
        // The system prompt is rebuilt on every call from the context passed in, so routines and
        // apps stay current.
        val system = systemPrompt(context)
        val messages = buildJsonArray {
            addJsonObject { put("role", "system"); put("content", system) }
            // Only the last 12 turns are sent, and only their text. Authored routines and
            // execution results never reach the model.
            _messages.value.takeLast(12).forEach { m ->
                addJsonObject {
                    put("role", if (m.role == Role.USER) "user" else "assistant")
                    put("content", m.text)
                }
            }
        }
        return buildJsonObject {
            put("messages", messages)
            // The response format is sent with every request, so each reply must match the
            // chat_turn schema.
            put("response_format", responseFormat())
        }.toString()
    }

    private fun systemPrompt(ctx: Context): String {
        // Each routine becomes one line, with the hour taken by integer division: a
        // typicalMinuteOfDay of 450 shows as 7.
        val routines = ctx.routines.joinToString("\n") { r ->
            "- ${r.pattern.timeContext.label} ${r.pattern.typicalMinuteOfDay / 60}시 · " +
                "${r.intent.intent} (${r.pattern.labels.joinToString(" → ")}) → ${r.plan.chosen.action.title}"
        }.ifBlank { "- 아직 없음" }

        // Each topApps pair is read as label then package. The package is what the model is told
        // to place in apps, and parseAction later checks it against the catalog.
        val apps = ctx.topApps.joinToString("\n") { (label, pkg) -> "- $label ($pkg)" }.ifBlank { "- 정보 없음" }
        // Without device info a placeholder is used in the prompt.
        val device = ctx.device?.let { "${it.manufacturer} ${it.model} · ${it.formFactor}" } ?: "정보 없음"

        // The action types and limits described here mirror KNOWN_ACTIONS, MAX_ACTIONS and the
        // schema. Changing one of them means updating the text as well.
        return """
            당신은 사용자의 기기 사용 습관을 함께 살펴보고, 원하는 루틴을 만들어 주는 에이전트입니다.
            한국어로, 짧고 구체적으로 답하세요. 모르는 것은 모른다고 하세요.

            [발견된 루틴]
            $routines

            [자주 쓰는 앱]
            $apps

            [기기]
            $device
            수집된 기록 ${ctx.eventCount}건

            사용자가 새 루틴을 만들어 달라고 하거나 특정 동작을 원하면 hasRoutine 을 true 로 두고
            routine 을 채우세요. 단순한 질문에는 hasRoutine 을 false 로 두고 reply 만 쓰세요.

            요청에 동작이 여러 개면 actions 에 여러 개를 순서대로 담으세요.
            "음악 켜고 화면 어둡게" 는 LAUNCH_SEQUENCE 와 HARDWARE 두 개입니다.
            하나로 충분하면 하나만 담으세요. 최대 3 개까지 가능합니다.

            각 액션의 type 은 다음 중 하나입니다.
            - AI_GENERATED_APP_PAIR: 앱 두 개를 동시에 화면에 배치. params 에 apps(패키지 2개, 콤마 구분)
            - LAUNCH_SEQUENCE: 앱을 순서대로 실행. params 에 apps
            - CONNECTIVITY_PROFILE: 블루투스/WiFi 켜기. params 에 bluetooth=ENABLE 또는 wifi=ENABLE
            - HARDWARE_PROFILE: 화면 밝기 조절. params 에 brightness=1~255
            - NOTIFY_SUGGESTION: 알림으로 제안. params 에 atMinute=하루 중 분

            apps 에는 위 [자주 쓰는 앱] 에 적힌 package 값만 쓰세요. 없는 앱은 지어내지 마세요.
            experience 는 다음 중 하나입니다: ${Experience.all.joinToString(", ")}
            title 은 16자 이내의 짧은 이름으로 지으세요.
        """.trimIndent()
    }

    /**
     * With strict set, every object lists all its properties as required and forbids extra ones,
     * which is why reply, hasRoutine and routine are always present.
     */
    private fun responseFormat(): JsonObject = buildJsonObject {
        put("type", "json_schema")
        put("json_schema", buildJsonObject {
            put("name", "chat_turn")
            put("strict", true)
            put("schema", buildJsonObject {
                put("type", "object")
                put("additionalProperties", false)
                put("required", buildJsonArray { add("reply"); add("hasRoutine"); add("routine") })
                put("properties", buildJsonObject {
                    put("reply", buildJsonObject { put("type", "string") })
                    put("hasRoutine", buildJsonObject { put("type", "boolean") })
                    put("routine", buildJsonObject {
                        put("type", "object")
                        put("additionalProperties", false)
                        put("required", buildJsonArray { add("title"); add("summary"); add("experience"); add("actions") })
                        put("properties", buildJsonObject {
                            // The 20-character cap here is the same limit parseRoutine applies
                            // with take(20).
                            put("title", buildJsonObject { put("type", "string"); put("maxLength", 20) })
                            put("summary", buildJsonObject { put("type", "string") })
                            put("experience", buildJsonObject {
                                put("type", "string")
                                // The enum is built from Experience.all, the same list
                                // parseRoutine checks against.
                                put("enum", buildJsonArray { Experience.all.forEach { add(it) } })
                            })
                            put("actions", buildJsonObject {
                                put("type", "array")
                                put("items", buildJsonObject {
                                    put("type", "object")
                                    put("additionalProperties", false)
                                    put("required", buildJsonArray { add("type"); add("title"); add("rationale"); add("params") })
                                    put("properties", buildJsonObject {
                                        put("type", buildJsonObject {
                                            put("type", "string")
                                            // The enum comes from KNOWN_ACTIONS, the same list
                                            // parseAction filters on, so a new action type must be
                                            // added there for both the schema and the parser to
                                            // accept it.
                                            put("enum", buildJsonArray { KNOWN_ACTIONS.forEach { add(it) } })
                                        })
                                        put("title", buildJsonObject { put("type", "string") })
                                        put("rationale", buildJsonObject { put("type", "string") })
                                        // strict 스키마라 항목에 모든 속성이 required 여야 한다.
                                        put("params", buildJsonObject {
                                            // A fixed-shape object cannot hold arbitrary keys
                                            // under additionalProperties false. params is
                                            // therefore an array of key/value string pairs, which
                                            // parseAction folds into a map.
                                            put("type", "array")
                                            put("items", buildJsonObject {
                                                put("type", "object")
                                                put("additionalProperties", false)
                                                put("required", buildJsonArray { add("key"); add("value") })
                                                put("properties", buildJsonObject {
                                                    put("key", buildJsonObject { put("type", "string") })
                                                    put("value", buildJsonObject { put("type", "string") })
                                                })
                                            })
                                        })
                                    })
                                })
                            })
                        })
                    })
                })
            })
        })
    }

    /**
     * Lets a missing array read as an empty list, since JsonArray is already a List of
     * JsonElement.
     */
    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    private companion object {
        // MAX_ACTIONS matches the three-action limit stated in the system prompt.
        const val MAX_ACTIONS = 3
        const val TAG = "RoutineChat"
        // The order here sets the order of the enum values in the schema.
        val KNOWN_ACTIONS = listOf(
            "AI_GENERATED_APP_PAIR",
            "LAUNCH_SEQUENCE",
            "CONNECTIVITY_PROFILE",
            "HARDWARE_PROFILE",
            "NOTIFY_SUGGESTION",
        )
    }
}
