/*
 * Loads the virtual-split flag and both order quantity fields for the un-audit operation. It
 * registers no validators and changes no data.
 */
package kd.scmc.sm.opplugin.order;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OrderUnAuditOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("isvirtualbill");// 虚拟拆分标记
        keys.add("qty");// 销售订单对应的主数量
        keys.add("baseqty");// 销售订单基本单位数量
    }
}
