// Stand-in for the trading-tax module's fill-back operation base: for each bill its trading-tax
// record ("taxc_bizrecord" with bizbillid = bill id, rows in "entryentity"), then the subclass's
// synchTaxAmount, the returned fill-back written onto the bill, and executeFillBackExt.
package kd.bos.ext.scmc.taxc.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractTradingTaxFilBackOp extends AbstractOperationServicePlugIn {

    private static final String ENTRY_KEY = "billentry";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle("taxc_bizrecord", "id,bizbillid,entryentity",
                    new QFilter("bizbillid", "=", bill.getPkValue()).toArray());
            // A bill without a trading-tax record is left as it is.
            if (record == null) {
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>(record.getDynamicObjectCollection("entryentity"));
            TaxcRecordFillBack fillBack = synchTaxAmount(bill, ENTRY_KEY, rows);
            fillBack.getHeadValues().forEach(bill::set);
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY_KEY)) {
                Map<String, Object> values = fillBack.getEntryValues().get(row.getLong("id"));
                if (values != null) {
                    values.forEach(row::set);
                }
            }
            executeFillBackExt(bill, record);
        }
    }

    /**
     * Brings the bill's amounts in line with its trading-tax record rows; returns what to write
     * onto the bill.
     */
    protected abstract TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey,
            List<DynamicObject> taxRecordInfos);

    /**
     * Runs after the fill-back is written onto the bill; nothing by default.
     */
    protected void executeFillBackExt(DynamicObject dataEntitySourceNew, DynamicObject dataEntityNew) {
    }
}
