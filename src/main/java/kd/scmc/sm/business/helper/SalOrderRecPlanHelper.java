/*
 * Keeps a sales order's receipt plan in line with its total. reCalcuRecPlanAmountByBill splits
 * totalallamount over the plan rows by rate. changeUnRemainAmount derives each row's 可退金额 from its
 * planned and remaining amounts. getRecAmountValidator supplies a validator that rejects plans
 * whose live rows add up to more than the total.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.sm.enums.ChangeTypeEnum;

/**
 * 销售订单收款计划
 */
public class SalOrderRecPlanHelper {

    /**
     * Rates are percentages, so each share is divided by this.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 收款计划金额校验：the receipt plan amounts (r_recadvanceamount) of a bill, cancelled change
     * rows left out, must not add up to more than its total (totalallamount).
     */
    public static AbstractValidator getRecAmountValidator() {
        return new RecAmountValidator();
    }

    /**
     * Each receipt plan row's amount is the bill total times its rate (r_recadvancerate, %),
     * rounded to the settlement currency's amount precision (2 without one). When the rates reach
     * 100, the last row takes what is left, so the rows add up to the total. Only a plan kept by
     * rate (ispayrate) is recalculated; otherwise the amounts stay as they are.
     */
    public static void reCalcuRecPlanAmountByBill(DynamicObject bill) {
        if (!bill.getBoolean("ispayrate")) {
            return;
        }
        BigDecimal total = bill.getBigDecimal("totalallamount");
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        int scale = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("recplanentry");
        BigDecimal rateSum = BigDecimal.ZERO;
        // allocated sums the rounded amounts already given out, so the last row can take the
        // rounding difference.
        BigDecimal allocated = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            BigDecimal rate = row.getBigDecimal("r_recadvancerate");
            rateSum = rateSum.add(rate);
            BigDecimal amount;
            // For example, total 10.00 with rates 33.33, 33.33 and 33.34 gives 3.33 twice (3.333
            // rounded), and the last row gets 10.00 - 6.66 = 3.34 instead of its own rounded share
            // of 3.33; if the rates add up to 99, the last row just gets its share.
            if (i == rows.size() - 1 && rateSum.compareTo(HUNDRED) == 0) {
                amount = total.subtract(allocated).setScale(scale, RoundingMode.HALF_UP);
            } else {
                amount = total.multiply(rate).divide(HUNDRED, scale, RoundingMode.HALF_UP);
            }
            allocated = allocated.add(amount);
            row.set("r_recadvanceamount", amount);
        }
    }

    /**
     * 可退金额：r_unremainamount = r_recadvanceamount - r_remainamount on every receipt plan row.
     */
    public static void changeUnRemainAmount(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("recplanentry")) {
            // A row whose remaining amount exceeds its planned amount gets a negative value here.
            row.set("r_unremainamount", row.getBigDecimal("r_recadvanceamount").subtract(row.getBigDecimal("r_remainamount")));
        }
    }

    private static class RecAmountValidator extends AbstractValidator {

        /**
         * Declares the fields validate reads so the operation loads them onto the bills.
         */
        @Override
        public Set<String> preparePropertys() {
            Set<String> preparePropertys = super.preparePropertys();
            preparePropertys.add("totalallamount");
            preparePropertys.add("recplanentry");
            preparePropertys.add("r_recadvanceamount");
            preparePropertys.add("recentrychangetype");
            return preparePropertys;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject bill = extend.getDataEntity();
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject row : bill.getDynamicObjectCollection("recplanentry")) {
                    // Only cancelled change rows are left out; rows with any other change type, or
                    // none, count.
                    if (!ChangeTypeEnum.CANCEL.getValue().equals(row.getString("recentrychangetype"))) {
                        sum = sum.add(row.getBigDecimal("r_recadvanceamount"));
                    }
                }
                // A sum equal to the total passes, while 60 + 40.01 against 100 fails.
                if (sum.compareTo(bill.getBigDecimal("totalallamount")) > 0) {
                    addMessage(extend, ResManager.loadKDString("收款计划的“收款金额”合计不能大于整单价税合计。",
                            "SalOrderRecPlanHelper_0", "scmc-sm-opplugin"));
                }
            }
        }
    }
}
