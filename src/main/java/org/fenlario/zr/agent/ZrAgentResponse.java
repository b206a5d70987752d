/*
 * Carries an agent call's outcome back to the caller: status, success flag, error fields, agent
 * payload and routing data. The static factories build consistent combinations. failed,
 * failedWithCode and notOwner give FAILED with success false and an error code. pending and
 * inFlight give a non-terminal status with success false, plus the owner MN and poll URL needed to
 * query later. done gives DONE with success true and the payload. All fields stay mutable through
 * setters.
 */
package org.fenlario.zr.agent;

public class ZrAgentResponse {
    /**
     * Not set by failed or failedWithCode, so a validation failure from the controller carries a
     * null requestId.
     */
    private String requestId;
    private AgentCallStatus status;
    /**
     * Only done sets this to true. pending and inFlight also leave it false, so callers must read
     * status to tell an in-progress call from a failure.
     */
    private boolean success;
    /**
     * Stored as a string: either a GatewayErrorCode wire code such as "GATEWAY.NOT_OWNER", or any
     * string passed to failedWithCode.
     */
    private String errorCode;
    private String errorDetails;
    /**
     * Set only by done; it holds the agent's reply as an untyped object.
     */
    private Object agentResponse;
    /**
     * Set by pending, inFlight and done; the failure factories leave it null.
     */
    private String resolvedHostUuid;
    /**
     * Owner management-node UUID for this dispatch.
     * Populated on {@code pending()} / {@code inFlight()}.
     */
    private String ownerMnUuid;
    /**
     * HTTP query URL of the owning MN. Populated alongside {@link #ownerMnUuid}.
     */
    private String pollUrl;

    public String getOwnerMnUuid() { return ownerMnUuid; }
    public void setOwnerMnUuid(String ownerMnUuid) { this.ownerMnUuid = ownerMnUuid; }

    public String getPollUrl() { return pollUrl; }
    public void setPollUrl(String pollUrl) { this.pollUrl = pollUrl; }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public AgentCallStatus getStatus() {
        return status;
    }

    public void setStatus(AgentCallStatus status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public Object getAgentResponse() {
        return agentResponse;
    }

    public void setAgentResponse(Object agentResponse) {
        this.agentResponse = agentResponse;
    }

    public String getResolvedHostUuid() {
        return resolvedHostUuid;
    }

    public void setResolvedHostUuid(String resolvedHostUuid) {
        this.resolvedHostUuid = resolvedHostUuid;
    }

    // -------- factories --------

    public static ZrAgentResponse failed(GatewayErrorCode code, String errorDetails) {
        ZrAgentResponse resp = new ZrAgentResponse();
        resp.setStatus(AgentCallStatus.FAILED);
        resp.setSuccess(false);
        // Converts the enum to its wire string; a null code throws NullPointerException here.
        resp.setErrorCode(code.code());
        resp.setErrorDetails(errorDetails);
        return resp;
    }

    /**
     * Same shape as failed, but takes a raw code string that need not be one of GatewayErrorCode's
     * values.
     */
    public static ZrAgentResponse failedWithCode(String errorCode, String errorDetails) {
        ZrAgentResponse resp = new ZrAgentResponse();
        resp.setStatus(AgentCallStatus.FAILED);
        resp.setSuccess(false);
        resp.setErrorCode(errorCode);
        resp.setErrorDetails(errorDetails);
        return resp;
    }

    /** @deprecated use {@link #failedWithCode(String, String)} */
    @Deprecated
    public static ZrAgentResponse error(String errorCode, String errorDetails) {
        // Returns exactly what failedWithCode returns for the same arguments.
        return failedWithCode(errorCode, errorDetails);
    }

    /**
     * success stays false even though nothing failed yet. ownerMnUuid and pollUrl tell the caller
     * where to send later queries for this requestId.
     */
    public static ZrAgentResponse pending(String requestId, String resolvedHostUuid, String ownerMnUuid, String pollUrl) {
        ZrAgentResponse resp = new ZrAgentResponse();
        resp.setRequestId(requestId);
        resp.setStatus(AgentCallStatus.PENDING);
        resp.setSuccess(false);
        resp.setResolvedHostUuid(resolvedHostUuid);
        resp.setOwnerMnUuid(ownerMnUuid);
        resp.setPollUrl(pollUrl);
        return resp;
    }

    /**
     * Identical to pending except for the IN_FLIGHT status.
     */
    public static ZrAgentResponse inFlight(String requestId, String resolvedHostUuid, String ownerMnUuid, String pollUrl) {
        ZrAgentResponse resp = new ZrAgentResponse();
        resp.setRequestId(requestId);
        resp.setStatus(AgentCallStatus.IN_FLIGHT);
        resp.setSuccess(false);
        resp.setResolvedHostUuid(resolvedHostUuid);
        resp.setOwnerMnUuid(ownerMnUuid);
        resp.setPollUrl(pollUrl);
        return resp;
    }

    /**
     * Terminal result: ownerMnUuid and pollUrl are left null, since there is nothing left to poll
     * for.
     */
    public static ZrAgentResponse done(String requestId, String resolvedHostUuid, Object agentResponse) {
        ZrAgentResponse resp = new ZrAgentResponse();
        resp.setRequestId(requestId);
        resp.setStatus(AgentCallStatus.DONE);
        resp.setSuccess(true);
        resp.setResolvedHostUuid(resolvedHostUuid);
        resp.setAgentResponse(agentResponse);
        return resp;
    }

    /**
     * Failure returned when a query hits a requestId this MN does not hold
     * (never submitted here, or already evicted).
     */
    public static ZrAgentResponse notOwner(String requestId) {
        // Matches failed(NOT_OWNER, ...), except that it also echoes the requestId so the caller
        // can tie the failure to its query.
        ZrAgentResponse resp = new ZrAgentResponse();
        resp.setRequestId(requestId);
        resp.setStatus(AgentCallStatus.FAILED);
        resp.setSuccess(false);
        resp.setErrorCode(GatewayErrorCode.NOT_OWNER.code());
        resp.setErrorDetails("requestId not held by this MN (never submitted here, or already evicted)");
        return resp;
    }
}
