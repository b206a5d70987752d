/*
 * Routes agent calls from the two dispatch entries to a host's agent over HTTP. Both paths first
 * check the path's prefix and track, then map the request to a host UUID, then POST through
 * call(), whose future always completes with a ZrAgentResponse. Sync calls are limited by a
 * semaphore and block on that future. Async calls are recorded in a shared concurrent store keyed
 * by requestId and moved from PENDING to IN_FLIGHT to an ending state by advance(). query() reads
 * that store, and a scheduled housekeeping tick fails or evicts its entries.
 */
package org.fenlario.zr.agent;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Dispatches agent calls to the host's agent over HTTP: sync calls answer the agent's reply, async
 * calls are held in the result store under their requestId until queried or evicted.
 */
@Component
public class ZrAgentManager {

    /** One async call; state is the answer a query gets. endedAt is 0 until the call is DONE or FAILED. */
    private static final class Entry {
        /**
         * Set once at insertion; the hard timeout is measured from here, not from the request's
         * own timeout.
         */
        final long createdAt;
        /**
         * Volatile, so query() on a request thread sees writes that advance() made on the HTTP
         * client's or the scheduler's thread without taking the lock.
         */
        volatile ZrAgentResponse state;
        volatile long endedAt;

        Entry(ZrAgentResponse state, long createdAt) {
            this.state = state;
            this.createdAt = createdAt;
        }
    }

    @Value("${zr.mn.uuid}")
    private String mnUuid;
    @Value("${zr.mn.baseUrl}")
    private String baseUrl;
    @Value("${zr.agent.port}")
    private int agentPort;
    /** Host UUID to host IP. */
    @Value("#{${zr.hosts}}")
    private Map<String, String> hosts;
    /** VM UUID to the UUID of the host it is bound to. */
    @Value("#{${zr.vms}}")
    private Map<String, String> vms;

    private final HttpClient http = HttpClient.newHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * dispatchSync takes a permit with tryAcquire, so a caller over the limit gets BUSY at once
     * instead of waiting.
     */
    private final Semaphore syncSlots = new Semaphore(ZrAgentConstant.SYNC_MAX_INFLIGHT);
    /**
     * Only dispatchAsync adds entries and only collectExpired removes them, so a result outlives
     * its HTTP call until its TTL has passed.
     */
    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    public ZrAgentResponse dispatchSync(ZrAgentRequest request) {
        // Checks run cheapest first: path rules, then host lookup, and only then a slot, so a
        // rejected request never holds a permit.
        ZrAgentResponse denied = checkPath(request.getPath(), PathClassifier.Track.SYNC);
        if (denied != null) return denied;
        String hostUuid = resolveHost(request);
        if (hostUuid == null) return hostMissing(request);

        if (!syncSlots.tryAcquire()) {
            return failed(GatewayErrorCode.BUSY, "sync calls in flight reached " + ZrAgentConstant.SYNC_MAX_INFLIGHT,
                    request.getRequestId(), hostUuid);
        }
        // release sits in finally so the permit is returned whatever join does.
        try {
            // The smaller of the two wins, so a request asking for more seconds than
            // SYNC_BUS_CALL_TIMEOUT_CAP_SEC gets the cap, and a shorter one keeps its own.
            int timeout = Math.min(request.getTimeout(), ZrAgentConstant.SYNC_BUS_CALL_TIMEOUT_CAP_SEC);
            // join blocks this request thread until toResponse has mapped the reply or the
            // failure.
            return call(request.getRequestId(), hostUuid, request, timeout).join();
        } finally {
            syncSlots.release();
        }
    }

