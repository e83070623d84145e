/*
 * Loads the fields that a sales price adjustment bill needs and, on the "active" operation, writes
 * the adjusted prices back onto sales price lists. onPreparePropertys requests several groups of
 * fields: the customer and price detail fields, the fixed adjustment fields, the extension fields
 * from PriceAdjustHelper, and a "_src"/"_adj" pair for each grouped extension field.
 * endOperationTransaction passes the bills and field lists to PriceAdjustHelper.priceWriteBack,
 * which returns the affected price lists. It then sets the quantity factor to 1 on lists whose
 * applymaterial is "A", and saves the adjustment bills first and the returned price lists second.
 */
package kd.scmc.pms.opplugin.adjust;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.adjust.PriceAdjustHelper;
import kd.scmc.pms.consts.SalesPriceAdjustConst;
import kd.scmc.pms.consts.SalesPriceAdjustEntryConst;

/**
 * 销售调价单-生效操作插件
 * 
 */
public class SalePriceAdjustActiveOp extends AbstractOperationServicePlugIn
{

  /**
   * 加载操作所需字段
   */
  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e)
  {
    // 获取字段
    final List<String> keys = e.getFieldKeys();
    // The constant arrays are added in full, so every customer detail and price detail field of
    // the adjustment bill is loaded for the write-back.
    keys.addAll(Arrays.asList(SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD));
    keys.addAll(Arrays.asList(SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD));
    // 销售价目表
    keys.add("salepricelist");
    // 分录-销售客户调整 来源客户明细主键 来源价格明细分录主键 价格调整标识 调整单主键 调整单号 调整价格信息
    keys.add("cusadjustflag");
    keys.add("srccustomerentryid");
    keys.add("srcpriceentryid");
    keys.add("adjustflag");
    keys.add("adjustbillid");
    keys.add("adjustbillno");
    keys.add("adjprice");
    keys.add("adjpriceandtax");
    keys.add("adjtaxrateid");
    keys.add("taxrate");
    keys.add("adjpricefloor");
    keys.add("adjpriceceiling");
    keys.add("adjpriceeffectdate");
    keys.add("adjpriceexpirydate");

    // 获取扩展字段
    for (String field : PriceAdjustHelper.getOnPreparePropertyFields(billEntityType.getName()))
    {
      // The helper works out these extension field names from the running bill's entity type, so
      // they change with that type's extensions.
      keys.add(field);
    }

    // 扩展字段的来源值与调整值字段
    final Set<String> excludeFields = PriceAdjustHelper.getExtWritebackExcludeFields(SalesPriceAdjustConst.HEAD_FIELD,
        SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD, SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD);
    // The map groups the extension fields of sm_salepriceadjust that map to sm_salepricelist,
    // leaving out excludeFields; only the field name lists are used here, and the grouping keys
    // are ignored.
    final Map<String, List<String>> map = PriceAdjustHelper.getExtFiledGroupByFieldPropertyParent(
        "sm_salepriceadjust", "sm_salepricelist", excludeFields);
    if (!map.isEmpty())
    {
      for (final Map.Entry<String, List<String>> entry : map.entrySet())
      {
        if (null != entry.getValue())
        {
          // Each grouped field name gives two keys; for example, a field "x" adds "x_src" and
          // "x_adj" for its source value and its adjusted value.
          for (final String priceOriginKey : entry.getValue())
          {
            keys.add(priceOriginKey + "_src");
            keys.add(priceOriginKey + "_adj");
          }
        }
      }
    }
  }

  /**
   * 操作事务结束前执行
   */
  @Override
  public void endOperationTransaction(final EndOperationTransactionArgs e)
  {
    // Only the "active" operation writes back; any other operation key ends the transaction
    // without changes.
    if ("active".equals(e.getOperationKey()))
    {
      final DynamicObject[] bills = e.getDataEntities();
      // cusMap is the parameter bundle that priceWriteBack reads, keyed by the names it expects:
      // the target entity, the bills, and the two detail field lists.
      final Map<String, Object> cusMap = new HashMap<>(8);
      // 目标实体编码号
      cusMap.put("entityid", "sm_salepricelist");
      cusMap.put("bills", bills);
      // 原单客户明细字段
      cusMap.put("cusfield", SalesPriceAdjustEntryConst.CUSTOME_ENTRY_FIELD);
      // 原单价格明细字段
      cusMap.put("pricefield", SalesPriceAdjustEntryConst.PRICE_ENTRY_FIELD);
      final List<DynamicObject> srcBillList = PriceAdjustHelper.priceWriteBack(cusMap);
      // 当适用物料为物料编码时，传值数量系数固定传1
      for (final DynamicObject srcbill : srcBillList)
      {
        // For price lists priced by material code ("A"), every price entry's unitpriceqty is
        // overwritten with 1, whatever the write-back set.
        if ("A".equals(srcbill.getString("applymaterial")))
        {
          final DynamicObjectCollection entrys = srcbill.getDynamicObjectCollection("priceentryentity");
          for (final DynamicObject entryInfo : entrys)
          {
            entryInfo.set("unitpriceqty", BigDecimal.ONE);
          }
        }
      }
      // The saves come after the unitpriceqty override, so the stored price lists carry it; the
      // adjustment bills are saved first, then the price lists.
      SaveServiceHelper.save(bills);
      SaveServiceHelper.save(srcBillList.toArray(new DynamicObject[0]));
    }
  }
}
