// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Stand-in for the platform's operation result: success, message and the validators' messages.
 */
public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
