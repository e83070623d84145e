/*
 * Makes the source bill id, quantity and entry source id fields available to the save operation
 * and registers XSSalSaveValidator to check the bills during it.
 */
package kd.scmc.sm.opplugin.order;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.sm.validator.order.XSSalSaveValidator;

/**
 * 销售订单保存操作插件
 *
 */
public class XSSalOrderSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("sourcebillid");
        keys.add("qty");
        keys.add("entrysrcid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new XSSalSaveValidator());
    }

}
