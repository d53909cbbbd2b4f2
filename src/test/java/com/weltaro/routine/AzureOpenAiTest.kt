/*
 * Drives RoutineEngine's discovery and chat against AzureOpenAiStub on loopback, writing the
 * endpoint, key and deployment into BuildConfig before each engine is built. setUp empties the
 * database, resets PipelineBus, installs the seed apps and starts the stub. tearDown cancels the
 * engine scope, stops both servers and restores the three saved settings. The tests check which
 * reasoner labels the discovered routines: "azure-openai" when the stub answers, and "heuristic"
 * when the key is refused or the reply content is not valid JSON. A chat test checks that a
 * request becomes a routine of installed apps that runs and can be saved.
 */
package com.weltaro.routine

import com.weltaro.routine.library.RoutineLibrary
import com.weltaro.routine.model.Routine
import com.weltaro.routine.pipeline.PipelineBus
import com.weltaro.routine.stubs.AzureOpenAiStub
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The intent reasoner and the chat against the Azure OpenAI stand-in (stubs/AzureOpenAiStub.kt) on loopback. */
@RunWith(RobolectricTestRunner::class)
class AzureOpenAiTest {
    /**
     * Unconfined runs engine coroutines on the calling thread until their first suspension.
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val stub = AzureOpenAiStub("test-key")
    /**
     * Kept in a field so tearDown can stop it even when an assertion in the test fails.
     */
    private var malformed: NanoHTTPD? = null
    /**
     * Read when the instance is built, before engine() overwrites the settings. tearDown restores
     * them by index in this order.
     */
    private val saved = listOf(BuildConfig.AZURE_OPENAI_ENDPOINT, BuildConfig.AZURE_OPENAI_KEY, BuildConfig.AZURE_OPENAI_DEPLOYMENT)

    @Before
    fun setUp() {
        TestApps.clearStore()
        PipelineBus.reset()
        TestApps.installSeedApps()
        stub.start()
    }

    @After
    fun tearDown() {
        scope.cancel()
        stub.stop()
        malformed?.stop()
        BuildConfig.AZURE_OPENAI_ENDPOINT = saved[0]
        BuildConfig.AZURE_OPENAI_KEY = saved[1]
        BuildConfig.AZURE_OPENAI_DEPLOYMENT = saved[2]
    }

    /** RoutineEngine reads the three settings when it is built. */
    private fun engine(endpoint: String = stub.endpoint, key: String = stub.apiKey): RoutineEngine {
        BuildConfig.AZURE_OPENAI_ENDPOINT = endpoint
        BuildConfig.AZURE_OPENAI_KEY = key
        BuildConfig.AZURE_OPENAI_DEPLOYMENT = "routine-test"
        return RoutineEngine(TestApps.context, scope)
    }

    private fun discover(engine: RoutineEngine): List<Routine> = runBlocking {
        // Seeding has to come before discovery: runDiscovery on an empty event store stops with a
        // message instead of finding routines.
        engine.regenerateSeed()
        engine.runDiscovery()
        // Requiring a non-empty list keeps the callers' all { } checks from passing on an empty
        // result.
        engine.state.value.routines.also { assertTrue(it.isNotEmpty()) }
    }

    @Test
    fun discoveryReasonsWithTheEndpoint() {
        val routines = discover(engine())
        // Every routine must name the endpoint's reasoner and carry some evidence from the reply.
        assertTrue(routines.all { it.intent.reasoner == "azure-openai" && it.intent.evidence.isNotEmpty() })
    }

    @Test
    fun discoveryFallsBackToTheHeuristicWhenTheEndpointRefuses() {
        // The stub was built with "test-key", so any other key is refused, and discovery must
        // still finish using the heuristic.
        assertTrue(discover(engine(key = "wrong-key")).all { it.intent.reasoner == "heuristic" })
    }

    @Test
    fun malformedContentFallsBackToTheHeuristicAndTheChatNotice() {
        // Port 0 lets the OS choose a free port, which is read back below through listeningPort.
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            // The body is read so that the next request on a kept-alive connection is parsed whole.
            override fun serve(session: IHTTPSession): Response = newFixedLengthResponse(Response.Status.OK,
                "application/json", """{"choices":[{"message":{"role":"assistant","content":"{\"intent\": 아침"}}]}""")
                .also { session.parseBody(HashMap()) }
        }.also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true); malformed = it }
        // The reply is well-formed JSON, but its content field holds cut-off JSON, so the intent
        // cannot be read from it.
        val engine = engine(endpoint = "http://127.0.0.1:${server.listeningPort}")
        assertTrue(discover(engine).all { it.intent.reasoner == "heuristic" })
        // The same malformed reply reaches the chat, which must mark its last message failed.
        runBlocking { engine.chat.send("아침 루틴 만들어줘", engine.chatContext()) }
        assertTrue(engine.chat.messages.value.last().failed)
        // busy must be false again after the failed reply.
        assertFalse(engine.chat.busy.value)
    }

    @Test
    fun chatAuthorsARoutineOfInstalledAppsThatRunsAndSaves() = runBlocking {
        val engine = engine()
        engine.regenerateSeed()
        // The request names one installed app by its label and one package that is not installed.
        // The single LAUNCH_SEQUENCE action expected below keeps only com.example.news.
        val request = "뉴스앱 열고 com.example.notinstalled 도 열어줘"
        engine.chat.send(request, engine.chatContext())
        val routine = engine.chat.messages.value.last().routine
        assertNotNull(routine)
        val action = routine!!.actions.single()
        assertEquals("LAUNCH_SEQUENCE", action.type)
        assertEquals("com.example.news", action.params["apps"])

        // chatContext has to supply a device for execution; the !! makes the test fail if it is
        // null.
        engine.chat.execute(routine, engine.chatContext().device!!)
        // The run records exactly one execution, and it succeeded with the LAUNCH_SEQUENCE
        // strategy.
        assertEquals("LAUNCH_SEQUENCE", engine.chat.messages.value.last().executions.single().succeededWith)

        // saveAuthored returns the library key, which is used to find the stored row again.
        val key = engine.library.saveAuthored(routine.title, routine.summary, routine.experience, request, routine.actions)
        val stored = engine.library.all().single { it.key == key }
        assertEquals(RoutineLibrary.Origin.AUTHORED, stored.origin)
        // The stored routine must be marked AUTHORED and keep the chat's actions unchanged.
        assertEquals(routine.actions, stored.actions)
    }
}
