/*
 * Receives agent calls over HTTP, checks their bodies and hands them to ZrAgentManager. The async
 * and sync POST entries both run preValidate first and return its failure as the response when
 * there is one. A request that passes has a path, a dispatch mode with matching vmUuid or
 * hostIdentifier, an object command and a positive timeout; it is then logged and delegated. The
 * GET query entry skips validation and passes the requestId straight to the manager.
 */
package org.fenlario.zr.agent;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

/**
 * Agent-side HTTP entry for zr modules.
 */
@Controller
public class ZrAgentController {

    private static final CLogger logger = Utils.getLogger(ZrAgentController.class);

    /**
     * Injected by Spring; all three endpoints delegate their result to this manager.
     */
    @Autowired
    private ZrAgentManager zrAgentManager;

    @RequestMapping(value = ZrAgentConstant.AGENT_CALL_PATH, method = RequestMethod.POST)
    @ResponseBody
    public ZrAgentResponse agentCallAsync(HttpServletRequest httpRequest, @RequestBody ZrAgentRequest request) {
        // Validation runs before logging, so a null body returns INVALID_PARAM instead of throwing
        // on request.getRequestId() in the log line below.
        ZrAgentResponse pre = preValidate(request);
        if (pre != null) return pre;

        logger.info(String.format(
                "zr-agent async received: requestId=%s, dispatchMode=%s, path=%s, remoteAddr=%s",
                request.getRequestId(), request.getDispatchMode(), request.getPath(), httpRequest.getRemoteAddr()));
        return zrAgentManager.dispatchAsync(request);
    }

    @RequestMapping(value = ZrAgentConstant.AGENT_CALL_QUERY_PATH, method = RequestMethod.GET)
    @ResponseBody
    public ZrAgentResponse agentCallQuery(@PathVariable("requestId") String requestId) {
        // No preValidate here, so any requestId string, including an unknown one, reaches the
        // manager, which builds the answer.
        return zrAgentManager.query(requestId);
    }

    @RequestMapping(value = ZrAgentConstant.AGENT_CALL_SYNC_PATH, method = RequestMethod.POST)
    @ResponseBody
    public ZrAgentResponse agentCallSync(HttpServletRequest httpRequest, @RequestBody ZrAgentRequest request) {
        ZrAgentResponse pre = preValidate(request);
        if (pre != null) return pre;

        logger.info(String.format(
                "zr-agent sync received: requestId=%s, dispatchMode=%s, path=%s, remoteAddr=%s",
                request.getRequestId(), request.getDispatchMode(), request.getPath(), httpRequest.getRemoteAddr()));
        return zrAgentManager.dispatchSync(request);
    }

    /** Non-null return = short-circuit failure. Shared by async and sync entries. */
    private ZrAgentResponse preValidate(ZrAgentRequest request) {
        // Checked first because every later check dereferences request.
        if (request == null) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "request body is required");
        }
        // Only emptiness is checked here; the "/zr" prefix and the sync or async track are not
        // looked at in this controller.
        if (request.getPath() == null || request.getPath().isEmpty()) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "path is required");
        }
        // The mode must be known before the mode-specific field rules below can apply.
        if (request.getDispatchMode() == null) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "dispatchMode is required (VM_BOUND or HOST_BOUND)");
        }
        // The "required" checks use isEmpty without trimming, while the "must not be set" checks
        // trim. For example, under VM_BOUND a vmUuid of " " passes, and a hostIdentifier of "  "
        // is also accepted.
        if (request.getDispatchMode() == ZrAgentDispatchMode.VM_BOUND
                && (request.getVmUuid() == null || request.getVmUuid().isEmpty())) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "vmUuid is required when dispatchMode is VM_BOUND");
        }
        if (request.getDispatchMode() == ZrAgentDispatchMode.VM_BOUND
                && request.getHostIdentifier() != null && !request.getHostIdentifier().trim().isEmpty()) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "hostIdentifier must not be set when dispatchMode is VM_BOUND");
        }
        // HOST_BOUND mirrors VM_BOUND: hostIdentifier is required and vmUuid must be blank.
        if (request.getDispatchMode() == ZrAgentDispatchMode.HOST_BOUND
                && (request.getHostIdentifier() == null || request.getHostIdentifier().isEmpty())) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "hostIdentifier is required when dispatchMode is HOST_BOUND");
        }
        if (request.getDispatchMode() == ZrAgentDispatchMode.HOST_BOUND
                && request.getVmUuid() != null && !request.getVmUuid().trim().isEmpty()) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "vmUuid must not be set when dispatchMode is HOST_BOUND");
        }
        if (request.getCommand() == null) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "command is required");
        }
        // Request-body binding leaves command as a Map only for a JSON object; an array, string or
        // number fails here.
        if (!(request.getCommand() instanceof Map)) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM, "command must be a JSON object");
        }
        // The timeout is in seconds. Zero or a negative value is rejected, and no upper bound is
        // enforced in this method.
        if (request.getTimeout() <= 0) {
            return ZrAgentResponse.failed(GatewayErrorCode.INVALID_PARAM,
                    "timeout must be > 0 (seconds); callers must declare an explicit upper bound");
        }
        // A null result means every check passed and the caller goes on to dispatch.
        return null;
    }
}
