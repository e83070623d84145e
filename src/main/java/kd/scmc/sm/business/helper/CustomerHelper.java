/*
 * Finds a customer's default contact row and default address by loading the customer record with
 * only its id and the wanted entry, then taking the row flagged as default. Both public methods
 * share getDefaultRow, which returns null for a null customer, a record that cannot be loaded, or
 * no flagged row.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户
 */
public class CustomerHelper {

    /**
     * The customer's default contact: the row of "entry_linkman" marked "isdefault_linkman".
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {
        return getDefaultRow(customer, "entry_linkman", "isdefault_linkman");
    }

    /**
     * The "address" text of the customer's default address row ("entry_address",
     * "isdefault_address").
     */
    public static String getAddress(DynamicObject customer) {
        DynamicObject row = getDefaultRow(customer, "entry_address", "isdefault_address");
        return row == null ? null : row.getString("address");
    }

    private static DynamicObject getDefaultRow(DynamicObject customer, String entryKey, String defaultKey) {
        if (customer == null) {
            return null;
        }
        // The bill holds only a reference, so the entries come from the customer record.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bd_customer", "id," + entryKey,
                new QFilter("id", "=", customer.getPkValue()).toArray());
        if (record == null) {
            return null;
        }
        // The first flagged row wins, so if two rows are marked default the earlier one is
        // returned.
        for (DynamicObject row : record.getDynamicObjectCollection(entryKey)) {
            if (row.getBoolean(defaultKey)) {
                return row;
            }
        }
        return null;
    }
}
