/*
 * Default extension that, once an order change takes effect, recomputes every order row's close
 * status from its executed base quantity and always reports success.
 */
package kd.scmc.sm.business.custom.ext.bizextplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

/**
 * 变更生效后同步源订单行关闭状态（默认实现）
 */
public class XSalOrderSynOrderStatusImpl implements IXSalOrderCasePlugin {

    /**
     * A row is closed when what was executed against it (associatedbaseqty) covers its base
     * quantity, and open otherwise.
     */
    @Override
    public Boolean activeSynOrderBillStatus(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // Equality counts as executed: baseqty 10 with associatedbaseqty 10 closes the row,
            // while 9.5 sets it to open even if it was closed.
            boolean executed = row.getBigDecimal("associatedbaseqty").compareTo(row.getBigDecimal("baseqty")) >= 0;
            row.set("rowclosestatus", executed ? RowCloseStatusEnum.ROWCLOSE.getValue()
                    : RowCloseStatusEnum.UNROWCLOSE.getValue());
        }
        return Boolean.TRUE;
    }
}
