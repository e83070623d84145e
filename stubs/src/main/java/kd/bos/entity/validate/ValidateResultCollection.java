// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the messages of all validators of an operation, one result per validator that spoke.
 */
public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
