/*
 * Prepares a sales price list for submit and normalizes it. onPreparePropertys lists the header,
 * price detail, stair price and customer detail fields to load. onAddValidators registers
 * SalesPriceSubmitValidator. For the "submit" key only, beginOperationTransaction moves the expiry
 * date to the end of its day. It also gives the last stair row of each stair-priced entry a large
 * end quantity when that row has none.
 */
package kd.scmc.pms.opplugin.price;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.DateUtils;
import kd.scmc.pms.validation.price.SalesPriceSubmitValidator;

/**
 * 销售价目表-提交操作
 *
 */
public class SalesPriceSubmitOp extends AbstractOperationServicePlugIn
{
  @Override
  public void onPreparePropertys(final PreparePropertysEventArgs e)
  {
    // The base class runs first; the keys below are added to the same list it received.
    super.onPreparePropertys(e);
    // The keys mix bare field names with "entity.seq" paths; the seq keys load the row numbers of
    // the price and customer detail rows.
    final List<String> keys = e.getFieldKeys();
    // 含税
    keys.add("istax");
    // 生效日期
    keys.add("effectdate");
    // 失效日期
    keys.add("expirydate");
    // 适用物料
    keys.add("applymaterial");
    // 适用客户
    keys.add("applycustomer");

    // 明细：物料编码
    keys.add("material");
    // 明细：物料分类编码
    keys.add("materialgroup");
    // 明细：价格生效日期
    keys.add("priceeffectdate");
    // 明细：价格失效日期
    keys.add("priceexpirydate");
    // 明细：价格最高价
    keys.add("priceceiling");
    // 明细：价格最低价
    keys.add("pricefloor");
    // 明细：数量从
    keys.add("qtyfrom");
    // 明细：数量至
    keys.add("qtyto");
    // 明细：序号
    keys.add("priceentryentity.seq");
    // 明细：单价
    keys.add("price");
    // 明细：含税单价
    keys.add("priceandtax");
    // 明细：是否阶梯价
    keys.add("isstairprice");
    // 明细：单位
    keys.add("unit");
    // 明细：阶梯数量从
    keys.add("stairqtystart");
    // 明细：阶梯数量至
    keys.add("stairqtyend");
    // 明细：阶梯价
    keys.add("stairprice");
    // 单位主键
    keys.add("unitid");

    // 明细：客户编码
    keys.add("customer");
    // 明细：客户分类编码
    keys.add("customergroup");
    // 明细：客户明细：序号
    keys.add("customerentryentity.seq");

  }

  /**
   * 操作校验
   */
  @Override
  public void onAddValidators(final AddValidatorsEventArgs e)
  {
    // Only the submit validator is added here; it runs as part of the operation's validation.
    super.onAddValidators(e);
    // 提交
    e.addValidator(new SalesPriceSubmitValidator());
  }


  /**
   * 操作事务启动时执行
   */
  @Override
  public void beginOperationTransaction(final BeginOperationTransactionArgs e)
  {
    // The operation key is checked inside the loop, so bills are only changed when the key is
    // "submit".
    final DynamicObject[] bills = e.getDataEntities();
    for (final DynamicObject bill : bills)
    {
      // 提交
      if ("submit".equals(e.getOperationKey()))
      {
        // 设置失效结束日期时分秒
        final Date expiryDate = bill.getDate("expirydate");
        // Setting the time to the end of the day lets a list that expires on a given date still
        // apply for the whole of that day.
        bill.set("expirydate", DateUtils.getEndOfDay(expiryDate));
        // 阶梯价格表最后一行无结束数量的赋值系统最大值
        final DynamicObjectCollection priceEntryEntities =
            bill.getDynamicObjectCollection("priceentryentity");
        for (final DynamicObject priceEntryEntity : priceEntryEntities)
        {
          // Entries without stair pricing are left as they are; only stair-priced entries get an
          // end quantity filled in.
          final boolean isStairPrice = priceEntryEntity.getBoolean("isstairprice");
          if (isStairPrice)
          {
            final DynamicObjectCollection salStairPrices =
                priceEntryEntity.getDynamicObjectCollection("salstairprice");
            // Only the last stair row is checked, and it is read with size() - 1, so a
            // stair-priced entry needs at least one salstairprice row.
            final BigDecimal endQty = salStairPrices.get(salStairPrices.size() - 1)
                .getBigDecimal("stairqtyend");
            // A blank end quantity on the last tier becomes 9999999999999; for example, tiers
            // 0–100 and 100–blank become 0–100 and 100–9999999999999, which makes the top tier
            // open-ended.
            if (BigDecimalUtil.isBlank(endQty))
            {
              // 结束数量为9999999999999
              salStairPrices.get(salStairPrices.size() - 1).set("stairqtyend", new BigDecimal("9999999999999"));
            }
          }
        }
      }
    }

  }

}
