/*
 * Base class for operation tests. Each test starts from an empty in-memory store and loads JSON
 * data files into it. It then loads bills by number, executes an operation as the platform would,
 * and reads the results back. The helpers are static and share only the store, so load must come
 * before run, and run before stored or messages.
 */
package kd.scmc.sm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.OperationRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs operations the way the platform does: a data file from src/test/resources/data into the
 * store, then the operation through its bindings in operations.properties.
 */
public abstract class OperationTestSupport {

    /**
     * Clearing before every test keeps one test's data out of the next; a test that loads twice
     * adds to the same store.
     */
    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    protected static void load(String dataFile) throws IOException {
        // The path is relative to the working directory, so tests must run from the project root.
        OperationRunner.load(new File("src/test/resources/data/" + dataFile));
    }

    /** Runs the operation on the stored bills with the given numbers (all bills when none given). */
    protected static OperationResult run(String entity, String operation, String... billNos) {
        // A null filter array loads every bill of the entity, which activeAdjustment relies on.
        QFilter[] filters = billNos.length == 0 ? null : new QFilter("billno", "in", billNos).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "", filters);
        return OperationServiceHelper.executeOperate(operation, entity, bills, OperateOption.create());
    }

    protected static DynamicObject stored(String entity, Object id) {
        // Loads by primary key, so callers pass ids such as 1L rather than bill numbers.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** Every message of the result, in order. */
    protected static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // Flattens the results validator by validator and then each validator's errors in order,
        // so an expected list encodes both orders.
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                messages.add(info.getMessage());
            }
        }
        return messages;
    }
}
