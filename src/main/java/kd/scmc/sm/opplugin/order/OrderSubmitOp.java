/*
 * Prepares and finishes the submit of a sales order. It loads the header, entry, receipt-plan and
 * kit fields, then registers twelve validators covering supply, minimum quantity, discount,
 * receipt amounts, ownership, blocking, sale bans, kits and tax totals. As the transaction begins,
 * each bill that has at least one entry line has its receipt-plan rows filled. Every row takes the
 * first entry line's settlement organisation and gets an unreserved amount equal to the advance
 * amount minus the amount to keep, with missing amounts treated as zero. Kit quantity defaults are
 * then set for the whole batch.
 */
package kd.scmc.sm.opplugin.order;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.validator.order.BlockedOrderValidator;
import kd.scmc.sm.validator.order.CanSaleControlValidator;
import kd.scmc.sm.validator.order.DiscountTypeValidator;
import kd.scmc.sm.validator.order.MinOrderQtyValidator;
import kd.scmc.sm.validator.order.SalOrderProValidator;
import kd.scmc.sm.validator.order.SalRecContrSendValidator;
import kd.scmc.sm.validator.order.SupplytransValidator;
import kd.scmc.sm.validator.order.TaxAmountValidator;
import kd.scmc.sm.validator.tpl.KitSalesOwnerValidator;
import kd.scmc.sm.validator.tpl.KitSalesValidator;
import kd.scmc.sm.validator.tpl.VMIOwnerValidator;

/**
 * @params：Submit 提交
 */
public class OrderSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		e.getFieldKeys().add("org");
		e.getFieldKeys().add("supplytrans");
		e.getFieldKeys().add("purorg");
		e.getFieldKeys().add("baseunit");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("owner");
		e.getFieldKeys().add("ownertype");

		e.getFieldKeys().add("istax");
		e.getFieldKeys().add("discounttype");
		e.getFieldKeys().add("discountrate");
		e.getFieldKeys().add("billtype");
		e.getFieldKeys().add("biztype");
		e.getFieldKeys().add("totalallamount");
		e.getFieldKeys().add("amountandtax");
		// These receipt-plan amounts must be loaded because beginOperationTransaction reads the
		// advance and keep amounts and writes the unreserved amount.
		e.getFieldKeys().add("r_recadvanceamount");
		e.getFieldKeys().add("r_remainamount");
		e.getFieldKeys().add("r_unremainamount");
		e.getFieldKeys().add("r_controlsend");
		e.getFieldKeys().add("entrychangetype");
		e.getFieldKeys().add("recentrychangetype");
		e.getFieldKeys().add("minorderbaseqty");
		e.getFieldKeys().add("supplier");
		// entrysettleorg is read from the first entry line in the transaction and copied into
		// r_recsettleorg on every receipt-plan row.
		Arrays.asList("qty", "baseqty", "entrysettleorg", "r_recsettleorg").forEach(f -> e.getFieldKeys().add(f));
		e.getFieldKeys().add("customer");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("operator");
		e.getFieldKeys().add("operatorgroup");
		e.getFieldKeys().add("dept");
		e.getFieldKeys().add("billentry.seq");
		e.getFieldKeys().add("materialmasterid");
		
		// 套件设置
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("pricemodel");
		e.getFieldKeys().add("kitpid");
		e.getFieldKeys().add("kitqty");
		e.getFieldKeys().add("parentqty");
		e.getFieldKeys().add("bom");
		
		e.getFieldKeys().add("entrychangetype");		
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SupplytransValidator());
		e.addValidator(new MinOrderQtyValidator());
		e.addValidator(new DiscountTypeValidator());
		e.addValidator(new SalOrderProValidator());
		// Unlike the others, this receipt-amount validator is obtained from a helper instead of
		// being constructed here.
		e.addValidator(SalOrderRecPlanHelper.getRecAmountValidator());
		e.addValidator(new SalRecContrSendValidator());
		e.addValidator(new VMIOwnerValidator());// VMI货主校验
		e.addValidator(new BlockedOrderValidator());// 锁定订单校验
		e.addValidator(new CanSaleControlValidator());// 禁售管控
		e.addValidator(new KitSalesValidator());
		e.addValidator(new KitSalesOwnerValidator());
		e.addValidator(new TaxAmountValidator());// 订单价税合计汇总值校验
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			// 收款计划单据体：收款结算组织=首行分录的结算组织；销售退款可退金额=收款计划单据体，“其中预收款” - “需保留收款” 
			DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
			// A bill with no entry lines is skipped, so its receipt-plan rows keep their values
			// even if some exist.
			if (billEntrys.size() > 0) {
				// Only the first line's settlement organisation is used; later lines with a
				// different organisation do not affect the receipt plan.
				Object org = billEntrys.get(0).getDynamicObject("entrysettleorg");
				DynamicObjectCollection rec = bill.getDynamicObjectCollection("recplanentry");
				for (DynamicObject row : rec) {
					row.set("r_recsettleorg", org);
					// A null amount is treated as zero so the subtraction below cannot fail on an
					// empty field.
					BigDecimal payAmount = row
							.getBigDecimal("r_recadvanceamount") == null ? BigDecimal.ZERO
									: row.getBigDecimal("r_recadvanceamount");
					BigDecimal needRemainAmount = row
							.getBigDecimal("r_remainamount") == null ? BigDecimal.ZERO
									: row.getBigDecimal("r_remainamount");
					// Example: advance 1000 and keep 300 give 700, and a null keep gives 1000. A
					// keep larger than the advance yields a negative value, because nothing clamps
					// the result.
					row.set("r_unremainamount", payAmount.subtract(needRemainAmount));
				}
			}
		}
		
		// Called once with the full batch, outside the per-bill loop, so it also receives bills
		// that had no entry lines.
		KitSalesHelper.setKitQtyDefValue(bills);
	}
}
