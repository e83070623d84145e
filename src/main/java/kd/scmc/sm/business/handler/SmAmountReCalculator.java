/*
 * Recomputes a sales bill's tax and amounts from trading-tax records and packages the result for
 * write-back. processTaxAmounts sets each row's tax from the records. calculateAmounts then
 * derives row amounts and head totals from that tax, so it must run afterwards to use the new tax.
 * buildFillBack then copies exactly the head and row fields these two set into a
 * TaxcRecordFillBack.
 */
package kd.scmc.sm.business.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

/**
 * 交易税务回写金额重算
 */
public class SmAmountReCalculator {

    /**
     * These are exactly the row fields the two methods above set; a field set there but missing
     * here would not be written back.
     */
    private static final String[] ENTRY_FIELDS = new String[]{"taxrate", "taxrateid", "taxamount", "amount",
            "amountandtax", "curamount", "curamountandtax"};
    /**
     * These are exactly the head totals calculateAmounts sets.
     */
    private static final String[] HEAD_FIELDS = new String[]{"totalamount", "totaltaxamount", "totalallamount",
            "curtotalamount", "curtotalallamount"};

    /**
     * Row tax from the row's trading-tax records (by entry id): taxamount is their sum, and when
     * they share one rate the row takes it (taxrate, taxrateid). Rows without records keep theirs.
     *
     * @return true when some row has records of several rates
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey,
            Map<Long, List<DynamicObject>> taxRecords) {
        boolean isMultiTax = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            List<DynamicObject> records = taxRecords.get(row.getLong("id"));
            if (records == null) {
                continue;
            }
            BigDecimal taxAmount = BigDecimal.ZERO;
            // Rates are compared after stripTrailingZeros because BigDecimal equality counts
            // scale, so 13.00 and 13 would otherwise be two rates.
            Set<BigDecimal> rates = new HashSet<>(4);
            for (DynamicObject record : records) {
                taxAmount = taxAmount.add(record.getBigDecimal("taxamount"));
                rates.add(record.getBigDecimal("taxrate").stripTrailingZeros());
            }
            row.set("taxamount", taxAmount);
            // With several rates, for example records at 13 and 9, the row gets the summed tax but
            // keeps its old rate and rate id.
            if (rates.size() > 1) {
                isMultiTax = true;
            } else {
                // With one distinct rate, the first record's value is stored as it is, trailing
                // zeros included.
                row.set("taxrate", records.get(0).getBigDecimal("taxrate"));
                row.set("taxrateid", records.get(0).get("taxrateid"));
            }
        }
        return isMultiTax;
    }

    /**
     * Row amounts around the row tax: amount = qty * price - discountamount, amountandtax = amount +
     * taxamount, local amounts (cur*) times exchangerate; each rounded to its currency's amount
     * precision (settlecurrency, currency; 2 without one). Head totals are the row sums.
     */
    public static void calculateAmounts(DynamicObject bill) {
        // scale rounds the settlement-currency amounts and curScale the local ones.
        int scale = getAmtPrecision(bill.getDynamicObject("settlecurrency"));
        int curScale = getAmtPrecision(bill.getDynamicObject("currency"));
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        BigDecimal curTotalAmount = BigDecimal.ZERO;
        BigDecimal curTotalAllAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            // For example, qty 3, price 10.005 and discount 0.01 give 30.015 - 0.01 = 30.005,
            // rounded HALF_UP at scale 2 to 30.01.
            BigDecimal amount = row.getBigDecimal("qty").multiply(row.getBigDecimal("price"))
                    .subtract(row.getBigDecimal("discountamount")).setScale(scale, RoundingMode.HALF_UP);
            // amountandtax is not rounded again, so it carries taxamount's own scale.
            BigDecimal amountAndTax = amount.add(taxAmount);
            // Local amounts convert the already rounded amounts, so rounding happens twice: 30.01
            // at rate 7.1 gives 213.071, rounded to 213.07 at curScale 2.
            BigDecimal curAmount = amount.multiply(exchangeRate).setScale(curScale, RoundingMode.HALF_UP);
            BigDecimal curAmountAndTax = amountAndTax.multiply(exchangeRate).setScale(curScale, RoundingMode.HALF_UP);
            row.set("amount", amount);
            row.set("amountandtax", amountAndTax);
            row.set("curamount", curAmount);
            row.set("curamountandtax", curAmountAndTax);
            // Totals add the rounded row values, so each head total equals the sum of the row
            // values written.
            totalAmount = totalAmount.add(amount);
            totalTaxAmount = totalTaxAmount.add(taxAmount);
            totalAllAmount = totalAllAmount.add(amountAndTax);
            curTotalAmount = curTotalAmount.add(curAmount);
            curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
        }
        bill.set("totalamount", totalAmount);
        bill.set("totaltaxamount", totalTaxAmount);
        bill.set("totalallamount", totalAllAmount);
        bill.set("curtotalamount", curTotalAmount);
        bill.set("curtotalallamount", curTotalAllAmount);
    }

    /**
     * The bill's recalculated tax and amounts, head totals and rows by id, to be written back.
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        for (String field : HEAD_FIELDS) {
            fillBack.setHeadValue(field, bill.get(field));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            for (String field : ENTRY_FIELDS) {
                // Values are keyed by row id, the same id processTaxAmounts uses to match tax
                // records.
                fillBack.setEntryValue(row.getLong("id"), field, row.get(field));
            }
        }
        return fillBack;
    }

    private static int getAmtPrecision(DynamicObject currency) {
        // Without a currency, amounts round to 2 decimals.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }
}
