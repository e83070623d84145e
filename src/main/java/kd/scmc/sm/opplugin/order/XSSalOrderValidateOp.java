/*
 * Loads the change number, status, source, row change type, quantity, amount and plan-entry fields
 * listed below onto the bills of this operation and registers XSSalOrderValidator to check them.
 * The plugin holds no state of its own and does no work beyond these two steps; the checking
 * itself is done by the validator.
 */
package kd.scmc.sm.opplugin.order;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.sm.validator.order.XSSalOrderValidator;

/**
 * 销售订单校验操作插件
 *
 */
public class XSSalOrderValidateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("changebillno");
        keys.add("billstatus");
        keys.add("sourcebillid");
        keys.add("entrychangetype");
        keys.add("linetype");
        keys.add("baseqty");
        keys.add("deliverbaseqtyup");
        keys.add("amountandtax");
        keys.add("aramount");
        keys.add("associatedbaseqty");
        keys.add("basearjoinqty");
        keys.add("basepurjoinqty");
        keys.add("transapplybaseqty");
        keys.add("basebackqty");
        keys.add("delentrychangetype");
        keys.add("d_actqty");
        keys.add("d_planqty");
        keys.add("recentrychangetype");
        keys.add("r_recadvanceamount");
        keys.add("r_recamount");
        keys.add("r_remainamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new XSSalOrderValidator());
    }

}
