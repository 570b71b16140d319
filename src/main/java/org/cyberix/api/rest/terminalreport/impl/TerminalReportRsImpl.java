/*
 * Exposes two REST entry points that pass a terminal report to the same report API call, differing
 * only in a boolean flag, and turn any exception into a FAIL status with a fixed message.
 */
package org.cyberix.api.rest.terminalreport.impl;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.cyberix.api.TerminalReportApi;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.rest.terminalreport.TerminalReportRs;
import org.cyberix.dto.terminalreport.ReportRequestDTO;

@Interceptors({ WsRestApiInterceptor.class})
@RequestScoped
public class TerminalReportRsImpl extends BaseRs implements TerminalReportRs {

    @Inject
    private TerminalReportApi terminalReportApi;

    @Override
    public ActionStatus integrateSLMReport(ReportRequestDTO postData) {
        // A SUCCESS status is prepared up front, but the normal path returns the API's own status,
        // so this message is never sent when the call completes.
        ActionStatus actionStatus = new ActionStatus();
        actionStatus.setStatus(ActionStatusEnum.SUCCESS);
        actionStatus.setMessage("Terminal created successfully");
        try {
            // The flag is false here and true for the self report.
            return terminalReportApi.integrateSLMReport(postData, false);
        } catch (Exception e) {
            // Any exception is swallowed, so the caller sees only the fixed FAIL message, with no
            // detail from the exception.
            actionStatus.setStatus(ActionStatusEnum.FAIL);
            actionStatus.setMessage("Error when creating terminal");
            return actionStatus;
        }
    }

    @Override
    public ActionStatus integrateSelfReport(ReportRequestDTO postData) {
        ActionStatus actionStatus = new ActionStatus();
        actionStatus.setStatus(ActionStatusEnum.SUCCESS);
        actionStatus.setMessage("Terminal created successfully");
        try {
            // Same call with the flag set to true. The API's own status is returned as is; the
            // prepared status is used only when an exception occurs.
            return terminalReportApi.integrateSLMReport(postData, true);
        } catch (Exception e) {
            actionStatus.setStatus(ActionStatusEnum.FAIL);
            actionStatus.setMessage("Error when creating terminal");
        }
        // Only reached after the catch block, since the try block always returns.
        return actionStatus;
    }
}
