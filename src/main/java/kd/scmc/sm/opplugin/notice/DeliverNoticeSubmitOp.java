/*
 * Prepares the submit of a delivery notice. It loads the header, entry, ownership, source-bill,
 * quantity and kit fields, then registers five validators. These check notice properties, VMI
 * ownership, kit ownership, blocked shipments and kit quantities. No data is changed here; the
 * plugin only loads fields and checks them.
 */
package kd.scmc.sm.opplugin.notice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.sm.validator.notice.DeliverNoticeProValidator;
import kd.scmc.sm.validator.order.BlockedShipmentValidator;
import kd.scmc.sm.validator.tpl.KitSalesKitQtyValidator;
import kd.scmc.sm.validator.tpl.KitSalesOwnerValidator;
import kd.scmc.sm.validator.tpl.VMIOwnerValidator;

public class DeliverNoticeSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Fields absent from this list are not guaranteed to be loaded for the validators below.
		// Any validator that reads a new field needs its key added here.
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("billtype");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("owner");
		e.getFieldKeys().add("ownertype");
		e.getFieldKeys().add("customer");
		e.getFieldKeys().add("reccustomer");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("entrysettleorg");
		e.getFieldKeys().add("kittransfermodel");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("srcbillentryid");
		e.getFieldKeys().add("srcbillentity");
		e.getFieldKeys().add("baseqty");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("baseunit");
		e.getFieldKeys().add("unit");
		e.getFieldKeys().add("linetype");
		e.getFieldKeys().add("kitpid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Each validator is added unconditionally on every submit, in this order. None of them
		// depends on a parameter check as the kit plugin does.
		e.addValidator(new DeliverNoticeProValidator());
		e.addValidator(new VMIOwnerValidator());// VMI货主校验
		e.addValidator(new KitSalesOwnerValidator());
		e.addValidator(new BlockedShipmentValidator());// 锁定出库校验
		e.addValidator(new KitSalesKitQtyValidator());
	}

}
