// Stand-in for the trading-tax module's fill-back result: the values to write onto the source bill,
// head fields and entry rows by row id. AbstractTradingTaxFilBackOp applies them.
package kd.bos.ext.scmc.taxc;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxcRecordFillBack {

    private final Map<String, Object> headValues = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> entryValues = new LinkedHashMap<>();

    public void setHeadValue(String field, Object value) {
        headValues.put(field, value);
    }

    public void setEntryValue(Long entryId, String field, Object value) {
        entryValues.computeIfAbsent(entryId, id -> new LinkedHashMap<>()).put(field, value);
    }

    public Map<String, Object> getHeadValues() {
        return headValues;
    }

    public Map<Long, Map<String, Object>> getEntryValues() {
        return entryValues;
    }
}
