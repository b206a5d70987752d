package org.fenlario.zr.agent;

/**
 * Worked values: ASYNC_RESULT_TTL_MS is 900,000 ms (15 minutes) and ASYNC_INFLIGHT_HARD_TIMEOUT_MS
 * is 1,800,000 ms (30 minutes). The L suffix makes the last multiplication long.
 * ALLOWED_PATH_PREFIX is matched with startsWith, so "/zrm" and "/zrx" both qualify.
 */
public class ZrAgentConstant {

    /** Agent-side controller mapping constant: async dispatch (POST). */
    public static final String AGENT_CALL_PATH = "/internal/zrm/v1/agent-call-async";

    /** Agent-side controller mapping constant: query (GET + path variable). */
    public static final String AGENT_CALL_QUERY_PATH = "/internal/zrm/v1/agent-call-async/{requestId}";

    /** Agent-side controller mapping constant: sync dispatch (POST). */
    public static final String AGENT_CALL_SYNC_PATH = "/internal/zrm/v1/agent-call-sync";

    /** Only paths under this prefix are eligible for dispatch. */
    public static final String ALLOWED_PATH_PREFIX = "/zr";

    /** Sync bus-call concurrency cap. */
    public static final int SYNC_MAX_INFLIGHT = 100;

    /** Per-request sync bus-call timeout cap (seconds). */
    public static final int SYNC_BUS_CALL_TIMEOUT_CAP_SEC = 30;

    /** Async result-store capacity. */
    public static final int ASYNC_STORE_MAX_ENTRIES = 50_000;

    /** Max request ID length accepted by the async transport/storage path. */
    public static final int ASYNC_REQUEST_ID_MAX_LENGTH = 128;

    /** Async terminal-entry TTL (ms). */
    public static final long ASYNC_RESULT_TTL_MS = 15 * 60 * 1000L;

    /** Async in-flight hard timeout (ms). */
    public static final long ASYNC_INFLIGHT_HARD_TIMEOUT_MS = 30 * 60 * 1000L;

    /** Async GC tick interval (seconds). */
    public static final int ASYNC_GC_INTERVAL_SEC = 30;

    private ZrAgentConstant() {}
}