    public ZrAgentResponse dispatchAsync(ZrAgentRequest request) {
        ZrAgentResponse denied = checkPath(request.getPath(), PathClassifier.Track.ASYNC);
        if (denied != null) return denied;
        String requestId = request.getRequestId();
        // Checked only on this track, since both the store key and the poll URL need a requestId;
        // sync calls just echo it.
        if (requestId == null || requestId.isEmpty() || requestId.length() > ZrAgentConstant.ASYNC_REQUEST_ID_MAX_LENGTH) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM,
                    "requestId is required, at most " + ZrAgentConstant.ASYNC_REQUEST_ID_MAX_LENGTH + " characters");
        }
        String hostUuid = resolveHost(request);
        if (hostUuid == null) return hostMissing(request);

        // New calls are refused once the store reaches its cap; room comes back only when
        // collectExpired evicts ended entries past their TTL.
        if (store.size() >= ZrAgentConstant.ASYNC_STORE_MAX_ENTRIES) {
            return failed(GatewayErrorCode.STORE_FULL, "async result store holds " + store.size() + " entries",
                    requestId, hostUuid);
        }
        // The {requestId} placeholder is filled in, so requestId r-async gives a poll URL under
        // baseUrl that ends in /r-async.
        String pollUrl = baseUrl + ZrAgentConstant.AGENT_CALL_QUERY_PATH.replace("{requestId}", requestId);
        ZrAgentResponse pending = ZrAgentResponse.pending(requestId, hostUuid, mnUuid, pollUrl);
        Entry entry = new Entry(pending, System.currentTimeMillis());
        // A repeated requestId starts no new call: the second dispatch answers whatever state the
        // first has reached, PENDING, IN_FLIGHT or its final result.
        Entry held = store.putIfAbsent(requestId, entry);
        if (held != null) return held.state;

        // From here on queries see IN_FLIGHT, while the caller still gets the PENDING object it
        // was issued; endedAt 0 keeps the entry open.
        advance(entry, ZrAgentResponse.inFlight(requestId, hostUuid, mnUuid, pollUrl), 0);
        call(requestId, hostUuid, request, request.getTimeout())
                .thenAccept(result -> advance(entry, result, System.currentTimeMillis()));
        return pending;
    }

    public ZrAgentResponse query(String requestId) {
        Entry entry = store.get(requestId);
        // An entry that has been evicted and one never dispatched here look the same: both answer
        // notOwner.
        return entry == null ? ZrAgentResponse.notOwner(requestId) : entry.state;
    }

    /**
     * fixedDelay counts from the end of one tick to the start of the next, so ticks never overlap.
     */
    @Scheduled(fixedDelay = ZrAgentConstant.ASYNC_GC_INTERVAL_SEC, timeUnit = TimeUnit.SECONDS)
    public void collectExpired() {
        // Uses the wall clock; tests call the overload with a later time to trigger expiry without
        // waiting.
        collectExpired(System.currentTimeMillis());
    }

    /**
     * One housekeeping tick at the time now: a call still PENDING or IN_FLIGHT past the hard timeout
     * becomes FAILED, and a DONE or FAILED entry is dropped once its TTL has passed.
     */
    void collectExpired(long now) {
        // ConcurrentHashMap's forEach tolerates removals and insertions during the walk; an entry
        // added mid-walk may or may not be seen in this tick.
        store.forEach((requestId, entry) -> {
            // A call failed here gets endedAt = now, so it is kept for a full TTL afterwards. For
            // example, created at c with hard timeout H and TTL T, it becomes FAILED at the first
            // tick after c+H and is evicted at the first tick after that moment plus T.
            if (entry.endedAt == 0 && now - entry.createdAt > ZrAgentConstant.ASYNC_INFLIGHT_HARD_TIMEOUT_MS) {
                advance(entry, failed(GatewayErrorCode.TIMEOUT, "async call still in flight past the hard timeout",
                        requestId, entry.state.getResolvedHostUuid()), now);
            } else if (entry.endedAt != 0 && now - entry.endedAt > ZrAgentConstant.ASYNC_RESULT_TTL_MS) {
                // The two-argument remove drops the key only while it still maps to this entry.
                store.remove(requestId, entry);
            }
        });
    }

    /** Moves an entry to state, ending it when endedAt is not 0; an entry that has ended keeps its state. */
    private static void advance(Entry entry, ZrAgentResponse state, long endedAt) {
        // Locking makes the endedAt check and both writes one step, so when a reply and the hard
        // timeout race, whichever ends the entry first wins and the other is ignored.
        synchronized (entry) {
            if (entry.endedAt == 0) {
                entry.state = state;
                entry.endedAt = endedAt;
            }
        }
    }

    private static ZrAgentResponse checkPath(String path, PathClassifier.Track track) {
        // The prefix is checked before classification, so a path outside the prefix reports
        // PATH_DENIED, never PATH_MISCLASSIFIED.
        if (!PathClassifier.startsWithAllowedPrefix(path)) {
            return ZrAgentResponse.failed(GatewayErrorCode.PATH_DENIED,
                    "path must start with " + ZrAgentConstant.ALLOWED_PATH_PREFIX + ": " + path);
        }
        PathClassifier.Track pathTrack = PathClassifier.classify(path);
        if (pathTrack != track) {
            // The message names the track the path does belong to, telling the caller which entry
            // to use.
            return ZrAgentResponse.failed(GatewayErrorCode.PATH_MISCLASSIFIED,
                    "path " + path + " belongs to the " + pathTrack + " endpoint");
        }
        return null;
    }

    /** The UUID of the host that the request names, or null when there is none. */
    private String resolveHost(ZrAgentRequest request) {
        if (request.getDispatchMode() == ZrAgentDispatchMode.VM_BOUND) {
            // A vmUuid that is not a key in vms gives null, which hostMissing turns into
            // VM_NOT_BOUND.
            return vms.get(request.getVmUuid());
        }
        String identifier = request.getHostIdentifier();
        if (hosts.containsKey(identifier)) return identifier;
        for (Map.Entry<String, String> host : hosts.entrySet()) {
            if (host.getValue().equals(identifier)) return host.getKey();
        }
        return null;
    }

    private static ZrAgentResponse hostMissing(ZrAgentRequest request) {
        if (request.getDispatchMode() == ZrAgentDispatchMode.VM_BOUND) {
            return ZrAgentResponse.failed(GatewayErrorCode.VM_NOT_BOUND, "vmUuid " + request.getVmUuid() + " is not bound to any host");
        }
        return ZrAgentResponse.failed(GatewayErrorCode.HOST_NOT_FOUND, "no host has UUID or IP " + request.getHostIdentifier());
    }

    /** POSTs the command to the host's agent; the future answers done or the failure, never exceptionally. */
    private CompletableFuture<ZrAgentResponse> call(String requestId, String hostUuid, ZrAgentRequest request, int timeoutSec) {
        String url = "http://" + hosts.get(hostUuid) + ":" + agentPort + request.getPath();
        try {
            // timeoutSec must be positive, since HttpRequest.Builder.timeout rejects a zero or
            // negative duration.
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(timeoutSec))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(request.getCommand())))
                    .build();
            // handle receives both outcomes and turns each into a response, so failures travel as
            // FAILED values rather than as exceptions.
            return http.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                    .handle((reply, error) -> toResponse(requestId, hostUuid, url, reply, error));
        } catch (IOException e) {
            // Reached when serializing the command fails: JsonProcessingException is an
            // IOException, so it becomes a BUS_ERROR without anything being sent.
            return CompletableFuture.completedFuture(toResponse(requestId, hostUuid, url, null, e));
        }
    }

    private ZrAgentResponse toResponse(String requestId, String hostUuid, String url, HttpResponse<String> reply, Throwable error) {
        // Client failures can arrive wrapped in CompletionException; unwrapping lets the type
        // checks below see the real cause.
        if (error instanceof CompletionException) error = error.getCause();
        // Checked first; HttpConnectTimeoutException is a subclass, so a connect that times out
        // also reports TIMEOUT rather than AGENT_UNREACHABLE.
        if (error instanceof HttpTimeoutException) {
            return failed(GatewayErrorCode.TIMEOUT, "agent call timed out: " + url, requestId, hostUuid);
        }
        if (error instanceof ConnectException) {
            return failed(GatewayErrorCode.AGENT_UNREACHABLE, "agent refused the connection: " + url, requestId, hostUuid);
        }
        if (error != null) {
            return failed(GatewayErrorCode.BUS_ERROR, "I/O error calling " + url + ": " + error, requestId, hostUuid);
        }
        // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 404
        // gives 4 and 503 gives 5, both BUS_ERROR.
        if (reply.statusCode() / 100 != 2) {
            return failed(GatewayErrorCode.BUS_ERROR, "agent answered HTTP " + reply.statusCode() + ": " + url, requestId, hostUuid);
        }
        try {
            // The reply is parsed as Object, so a JSON object becomes a Map nested under
            // agentResponse; an empty body makes Jackson throw and lands in the catch below.
            return ZrAgentResponse.done(requestId, hostUuid, mapper.readValue(reply.body(), Object.class));
        } catch (JsonProcessingException e) {
            return failed(GatewayErrorCode.BUS_ERROR, "agent reply is not JSON: " + e.getOriginalMessage(), requestId, hostUuid);
        }
    }

    /** failed(), keeping the requestId and the resolved host. */
    private static ZrAgentResponse failed(GatewayErrorCode code, String errorDetails, String requestId, String hostUuid) {
        // The two-argument factory sets neither id; copying them in lets callers tie a failure to
        // its request and resolved host, as the tests check for host-3.
        ZrAgentResponse resp = ZrAgentResponse.failed(code, errorDetails);
        resp.setRequestId(requestId);
        resp.setResolvedHostUuid(hostUuid);
        return resp;
    }
}
