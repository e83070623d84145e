/*
 * Extension hooks for sales order change activation. Both have do-nothing defaults, so an
 * implementation needs to override only the one it uses.
 */
package kd.sdk.scmc.sm.extpoint;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 销售订单变更扩展点：变更生效时同步源订单状态，以及取消生效校验。
 */
public interface IXSalOrderCasePlugin {

    /**
     * Syncs the status of the source order a change is merged into; answers whether it did.
     * Nothing by default.
     */
    default Boolean activeSynOrderBillStatus(DynamicObject bill) {
        return Boolean.FALSE;
    }

    /**
     * Checks of the activation to skip: "QTYCHECKCANCEL" and "AMOUNTCHECKCANCEL" set to true.
     * None by default.
     */
    default Map<String, Boolean> cancelCheck() {
        // Returns a new, empty and mutable map on every call, so callers can add entries without
        // affecting later calls.
        return new HashMap<>(2);
    }
}
