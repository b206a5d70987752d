/*
 * Drives the real servlet configuration through MockMvc against an HTTP agent started in-process.
 * It covers request validation, the path and host rules, sync and async calls, remote failures and
 * the housekeeping tick. The static block feeds the manager's placeholders, and the agent is
 * started once for the whole class. The manager is also injected so tests can poll its store and
 * run collectExpired at chosen times. Spring keeps one context, and so one result store, across
 * all tests, which is why each async test uses its own requestId.
 */
package org.fenlario.zr.agent;

import static org.fenlario.zr.agent.ZrAgentConstant.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The app's own web config, calling the agent stand-in of stubs/ on 127.0.0.1; host-3's 127.0.0.3
 * has no agent listening.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/zr-agent-servlet.xml")
public class ZrAgentControllerTest {

    private static final String AGENT_PORT = "17071";
    private static final String START = "/zrm/replication/start";

    static {
        // Set in a static block so the properties exist before the Spring context is built and its
        // @Value placeholders are resolved.
        System.setProperty("zr.agent.port", AGENT_PORT);
        // host-3 exists only to give a host with no listener, for the unreachable cases.
        System.setProperty("zr.hosts", "{'host-1':'127.0.0.1','host-3':'127.0.0.3'}");
        System.setProperty("zr.vms", "{'vm-1':'host-1','vm-3':'host-3'}");
    }

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private ZrAgentManager manager;
    private MockMvc mvc;

    @BeforeClass
    public static void startAgent() throws Exception {
        // AgentStub lives in the default package, which a named package cannot import, so it is
        // loaded by name through reflection. main returns once the server has started, and the
        // server keeps serving on its own threads.
        Class.forName("AgentStub").getMethod("main", String[].class).invoke(null, (Object) new String[] {AGENT_PORT});
    }

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /** A valid sync body of vm-1 with the given keys set, a null value removing the key. */
    private static String body(Object... keysAndValues) throws Exception {
        // Copied into a HashMap because Map.of is immutable and refuses null values.
        Map<String, Object> body = new HashMap<>(Map.of("path", "/zrm/health", "dispatchMode", "VM_BOUND",
                "vmUuid", "vm-1", "command", Map.of("op", "check"), "timeout", 5));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Collection.remove drops only the first null value. A body with two null keys, such as
        // path and dispatchMode, still sends the second one as JSON null, which binds to null all
        // the same.
        body.values().remove(null);
        return new ObjectMapper().writeValueAsString(body);
    }

