/*
 * Mutable bean that Jackson fills from a dispatch request body and ZrAgentManager reads through
 * its getters; it holds no checks of its own.
 */
package org.fenlario.zr.agent;

/**
 * JSON body of the async and sync dispatch entries. command is an Object so that preValidate sees
 * what was sent: a JSON object arrives as a Map. timeout is in seconds.
 */
public class ZrAgentRequest {
    /**
     * Needed on the async entry as the store key; on the sync entry it is only echoed back in
     * failures.
     */
    private String requestId;
    /**
     * VM_BOUND resolves the host from vmUuid; any other mode uses hostIdentifier.
     */
    private ZrAgentDispatchMode dispatchMode;
    private String path;
    private String vmUuid;
    /**
     * Either a host UUID or a host IP; the manager tries it as a UUID first.
     */
    private String hostIdentifier;
    private Object command;
    /**
     * A primitive, so a body without timeout leaves it at 0; on the sync entry it is further
     * capped by the manager.
     */
    private int timeout;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public ZrAgentDispatchMode getDispatchMode() {
        return dispatchMode;
    }

    public void setDispatchMode(ZrAgentDispatchMode dispatchMode) {
        this.dispatchMode = dispatchMode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getVmUuid() {
        return vmUuid;
    }

    public void setVmUuid(String vmUuid) {
        this.vmUuid = vmUuid;
    }

    public String getHostIdentifier() {
        return hostIdentifier;
    }

    public void setHostIdentifier(String hostIdentifier) {
        this.hostIdentifier = hostIdentifier;
    }

    public Object getCommand() {
        return command;
    }

    public void setCommand(Object command) {
        this.command = command;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
