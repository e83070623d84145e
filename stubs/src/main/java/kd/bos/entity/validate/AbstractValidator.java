// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the platform's validator base: the bills to check, the operation and entity keys,
 * the validator's settings from the bindings, and the messages it adds.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private String operateKey;
    private Map<String, Object> validation = new HashMap<>();
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<Object> failed = Collections.newSetFromMap(new IdentityHashMap<>());

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    /** Called by the operation runner before {@link #validate()}. */
    public void initialize(String entityKey, String operateKey, Map<String, Object> validation,
            ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.validation = validation;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(entityKey, dataEntity.getBillNo(), message, level));
        failed.add(dataEntity.getDataEntity());
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** The bills that got an Error message. */
    public Set<Object> getFailedDataEntities() {
        return failed;
    }
}
