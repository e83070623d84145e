// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in for the platform's operation engine. It runs what operations.properties binds to
 * "entity.op": the plug-ins' events, the status check (submit from A, audit and unsubmit from B, unaudit
 * from C), every validator on the bills in the right status (bills with an Error then drop out), then the
 * transaction: before, begin, the platform's own step (store the bills, set the status), end. A throw anywhere
 * in the operation puts the store back as it was and fails the result with its message.
 * "entity.op.Validator.key = value" lines are the settings a validator reads through getValidation().
 */
public class OperationServiceHelper {
    private static Properties bindings;
    /** The statuses each operation starts from; the platform's own check, before the validators. */
    private static final Map<String, String> STATUS_FROM = Map.of("submit", "A", "audit", "B", "unsubmit", "B",
            "unaudit", "C");

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        StringBuilder messages = new StringBuilder();
        Map<String, Map<Object, DynamicObject>> snapshot = MemoryStore.snapshot();
        try {
            operate(operationKey, entityNumber, dataEntities, option, result, messages);
        } catch (RuntimeException e) {
            MemoryStore.restore(snapshot);
            result.setSuccess(false);
            String thrown = e.getMessage() == null ? e.toString() : e.getMessage();
            result.setMessage(messages.length() > 0 ? messages + "\n" + thrown : thrown);
        }
        return result;
    }

    private static void operate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option, OperationResult result, StringBuilder messages) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String bindingKey = entityNumber + "." + operationKey;
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : bindings().getProperty(bindingKey, "").split(",")) {
            if (!className.isBlank()) {
                Object bound = newInstance(className.trim());
                if (bound instanceof AbstractOperationServicePlugIn) {
                    ((AbstractOperationServicePlugIn) bound).initialize(type, operateOption);
                    plugIns.add((AbstractOperationServicePlugIn) bound);
                } else {
                    validators.add((AbstractValidator) bound);
                }
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
            plugIn.onAddValidators(validatorArgs);
        }

        List<DynamicObject> passed = new ArrayList<>(Arrays.asList(dataEntities));
        String from = STATUS_FROM.get(operationKey);
        if (from != null) {
            ValidateResult statusResult = new ValidateResult();
            for (DynamicObject bill : dataEntities) {
                String status = StringUtils.isEmpty(bill.getString("billstatus")) ? "A" : bill.getString("billstatus");
                if (!from.equals(status)) {
                    statusResult.getAllErrorInfo().add(new OperateErrorInfo(entityNumber, bill.getString("billno"),
                            "单据状态为“" + status + "”，不能执行“" + operationKey + "”操作。", ErrorLevel.Error));
                    passed.remove(bill);
                }
            }
            addErrors(result, statusResult, messages);
        }
        DynamicObject[] checked = passed.toArray(new DynamicObject[0]);
        for (AbstractValidator validator : validators) {
            validator.preparePropertys();
            ExtendedDataEntity[] extended = Arrays.stream(checked).map(ExtendedDataEntity::new)
                    .toArray(ExtendedDataEntity[]::new);
            validator.initialize(entityNumber, operationKey, settings(bindingKey, validator), extended);
            validator.validate();
            addErrors(result, validator.getValidateResult(), messages);
            passed.removeIf(bill -> validator.getFailedDataEntities().contains(bill));
        }
        if (passed.size() < dataEntities.length) {
            result.setSuccess(false);
            result.setMessage(messages.toString());
        }
        if (passed.isEmpty()) {
            return;
        }

        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, bills));
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills));
        }
        if (!"validate".equals(operationKey)) {
            String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
                    : "unsubmit".equals(operationKey) || "unaudit".equals(operationKey) ? "A" : null;
            for (DynamicObject bill : bills) {
                if (status != null) {
                    bill.set("billstatus", status);
                }
            }
            SaveServiceHelper.save(bills);
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
        }
    }

    private static void addErrors(OperationResult result, ValidateResult validateResult, StringBuilder messages) {
        if (!validateResult.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(validateResult);
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                messages.append(messages.length() > 0 ? "\n" : "").append(info.getMessage());
            }
        }
    }

    private static Map<String, Object> settings(String bindingKey, AbstractValidator validator) {
        Map<String, Object> settings = new HashMap<>();
        String prefix = bindingKey + "." + validator.getClass().getSimpleName() + ".";
        for (String key : bindings().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                settings.put(key.substring(prefix.length()), bindings().getProperty(key));
            }
        }
        return settings;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static synchronized Properties bindings() {
        if (bindings == null) {
            bindings = new Properties();
            try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
                bindings.load(in);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("operations.properties not found", e);
            }
        }
        return bindings;
    }
}
