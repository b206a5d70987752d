package org.fenlario.zr.agent;

/**
 * Lifecycle status of an async agent call (requestId).
 */
public enum AgentCallStatus {
    /** Task created, remote call not yet submitted. */
    PENDING,
    /** Remote call in progress. */
    IN_FLIGHT,
    /** Remote call completed successfully. */
    DONE,
    /** Remote call failed. */
    FAILED
}