    private ResultActions send(String endpoint, String body) throws Exception {
        return mvc.perform(post(endpoint).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /** Queries requestId once its call has ended, or after five seconds. */
    private ResultActions queryEnded(String requestId) throws Exception {
        // Polls the manager directly, at most 50 times 100 ms. compareTo relies on DONE coming
        // after PENDING and IN_FLIGHT in AgentCallStatus. The query then goes through MockMvc
        // either way, so a call still running is reported as it stands.
        for (int i = 0; i < 50 && manager.query(requestId).getStatus().compareTo(AgentCallStatus.DONE) < 0; i++) {
            Thread.sleep(100);
        }
        return mvc.perform(get(AGENT_CALL_QUERY_PATH, requestId));
    }

    private static ResultMatcher failed(String errorCode, String errorDetails) {
        // A null errorDetails checks only that some detail is present.
        return ResultMatcher.matchAll(jsonPath("$.status").value("FAILED"), jsonPath("$.errorCode").value(errorCode),
                errorDetails == null ? jsonPath("$.errorDetails").exists() : jsonPath("$.errorDetails").value(errorDetails));
    }

    @Test
    public void preValidateRejectsEachBrokenRule() throws Exception {
        // Each case breaks one rule of the valid default body. The third case shows path is
        // checked before dispatchMode, and the HOST_BOUND cases must also remove the default
        // vmUuid.
        String[][] cases = {
            {body("path", null), "path is required"},
            {body("path", ""), "path is required"},
            {body("path", null, "dispatchMode", null), "path is required"},
            {body("dispatchMode", null), "dispatchMode is required (VM_BOUND or HOST_BOUND)"},
            {body("vmUuid", null), "vmUuid is required when dispatchMode is VM_BOUND"},
            {body("hostIdentifier", "host-1"), "hostIdentifier must not be set when dispatchMode is VM_BOUND"},
            {body("dispatchMode", "HOST_BOUND", "vmUuid", null), "hostIdentifier is required when dispatchMode is HOST_BOUND"},
            {body("dispatchMode", "HOST_BOUND", "hostIdentifier", "host-1"), "vmUuid must not be set when dispatchMode is HOST_BOUND"},
            {body("command", null), "command is required"},
            {body("command", List.of("op")), "command must be a JSON object"},
            {body("timeout", 0), "timeout must be > 0 (seconds); callers must declare an explicit upper bound"},
        };
        // The first case also goes to the async entry, showing that it runs the same validation
        // before any dispatch.
        send(AGENT_CALL_PATH, cases[0][0]).andExpect(failed("GATEWAY.INVALID_PARAM", cases[0][1]));
        for (String[] c : cases) {
            send(AGENT_CALL_SYNC_PATH, c[0]).andExpect(failed("GATEWAY.INVALID_PARAM", c[1]));
        }
    }

    @Test
    public void asyncCallIsPendingThenDoneInItsQuery() throws Exception {
        // START is used because it is classified for the async track; the default /zrm/health is
        // sync-only, as the misclassification checks below show.
        send(AGENT_CALL_PATH, body("path", START, "requestId", "r-async"))
                .andExpect(jsonPath("$.status").value("PENDING"))
                .andExpect(jsonPath("$.requestId").value("r-async"))
                .andExpect(jsonPath("$.resolvedHostUuid").value("host-1"))
                .andExpect(jsonPath("$.ownerMnUuid").isNotEmpty())
                .andExpect(jsonPath("$.pollUrl").value("http://127.0.0.1:8080/internal/zrm/v1/agent-call-async/r-async"));
        // The agent echoes back the path and command, so DONE with these fields shows the body
        // reached the agent and the reply came back into the store.
        queryEnded("r-async")
                .andExpect(jsonPath("$.status").value("DONE"))
                .andExpect(jsonPath("$.agentResponse.path").value(START))
                .andExpect(jsonPath("$.agentResponse.command.op").value("check"));
    }

    @Test
    public void syncCallByHostIpAnswersTheAgentReply() throws Exception {
        send(AGENT_CALL_SYNC_PATH, body("dispatchMode", "HOST_BOUND", "vmUuid", null, "hostIdentifier", "127.0.0.1"))
                .andExpect(jsonPath("$.status").value("DONE"))
                .andExpect(jsonPath("$.resolvedHostUuid").value("host-1"))
                .andExpect(jsonPath("$.agentResponse.path").value("/zrm/health"));
    }

    @Test
    public void queryOfUnknownRequestIdIsNotOwner() throws Exception {
        mvc.perform(get(AGENT_CALL_QUERY_PATH, "r-never"))
                .andExpect(failed("GATEWAY.NOT_OWNER", null))
                .andExpect(jsonPath("$.requestId").value("r-never"));
    }

    @Test
    public void dispatchRulesRejectPathHostAndRequestId() throws Exception {
        // Each line breaks one dispatch rule: /internal/x lacks the allowed prefix, and START on
        // the sync entry is on the wrong track. /zrm/health on the async entry is also on the
        // wrong track, vm-x is not in zr.vms, and host-x is neither a host UUID nor an IP.
        send(AGENT_CALL_SYNC_PATH, body("path", "/internal/x")).andExpect(failed("GATEWAY.PATH_DENIED", null));
        send(AGENT_CALL_SYNC_PATH, body("path", START)).andExpect(failed("GATEWAY.PATH_MISCLASSIFIED", null));
        send(AGENT_CALL_PATH, body("requestId", "r-1")).andExpect(failed("GATEWAY.PATH_MISCLASSIFIED", null));
        send(AGENT_CALL_SYNC_PATH, body("vmUuid", "vm-x")).andExpect(failed("GATEWAY.VM_NOT_BOUND", null));
        send(AGENT_CALL_SYNC_PATH, body("dispatchMode", "HOST_BOUND", "vmUuid", null, "hostIdentifier", "host-x"))
                .andExpect(failed("GATEWAY.HOST_NOT_FOUND", null));
        // The requestId rules apply only on the async entry; the second case is one character over
        // the limit.
        send(AGENT_CALL_PATH, body("path", START, "requestId", null)).andExpect(failed("GATEWAY.INVALID_PARAM", null));
        send(AGENT_CALL_PATH, body("path", START, "requestId", "r".repeat(ASYNC_REQUEST_ID_MAX_LENGTH + 1)))
                .andExpect(failed("GATEWAY.INVALID_PARAM", null));
    }

    @Test
    public void remoteFailuresAreReported() throws Exception {
        // vm-3 resolves to host-3, where nothing listens, and the failure still carries the
        // resolved host.
        send(AGENT_CALL_SYNC_PATH, body("vmUuid", "vm-3"))
                .andExpect(failed("GATEWAY.AGENT_UNREACHABLE", null))
                .andExpect(jsonPath("$.resolvedHostUuid").value("host-3"));
        // The agent waits 3 s while the request allows only 1 s, so the HTTP client's timeout
        // fires and maps to TIMEOUT.
        send(AGENT_CALL_SYNC_PATH, body("command", Map.of("delaySec", 3), "timeout", 1))
                .andExpect(failed("GATEWAY.TIMEOUT", null));
        // The dispatch answer is not checked here; only the final state found by queryEnded
        // matters.
        send(AGENT_CALL_PATH, body("path", START, "requestId", "r-unreachable", "vmUuid", "vm-3"));
        queryEnded("r-unreachable")
                .andExpect(failed("GATEWAY.AGENT_UNREACHABLE", null))
                .andExpect(jsonPath("$.requestId").value("r-unreachable"))
                .andExpect(jsonPath("$.resolvedHostUuid").value("host-3"));
    }

    @Test
    public void housekeepingEvictsEndedAndFailsOverdueEntries() throws Exception {
        // r-ended runs to DONE first, so its endedAt is set before now is taken below.
        send(AGENT_CALL_PATH, body("path", START, "requestId", "r-ended"));
        queryEnded("r-ended").andExpect(jsonPath("$.status").value("DONE"));
        // A 2 s agent delay keeps r-overdue in flight while both ticks run, and its 10 s timeout
        // keeps the HTTP client from ending it first.
        send(AGENT_CALL_PATH, body("path", START, "requestId", "r-overdue", "command", Map.of("delaySec", 2), "timeout", 10));

        long now = System.currentTimeMillis();
        // Time is jumped forward rather than waited for. r-ended's endedAt is at most now, so now
        // + TTL + 1 is more than TTL past it and the entry is evicted. r-overdue survives only
        // because this jump stays within the hard timeout measured from its createdAt.
        manager.collectExpired(now + ASYNC_RESULT_TTL_MS + 1);
        mvc.perform(get(AGENT_CALL_QUERY_PATH, "r-ended")).andExpect(failed("GATEWAY.NOT_OWNER", null));
        mvc.perform(get(AGENT_CALL_QUERY_PATH, "r-overdue")).andExpect(jsonPath("$.status").value("IN_FLIGHT"));
        // Past the hard timeout, r-overdue is failed with TIMEOUT. The agent's reply about 2 s
        // later finds the entry already ended and advance drops it, so the final state stays
        // TIMEOUT.
        manager.collectExpired(now + ASYNC_INFLIGHT_HARD_TIMEOUT_MS + 1);
        queryEnded("r-overdue").andExpect(failed("GATEWAY.TIMEOUT", null));
    }
}
