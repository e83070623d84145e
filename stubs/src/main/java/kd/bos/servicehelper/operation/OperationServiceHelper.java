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
import kd.bos.orm.MemoryStore;

/**
 * Stand-in for the platform's operation engine. It runs what operations.properties binds to
 * "entity.op": the plug-ins' events, every validator on every bill (bills with an Error then drop out), then the
 * transaction: before, begin, the platform's own step (store the bills, set the status), end. A throw
 * inside the transaction puts the store back as it was. "entity.op.Validator.key = value" lines are
 * the settings a validator reads through getValidation().
 */
public class OperationServiceHelper {
    private static Properties bindings;

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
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

        OperationResult result = new OperationResult();
        List<DynamicObject> passed = new ArrayList<>(Arrays.asList(dataEntities));
        StringBuilder messages = new StringBuilder();
        for (AbstractValidator validator : validators) {
            validator.preparePropertys();
            ExtendedDataEntity[] extended = Arrays.stream(dataEntities).map(ExtendedDataEntity::new)
                    .toArray(ExtendedDataEntity[]::new);
            validator.initialize(entityNumber, operationKey, settings(bindingKey, validator), extended);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                    messages.append(messages.length() > 0 ? "\n" : "").append(info.getMessage());
                }
            }
            passed.removeIf(bill -> validator.getFailedDataEntities().contains(bill));
        }
        if (passed.size() < dataEntities.length) {
            result.setSuccess(false);
            result.setMessage(messages.toString());
        }
        if (passed.isEmpty()) {
            return result;
        }

        DynamicObject[] bills = passed.toArray(new DynamicObject[0]);
        Map<String, Map<Object, DynamicObject>> snapshot = MemoryStore.snapshot();
        try {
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
        } catch (RuntimeException e) {
            MemoryStore.restore(snapshot);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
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
