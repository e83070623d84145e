/*
 * Tests the branches and error paths behind the change-order operations. These include the
 * row-cancel parameter on submit, and a cancel-check extension registered with PluginProxy under
 * CANCEL_CHECK that skips the quantity or the amount checks or throws. They also cover activation
 * that goes through the order save when fsalorderctrl is off, and a locked reservation that fails
 * bizvalid and leaves the records unchanged. put edits one stored record before an operation runs.
 * The registration is static state, so every test that registers an extension depends on
 * unregister to clear it afterwards.
 */
package kd.scmc.sm.change;

import static kd.scmc.sm.change.ChangeOrderOperationsTest.qty;
import static kd.scmc.sm.change.ChangeOrderOperationsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.OperationTestSupport;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

/** Branches and error paths the change-order operations rest on. */
public class ChangeOrderRulesTest extends OperationTestSupport {

    /**
     * The scenario key under which the cancel-check extension is registered; the failure message
     * of activeChecks quotes it.
     */
    private static final String CANCEL_CHECK = "SCMC_SM_XSSALORDERBILL_ACTIVE_CANCELCHECK";

    @AfterEach
    void unregister() {
        // Registering null removes the extension, so a flag set by one test cannot change the
        // checks run by the next.
        PluginProxy.register(CANCEL_CHECK, null);
    }

