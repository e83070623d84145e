/*
 * Checks each sales price adjustment bill before submit, adding one message per problem and going
 * on through every row instead of stopping at the first. For each price entry it checks several
 * things: the required material and unit, or material group, depending on applymaterial; a nonzero
 * adjusted price, tax-inclusive when istax is set; a floor no higher than a positive ceiling; a
 * tax-inclusive price inside any positive limits; and an effective date no later than the expiry
 * date. For each customer entry it requires a customer or a customer group, depending on
 * applycustomer.
 */
package kd.scmc.pms.validation.adjust;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 销售调价单-提交操作校验器
 * 
 */
public class SalesPriceAdjustSubmitValidator extends AbstractValidator
{

  @Override
  public void validate()
  {
    // dataEntities holds the bills being submitted; a message added to one entity is attached to
    // that bill only.
    for (final ExtendedDataEntity data : this.dataEntities)
    {
      final DynamicObject bill = data.getDataEntity();

      final DynamicObjectCollection entries = bill.getDynamicObjectCollection("priceentryentity");
      // istax is read once per bill and decides which price column must be filled on every entry.
      final boolean istax = bill.getBoolean("istax");
      // A bill with no price entries skips every price check and goes straight to the customer
      // entries.
      if (null != entries && entries.size() > 0)
      {
        for (final DynamicObject entry : entries)
        {
          // "A" requires material and unit, "B" requires material group, and any other value
          // requires neither.
          final String applymaterial = bill.getString("applymaterial");
          // 空值校验：单据体-当适用物料为物料编码时：物料编码、计量单位为空
          if ("A".equals(applymaterial))
          {
            final DynamicObject material = entry.getDynamicObject("material");
            if (material == null)
            {
              // Each message cites the row's seq so the user can find the row; one row can produce
              // several messages.
              this.addMessage(data, String.format(
                  ResManager.loadKDString("请填写“调整明细单据体”第%s行“物料编码”。",
                      "SalesPriceAdjustSubmitValidator_4", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }
            final DynamicObject unit = entry.getDynamicObject("unit");
            if (unit == null)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("请填写“调整明细单据体”第%s行“计量单位”。", 
                      "SalesPriceAdjustSubmitValidator_6", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }

          }
          // 空值校验：单据体-当适用物料为物料分类时：物料分类编码
          if ("B".equals(applymaterial))
          {
            final DynamicObject materialgroup = entry.getDynamicObject("materialgroup");
            if (materialgroup == null)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("请填写“调整明细单据体”第%s行“物料分类编码”。",
                      "SalesPriceAdjustSubmitValidator_5", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }
          }
          // 空值校验：单据体-单价明细中，含税单价或不含税单价为空
          final BigDecimal priceandtax = entry.getBigDecimal("adjpriceandtax");
          final BigDecimal price = entry.getBigDecimal("adjprice");
          if (istax)
          {
            // With compareTo, both 0 and 0.00 count as not filled; only the column that matches
            // istax is checked.
            if (BigDecimal.ZERO.compareTo(priceandtax) == 0)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("请填写“价格明细单据体”第%s行“含税单价”。",
                      "SalesPriceAdjustSubmitValidator_7", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }
          }
          else
          {
            if (BigDecimal.ZERO.compareTo(price) == 0)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("请填写“调整明细单据体”第%s行“单价”。",
                      "SalesPriceAdjustSubmitValidator_8", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }
          }

          // 单据体-明细中，不维护最高限价和最低限价时，不做限价校验。
          BigDecimal priceFloor = entry.getBigDecimal("adjpricefloor");
          // A ceiling or floor of 0 means no limit; for example, floor 10 with ceiling 8 gives a
          // message, but floor 10 with ceiling 0 gives none.
          final BigDecimal priceCeiling = entry.getBigDecimal("adjpriceceiling");
          // 值校验：单据体-最高限价大于等于最低限价,且最高限价有值
          if (priceCeiling.compareTo(BigDecimal.ZERO) > 0
              && priceFloor.compareTo(priceCeiling) > 0)
          {
            this.addMessage(data, String.format(
                ResManager.loadKDString("请确保第%s行调整明细的最高限价大于等于最低限价。",
                    "SalesPriceAdjustSubmitValidator_0", "scmc-pms-opplugin"),
                entry.getInt("seq")));
          }
          // 值校验：单据体-单价明细中，含税单价需要小于等于最高限价，且最高限价有值
          if (priceCeiling.compareTo(BigDecimal.ZERO) > 0)
          {
            // The limits are compared with adjpriceandtax whatever istax is; for example, ceiling
            // 100 with price 120 gives a message.
            if (priceandtax.compareTo(priceCeiling) > 0)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("调整明细第%s行含税单价应小于等于最高限价。",
                      "SalesPriceAdjustSubmitValidator_1", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }
          }
          // 值校验：单据体-单价明细中，含税单价需要大于等于最低限价，且最低限价有值
          if (priceFloor.compareTo(BigDecimal.ZERO) > 0)
          {
            // For example, floor 50 with price 40 gives a message, while floor 0 skips the check.
            if (priceandtax.compareTo(priceFloor) < 0)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("调整明细第%s行含税单价应大于或等于最低限价。",
                      "SalesPriceAdjustSubmitValidator_2", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }
          }
          // 值校验：单据体-价格生效日期需要小于等于价格失效日期
          final Date priceEffDate = entry.getDate("adjpriceeffectdate");
          final Date priceExpDate = entry.getDate("adjpriceexpirydate");
          // If either date is missing the check is skipped; equal dates pass, because only after()
          // counts as a failure.
          if (priceExpDate != null && priceEffDate != null)
          {
            if (priceEffDate.after(priceExpDate))
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("调整明细第%s行价格生效日期应小于等于价格失效日期。",
                      "SalesPriceAdjustSubmitValidator_3", "scmc-pms-opplugin"),
                  entry.getInt("seq")));
            }
          }

        }
      }
      
      final DynamicObjectCollection cusEntries =
          bill.getDynamicObjectCollection("customerentryentity");
      // Customer entries are checked only when the bill has at least one.
      if (null != cusEntries && cusEntries.size() > 0)
      {
        // 值校验：单据体-适用客户编码为空字段值判空
        final Object applyCustomer = bill.get("applycustomer");
        for (final DynamicObject cusEntry : cusEntries)
        {
          if ("B".equals(applyCustomer))
          {
            final DynamicObject customer = cusEntry.getDynamicObject("customer");
            if (customer == null)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("请填写“客户明细单据体”第%s行的“客户编码”。",
                      "SalesPriceSubmitValidator_21", "scmc-sm-opplugin"),
                  cusEntry.getInt("seq")));
            }
          }
          // 值校验：单据体-适用客户分类为空字段值判空
          if ("C".equals(applyCustomer))
          {
            final DynamicObject customerGroup = cusEntry.getDynamicObject("customergroup");
            if (customerGroup == null)
            {
              this.addMessage(data, String.format(
                  ResManager.loadKDString("请填写“客户明细单据体”第%s行“客户分类编码”。",
                      "SalesPriceSubmitValidator_22", "scmc-sm-opplugin"),
                  cusEntry.getInt("seq")));
            }
          }
        }
      }

    }

  }

}
