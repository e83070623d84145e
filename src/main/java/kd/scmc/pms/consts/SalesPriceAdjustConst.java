package kd.scmc.pms.consts;

/**
 * 销售调价单表头常量
 */
public class SalesPriceAdjustConst {

    /**
     * Standard head fields of the adjustment bill, kept out of the extension-field write-back.
     */
    public static final String[] HEAD_FIELD = new String[]{"salepricelist", "istax", "applymaterial", "applycustomer"};
}
