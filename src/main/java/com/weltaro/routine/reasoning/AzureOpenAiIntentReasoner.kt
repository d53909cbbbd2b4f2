/*
 * Turns a detected app-usage pattern into an intent hypothesis by asking a chat-completions
 * deployment for JSON that must match a strict schema. reason is the entry point: it returns null
 * without any network call when unconfigured, otherwise runs request on the IO dispatcher and
 * turns any thrown error into null. request builds the prompt, posts it, pulls the model's JSON
 * out of the response envelope and decodes it into the private Llm* classes. It then maps the
 * result into the app's model, with normalize and withPrimaryAction repairing actions and the
 * heuristic reasoner filling gaps.
 */
package com.weltaro.routine.reasoning

import android.util.Log
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext
import com.weltaro.routine.model.Evidence
import com.weltaro.routine.model.IntentHypothesis
import com.weltaro.routine.model.PatternCandidate
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each constructor string is used exactly as given when the request URL is built, so the
 * endpoint's form decides the final path.
 */
class AzureOpenAiIntentReasoner(
    private val endpoint: String,
    private val apiKey: String,
    private val deployment: String,
    private val apiVersion: String = "2024-10-21",
) : IntentReasoner {

    /**
     * Written into every hypothesis as its reasoner field, so callers can tell which reasoner
     * produced it.
     */
    override val name: String = "azure-openai"

    /**
     * All three settings must be non-blank; otherwise reason returns null before any request is
     * made.
     */
    val configured =
        endpoint.isNotBlank() && apiKey.isNotBlank() && deployment.isNotBlank()
    /**
     * ignoreUnknownKeys lets the decode of the model's content succeed even if it carries fields
     * that LlmResult does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Rule-based fallback for intent names, the experience hint and primary actions.
    private val hintReasoner = HeuristicIntentReasoner()

    /**
     * Returns null in three cases: the reasoner is not configured, the HTTP status is not 2xx or
     * the content is missing, or any step throws (I/O, parse or decode), which is logged as a
     * warning.
     */
    override suspend fun reason(
        candidate: PatternCandidate,
        device: DeviceContext,
    ): IntentHypothesis? {
        if (!configured) return null
        return withContext(Dispatchers.IO) {
            runCatching { request(candidate, device) }
                .onFailure { Log.w(TAG, "azure reasoner failed, falling back", it) }
                .getOrNull()
        }
    }

    private fun request(
        candidate: PatternCandidate,
        device: DeviceContext,
    ): IntentHypothesis? {
        val url = URL("$endpoint/openai/deployments/$deployment/chat/completions?api-version=$apiVersion")
        val payload = buildRequestBody(candidate, device)
        // The connect timeout is 8 seconds and the read timeout 45 seconds. The longer read
        // timeout leaves room for the model to generate its answer.
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 45_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("api-key", apiKey)
        }
        // The body is written as bytes from the platform default charset, and the request is sent
        // before the response code is read below.
        connection.outputStream.use { it.write(payload.toByteArray()) }

        // On a non-2xx status, at most 300 characters of the error body are logged and no
        // hypothesis is returned.
        if (connection.responseCode !in 200..299) {
            val err = connection.errorStream?.bufferedReader()?.readText().orEmpty()
            Log.w(TAG, "azure http ${connection.responseCode}: ${err.take(300)}")
            return null
        }
        val body = connection.inputStream.bufferedReader().readText()
        // Walks choices[0].message.content. A missing link anywhere in that chain, or a JSON null
        // content, ends in null rather than an exception.
        val parsed = json.parseToJsonElement(body).jsonObject
        val content = parsed["choices"]?.jsonArray?.firstOrNull()
            ?.jsonObject?.get("message")?.jsonObject
            ?.get("content")?.jsonPrimitive?.contentOrNull
            ?: return null

        // The content is itself a JSON string shaped by responseSchema. If it does not fit
        // LlmResult, decoding throws and reason's runCatching turns that into null.
        val result = json.decodeFromString<LlmResult>(content)
        // A reply longer than MAX_INTENT_CHARS (for example 20 characters) is replaced by the
        // heuristic intent name, so list titles stay short.
        val intentName = result.intent.takeIf { it.length <= MAX_INTENT_CHARS }
            ?: hintReasoner.intentNameFor(candidate)

        return IntentHypothesis(
            intent = intentName,
            summary = result.summary,
            userGoal = result.userGoal,
            requiredExperience = result.requiredExperience,
            evidence = result.evidence.map {
                Evidence(it.label, it.detail, it.strength)
            },
            candidateActions = result.candidateActions.map { action ->
                normalize(action, candidate)
            }.withPrimaryAction(result.requiredExperience, candidate),
            reasoner = name,
        )
    }

    // Makes sure the experience's primary action type is present, prepending the
    // rule-based one when the model left it out.
    private fun List<CandidateAction>.withPrimaryAction(
        experienceLabel: String,
        candidate: PatternCandidate,
    ): List<CandidateAction> {
        // For example, if the experience's primary type is AI_GENERATED_APP_PAIR and the model
        // proposed only NOTIFY_SUGGESTION, the first heuristic template of that type is put in
        // front. If no template has that type, the list is returned unchanged.
        val required = Experience.primaryActionType(experienceLabel)
        if (any { it.type == required }) return this

        val templates = hintReasoner.actionsFor(experienceLabel, candidate)
        val primary = templates.firstOrNull { it.type == required } ?: return this
        return listOf(primary) + this
    }

    // Drops app references outside the candidate sequence and fills in labels and pair defaults.
    private fun normalize(action: LlmAction, candidate: PatternCandidate): CandidateAction {
        // If the model repeats a key, associate keeps the last value.
        val params = action.params.associate { it.key to it.value }.toMutableMap()
        if (action.type == "AI_GENERATED_APP_PAIR" || action.type == "LAUNCH_SEQUENCE") {
            // Example: with sequence [a, b, c] and apps "b, x", the unknown x is dropped and [b]
            // is left. A pair then falls back to the sequence and takes [a, b], while a launch
            // sequence keeps [b].
            val apps = params["apps"].orEmpty().split(",").map { it.trim() }
                .filter { it.isNotEmpty() && it in candidate.sequence }
            val resolved = if (action.type == "AI_GENERATED_APP_PAIR") {
                // A pair needs two known apps; otherwise the observed sequence is used.
                (if (apps.size >= 2) apps else candidate.sequence).take(2)
            } else {
                // A launch sequence with no valid apps uses the whole observed sequence.
                apps.ifEmpty { candidate.sequence }
            }
            params["apps"] = resolved.joinToString(",")
            // Each resolved package is in the sequence, so indexOf finds its first position. When
            // labels is shorter than the sequence, the package name itself is used as the label.
            params["labels"] = resolved.joinToString(",") { pkg ->
                candidate.labels.getOrElse(candidate.sequence.indexOf(pkg)) { pkg }
            }
            if (action.type == "AI_GENERATED_APP_PAIR") {
                // putIfAbsent keeps any layout or ratio the model supplied and only adds the
                // defaults when they are missing.
                params.putIfAbsent("layout", "VERTICAL_SPLIT")
                params.putIfAbsent("ratio", "50:50")
            }
        }
        return CandidateAction(action.type, action.title, action.rationale, params)
    }

    private fun buildRequestBody(
        candidate: PatternCandidate,
        device: DeviceContext,
    ): String {
        // The prompt lists the apps numbered from 1. A missing label falls back to the package
        // name, and a missing category falls back to a fixed placeholder text.
        val m = candidate.metrics
        val appLines = candidate.sequence.mapIndexed { i, pkg ->
            val label = candidate.labels.getOrElse(i) { pkg }
            val cat = candidate.categories.getOrNull(i)?.label ?: "분류 없음"
            "${i + 1}. $label (package=$pkg, category=$cat)"
        }.joinToString("\n")
        val semanticLine = candidate.sampleSemantics.joinToString(", ")
            .ifBlank { "없음" }
        // If the heuristic classifier throws, a fixed experience label is offered as the hint
        // instead.
        val experienceHint = runCatching { hintReasoner.experienceFor(candidate) }
            .getOrDefault("Simultaneous Information View")

        // Support, confidence, temporal focus and day coverage are printed to three decimals and
        // lift to two. The 16-character limit is written into this text as a literal, so it must
        // be edited by hand if MAX_INTENT_CHARS changes.
        val user = """
            반복 패턴이 발견되었습니다. 사용자의 목적을 추론하고 기기 기능으로 실행 가능한 액션 후보를 제안하세요.

            앱 순서:
            $appLines

            지표:
            - 세션 점유율(support): ${"%.3f".format(m.support)}
            - 전이 확률(confidence): ${"%.3f".format(m.confidence)}
            - 시간 집중도: ${"%.3f".format(m.temporalFocus)}
            - 일자 커버리지: ${"%.3f".format(m.dayCoverage)}
            - 우연 대비 배수(lift): ${"%.2f".format(m.lift)}
            - 관측 ${candidate.occurrences}회 / ${candidate.distinctDays}일
            - 시간대: ${candidate.timeContext.label}
            - 주로 시작하는 시각: ${formatMinuteOfDay(candidate.typicalMinuteOfDay)}
            - 화면 의미 토큰: $semanticLine

            기기: ${device.manufacturer} ${device.model}, API ${device.sdkInt},
            멀티윈도우 ${if (device.supportsMultiWindow) "지원" else "미지원"}, 폼팩터 ${device.formFactor}

            intent 는 16 자 이내의 짧은 명사구로 지으세요. 목록에서 한눈에 읽혀야 합니다.
            설명하고 싶은 내용은 summary 에 쓰세요.

            requiredExperience 는 정해진 값 중 하나여야 합니다. 랭킹이 이 값으로 액션 적합도를
            계산하므로 자유롭게 쓰면 기본값으로 떨어집니다.
            규칙 기반 분류는 "$experienceHint" 입니다. 더 적절한 값이 있다고 판단되면 바꾸되,
            근거가 없으면 이 값을 쓰세요.

            액션 type 은 다음 중에서만 고르세요:
            AI_GENERATED_APP_PAIR, LAUNCH_SEQUENCE, NOTIFY_SUGGESTION,
            CONNECTIVITY_PROFILE, HARDWARE_PROFILE

            AI_GENERATED_APP_PAIR 를 제안할 때는 params 에 apps, layout, ratio 를 포함하세요.
            apps 에는 위에 적힌 package 값을 그대로 콤마로 구분해 두 개 넣으세요. 새로 지어내지 마세요.
            응답은 한국어로 작성하세요.
        """.trimIndent()

        // The body is assembled as text. Only the two message contents go through quote, and the
        // schema is inserted as raw JSON.
        return """
            {
              "messages": [
                {"role":"system","content":${quote("당신은 사용자의 반복 워크플로에서 목적을 추론하고 기기 기능으로 변환하는 에이전트입니다.")}},
                {"role":"user","content":${quote(user)}}
              ],
              "response_format": {
                "type": "json_schema",
                "json_schema": {"name":"intent_hypothesis","strict":true,"schema":${responseSchema()}}
              }
            }
        """.trimIndent()
    }

    /**
     * Produces a quoted JSON string literal with quotes, newlines and other special characters
     * escaped, so the prompt text can be embedded safely in the hand-built body.
     */
    private fun quote(s: String): String = JsonPrimitive(s).toString()

    /**
     * With strict set and additionalProperties false, a free-form map cannot be expressed, so
     * params is an array of key/value objects that normalize folds back into a map. The
     * requiredExperience enum comes from Experience.all, so it stays in step with that list.
     */
    private fun responseSchema(): String = """
        {
          "type": "object",
          "additionalProperties": false,
          "required": ["intent","summary","userGoal","requiredExperience","evidence","candidateActions"],
          "properties": {
            "intent": {"type":"string","maxLength":$MAX_INTENT_CHARS},
            "summary": {"type":"string"},
            "userGoal": {"type":"string"},
            "requiredExperience": {
              "type":"string",
              "enum":[${Experience.all.joinToString(",") { "\"$it\"" }}]
            },
            "evidence": {
              "type":"array",
              "items": {
                "type":"object","additionalProperties":false,
                "required":["label","detail","strength"],
                "properties":{
                  "label":{"type":"string"},
                  "detail":{"type":"string"},
                  "strength":{"type":"number"}
                }
              }
            },
            "candidateActions": {
              "type":"array",
              "items": {
                "type":"object","additionalProperties":false,
                "required":["type","title","rationale","params"],
                "properties":{
                  "type":{"type":"string"},
                  "title":{"type":"string"},
                  "rationale":{"type":"string"},
                      "params":{
                    "type":"array",
                    "items":{
                      "type":"object","additionalProperties":false,
                      "required":["key","value"],
                      "properties":{"key":{"type":"string"},"value":{"type":"string"}}
                    }
                  }
                }
              }
            }
          }
        }
    """.trimIndent()

    @Serializable
    private data class LlmParam(
        val key: String,
        val value: String,
    )

    /**
     * params defaults to an empty list, so an action decoded without params still builds.
     */
    @Serializable
    private data class LlmAction(
        val type: String,
        val title: String,
        val rationale: String,
        val params: List<LlmParam> = emptyList(),
    )

    @Serializable
    private data class LlmEvidence(
        val label: String,
        val detail: String,
        val strength: Double,
    )

    /**
     * Each field matches a required property in responseSchema, so a content that breaks the
     * schema fails to decode instead of yielding partial data.
     */
    @Serializable
    private data class LlmResult(
        val intent: String,
        val summary: String,
        val userGoal: String,
        val requiredExperience: String,
        val evidence: List<LlmEvidence>,
        val candidateActions: List<LlmAction>,
    )

    private companion object {
        const val TAG = "AzureReasoner"
        // Shared by the schema's maxLength and the length check in request.
        const val MAX_INTENT_CHARS = 16
    }
}
