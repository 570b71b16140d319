/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto;

import org.cyberix.api.CyberixApiErrorCodeEnum;

/** Status answered by an API call: outcome, error code and message. */
public class ActionStatus {

    private ActionStatusEnum status = ActionStatusEnum.SUCCESS;
    private String errorCode;
    private String message = "";

    public ActionStatus() {
    }

    public ActionStatus(ActionStatusEnum status, String message) {
        this.status = status;
        this.message = message;
    }

    public ActionStatus(ActionStatusEnum status, CyberixApiErrorCodeEnum errorCode, String message) {
        this.status = status;
        this.errorCode = errorCode == null ? null : errorCode.name();
        this.message = message;
    }

    public ActionStatusEnum getStatus() {
        return status;
    }

    public void setStatus(ActionStatusEnum status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ActionStatus [status=" + status + ", errorCode=" + errorCode + ", message=" + message + "]";
    }
}
