/*
 * Prepares and checks the submit of a sales agency bill. It loads the date and auxiliary-property
 * fields and registers a submit validator and an auxiliary-property validator. When the system
 * parameter says the booking date must equal the business date, it then copies each bill's
 * business date into its booking date as the transaction begins.
 */
package kd.scmc.sm.opplugin.agency;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.sm.business.helper.SystemCallParamHelper;
import kd.scmc.sm.validator.agency.SalesAgencyAuxptyValidator;
import kd.scmc.sm.validator.agency.SalesAgencySubmitValidator;

public class SalesAgencySubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("bizdate");
		e.getFieldKeys().add("bookdate");
		e.getFieldKeys().add("auxpty");// 辅助属性
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		
		e.addValidator(new SalesAgencySubmitValidator());
		e.addValidator(new SalesAgencyAuxptyValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		// The parameter is read once per batch. When it is false, every bill keeps the booking
		// date as entered.
		boolean isBookDateEqBizDate = SystemCallParamHelper.isBookDateEqBizDate();
		// A null entity array is skipped rather than iterated.
		if (bills != null && isBookDateEqBizDate) {
			for (DynamicObject bill : bills) {
				bill.set("bookdate", bill.getDate("bizdate"));
			}
		}
	}
}