    private static void put(String entity, long id, String field, Object value) {
        // Reads the stored record, changes one field and saves it again, so the next run sees the
        // change.
        DynamicObject record = stored(entity, id);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /** An extension skipping the check named by flag (the other set false); null throws. */
    private static IXSalOrderCasePlugin skip(String flag) {
        // The map starts with both flags false and sets only the named one to true. It is copied
        // into a HashMap because the Map.of result is immutable and put would throw.
        return new IXSalOrderCasePlugin() {
            @Override
            public Map<String, Boolean> cancelCheck() {
                // A null flag makes cancelCheck itself throw, which lets activeChecks see how the
                // operation reports a failing extension.
                if (flag == null) {
                    throw new IllegalStateException("broken");
                }
                Map<String, Boolean> flags = new HashMap<>(Map.of("QTYCHECKCANCEL", false, "AMOUNTCHECKCANCEL", false));
                flags.put(flag, true);
                return flags;
            }
        };
    }

    private static void checkFlags(String entity, String op, List<String> qtyMessages, List<String> amountMessages) {
        // Skipping the quantity checks must leave exactly the amount messages, and the reverse
        // skip must leave exactly the quantity messages.
        PluginProxy.register(CANCEL_CHECK, skip("QTYCHECKCANCEL"));
        assertEquals(amountMessages, messages(run(entity, op)));
        // Clears the first extension before the second is registered, so only one flag is active
        // in each run.
        PluginProxy.register(CANCEL_CHECK, null);
        PluginProxy.register(CANCEL_CHECK, skip("AMOUNTCHECKCANCEL"));
        assertEquals(qtyMessages, messages(run(entity, op)));
    }

    /** Submit with row cancel: zero new rows refused, zero updates only of non-zero source rows and with the parameter on. */
    @Test
    void submitWithRowCancel() throws IOException {
        load("change/xs_save.json");
        // Turns on row cancel in change model 1, which changes how zero quantities are judged at
        // submit.
        put("msbd_changemodel", 1, "rowcancel", true);
        // Only bills XS3 and XS4 are submitted. With row cancel on, the messages shrink to qty(1)
        // and qty(3), and bill 3 now reaches status B.
        assertEquals(List.of(qty(1), qty(3)), messages(run("sm_xssalorder", "submit", "XS3", "XS4")));
        assertEquals("B", stored("sm_xssalorder", 3L).getString("billstatus"));
        put("bos_appparameter", 1, "enablexssalorderbill", false);
        // With the enablexssalorderbill parameter off, XS4 submitted alone still reports qty(3).
        assertEquals(List.of(qty(3)), messages(run("sm_xssalorder", "submit", "XS4")));
    }

    /** The cancel-check extension skips the quantity or the amount checks of the change-order validation. */
    @Test
    void validateSkipFlags() throws IOException {
        load("change/xs_validate.json");
        checkFlags("sm_xssalorder", "validate", ChangeOrderOperationsTest.QTY, ChangeOrderOperationsTest.AMOUNT);
    }

    /** Activation below executed quantities or receivable amounts is refused; flags skip a check; a throwing extension stops it. */
    @Test
    void activeChecks() throws IOException {
        load("change/xsal_active.json");
        DynamicObject so = stored("sm_salorder", 1001L);
        // The merged row 2001 has quantity 12 (see ChangeOrderOperationsTest.active), so an
        // executed quantity of 13 puts it below what has already run.
        so.getDynamicObjectCollection("billentry").get(0).set("cfmjoinbaseqty", 13);
        DynamicObject xo = stored("sm_xsalorder", 5001L);
        xo.getDynamicObjectCollection("billentry").get(0).set("aramount", 1);
        // Both records are saved in one call before activation, so the checks read the changed
        // values.
        SaveServiceHelper.save(new DynamicObject[] {so, xo});
        String qtyMessage = "物料明细第1行数量必须大于订单已执行数量。";
        String amountMessage = "分录第1行价税合计小于应收金额，不能生效。";
        // With no extension registered, both checks report, quantity first and then amount.
        assertEquals(List.of(qtyMessage, amountMessage), messages(run("sm_xsalorder", "active")));
        checkFlags("sm_xsalorder", "active", List.of(qtyMessage), List.of(amountMessage));
        PluginProxy.register(CANCEL_CHECK, null);
        PluginProxy.register(CANCEL_CHECK, skip(null));
        OperationResult broken = run("sm_xsalorder", "active");
        // A throwing extension fails the whole activation, and the message quotes the scenario
        // key.
        assertTrue(!broken.isSuccess() && broken.getMessage().contains("客户化场景“" + CANCEL_CHECK + "”插件执行异常"));
        // The source order stays at version 1, so nothing was merged; a successful activation
        // raises it to 2.
        assertEquals("1", stored("sm_salorder", 1001L).getString("version"));
    }

    /** Without fsalorderctrl the merged order goes through the order save: its failure aborts, its kit repair stays. */
    @Test
    void activeThroughOrderSave() throws IOException {
        load("change/xsal_active.json");
        // Turning off fsalorderctrl sends the merged order through the sales-order save, and that
        // save's own checks then apply.
        put("bos_appparameter", 1, "fsalorderctrl", false);
        OperationResult result = run("sm_xsalorder", "active");
        // The save's kit and receipt-dimension check fails; its message ends the result's message
        // after the bill number SO1.
        assertTrue(!result.isSuccess() && result.getMessage().endsWith("SO1 套件销售暂不支持按收款维度管理收款计划。"));
        DynamicObject so = stored("sm_salorder", 1001L);
        // The aborted run leaves version 1 and the two rows unchanged.
        assertEquals("1/2", so.getString("version") + "/" + so.getDynamicObjectCollection("billentry").size());
        // Clearing the receipt dimension removes the only failing check, so the next activation
        // succeeds.
        put("sm_salorder", 1001, "recdimension", null);
        assertTrue(run("sm_xsalorder", "active").isSuccess());
        so = stored("sm_salorder", 1001L);
        // The save's kit repair stays in the result: row 2001's kit parent becomes its own id,
        // 2001, where active() on the direct path kept 99.
        assertEquals("2/2001,null", so.getString("version") + "/" + rows(so.getDynamicObjectCollection("billentry"), "kitpid"));
    }

    /** A locked reservation fails the reserve service: bizvalid aborts, store put back; without row cancel nothing is released. */
    @Test
    void lockedReserve() throws IOException {
        load("change/xs_bizvalid.json");
        put("msmod_reserverecord", 1, "locked", true);
        OperationResult result = run("sm_xssalorder", "bizvalid");
        // Result and message are joined into one string, so a wrong flag or a wrong text both fail
        // the same assertion.
        assertEquals("false/分录2001的预留已锁定，不能处理。", result.isSuccess() + "/" + result.getMessage());
        assertEquals("2001/10/A,2002/5/B",
                rows(stored("sm_salorder", 1001L).getDynamicObjectCollection("billentry"), "id", "baseqty", "rowclosestatus"));
        // Reservation 2 still reads released, where a successful run sets it to false.
        assertTrue(stored("msmod_reserverecord", 2L).getBoolean("released"));
        put("msbd_changemodel", 1, "rowcancel", false);
        // Reservation 1 is still locked, yet with row cancel off the run succeeds.
        assertTrue(run("sm_xssalorder", "bizvalid").isSuccess());
        assertEquals("2001/10/A,2002/5/A",
                rows(stored("sm_salorder", 1001L).getDynamicObjectCollection("billentry"), "id", "baseqty", "rowclosestatus"));
        // Neither reservation reads released after this run.
        assertEquals("false/false", stored("msmod_reserverecord", 1L).getString("released") + "/"
                + stored("msmod_reserverecord", 2L).getString("released"));
    }
}
