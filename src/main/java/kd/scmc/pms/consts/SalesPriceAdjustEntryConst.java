package kd.scmc.pms.consts;

/**
 * 销售调价单分录常量
 */
public class SalesPriceAdjustEntryConst {

    /**
     * 客户明细：fields copied by name onto the price list's customer rows.
     */
    public static final String[] CUSTOME_ENTRY_FIELD = new String[]{"customer", "customergroup"};

    /**
     * 价格明细：fields copied by name onto the price list's price rows. The adjusted prices and
     * dates are written from their adj* fields, not from this list.
     */
    public static final String[] PRICE_ENTRY_FIELD = new String[]{"material", "materialgroup", "unit", "unitpriceqty",
            "qtyfrom", "qtyto"};
}
