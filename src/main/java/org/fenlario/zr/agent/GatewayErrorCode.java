package org.fenlario.zr.agent;

/**
 * Gateway error codes.
 * <p>
 * Every wire code is held as an immutable field and exposed via {@link #code()}.
 */
public enum GatewayErrorCode {

    /**
     * The quoted string is what goes into errorCode. Renaming a constant leaves responses
     * unchanged, but editing a string changes what callers receive. Codes from here to NOT_OWNER
     * carry no doc comment of their own.
     */
    INVALID_PARAM("GATEWAY.INVALID_PARAM"),
    NULL_RESPONSE("GATEWAY.NULL_RESPONSE"),
    MISSING_POLL_URL("GATEWAY.MISSING_POLL_URL"),
    IO_ERROR("GATEWAY.IO_ERROR"),
    POLL_IO_EXHAUSTED("GATEWAY.POLL_IO_EXHAUSTED"),
    OWNER_LOST("GATEWAY.OWNER_LOST"),
    DEADLINE_EXCEEDED("GATEWAY.DEADLINE_EXCEEDED"),
    NOT_OWNER("GATEWAY.NOT_OWNER"),
    /** Path not eligible for dispatch. */
    PATH_DENIED("GATEWAY.PATH_DENIED"),
    /**
     * Path is eligible but the caller used the wrong endpoint for its track
     * (sync path submitted to async endpoint, or vice versa).
     */
    PATH_MISCLASSIFIED("GATEWAY.PATH_MISCLASSIFIED"),
    /** Sync bus-call concurrency cap reached. */
    BUSY("GATEWAY.BUSY"),
    /** Async result store at capacity. */
    STORE_FULL("GATEWAY.STORE_FULL"),
    /** Remote bus call timed out. */
    TIMEOUT("GATEWAY.TIMEOUT"),
    /** Bus / remote error that is neither timeout nor a client-classifiable error. */
    BUS_ERROR("GATEWAY.BUS_ERROR"),
    /** VM UUID not bound to any agent reporter. */
    VM_NOT_BOUND("GATEWAY.VM_NOT_BOUND"),
    /** Explicit host identifier could not be resolved to a host or host IP. */
    HOST_NOT_FOUND("GATEWAY.HOST_NOT_FOUND"),
    /** Owner MN or host is unreachable. */
    AGENT_UNREACHABLE("GATEWAY.AGENT_UNREACHABLE");

    private final String code;

    GatewayErrorCode(String code) {
        this.code = code;
    }

    /**
     * Returns the wire string that failed() and notOwner() copy into errorCode, not the enum name.
     */
    public String code() {
        return code;
    }
}
