/*
 * Selects whether a call targets a VM or a host.
 */
package org.fenlario.zr.agent;

public enum ZrAgentDispatchMode {
    VM_BOUND,
    HOST_BOUND
}
