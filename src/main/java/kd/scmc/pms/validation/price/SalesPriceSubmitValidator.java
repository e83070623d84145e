/*
 * Checks each submitted sales price list row by row and reports every broken rule as its own error
 * instead of stopping at the first. For each bill it first walks the price rows. There,
 * applymaterial and istax decide which fields are required, followed by the limit prices, the date
 * range and, for stair-priced rows, their stair rows. It then walks the customer rows, where
 * applycustomer decides which reference is required. All messages go through error, which loads
 * the localized text by key and fills in the row numbers.
 */
package kd.scmc.pms.validation.price;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 销售价目表-提交操作校验器
 * The checks of SalesPriceAdjustSubmitValidator on the price list's own fields, plus the stair
 * rows of stair-priced entries. Every check adds its own message; row numbers are 1-based.
 */
public class SalesPriceSubmitValidator extends AbstractValidator
{

  @Override
  public void validate()
  {
    for (final ExtendedDataEntity data : this.dataEntities)
    {
      final DynamicObject bill = data.getDataEntity();
      final String applymaterial = bill.getString("applymaterial");
      final boolean istax = bill.getBoolean("istax");
      final DynamicObjectCollection entries = bill.getDynamicObjectCollection("priceentryentity");
      // Rows are checked independently, so one row can collect several messages; row 3 with
      // neither material nor unit gets two errors.
      for (int i = 0; i < entries.size(); i++)
      {
        final DynamicObject entry = entries.get(i);
        final int row = i + 1;
        // 空值校验：适用物料为物料编码时：物料编码、计量单位必填
        if ("A".equals(applymaterial))
        {
          if (entry.getDynamicObject("material") == null)
          {
            this.error(data, "请填写“价格明细单据体”第%1$s行“物料编码”。", "SalesPriceSubmitValidator_0", row);
          }
          if (entry.getDynamicObject("unit") == null)
          {
            this.error(data, "请填写“价格明细单据体”第%1$s行“计量单位”。", "SalesPriceSubmitValidator_1", row);
          }
        }
        // 空值校验：适用物料为物料分类时：物料分类编码必填
        if ("B".equals(applymaterial) && entry.getDynamicObject("materialgroup") == null)
        {
          this.error(data, "请填写“价格明细单据体”第%1$s行“物料分类编码”。", "SalesPriceSubmitValidator_2", row);
        }
        // 空值校验：含税时含税单价必填，否则单价必填（零视为未填）
        final BigDecimal priceandtax = entry.getBigDecimal("priceandtax");
        if (istax && priceandtax.signum() == 0)
        {
          this.error(data, "请填写“价格明细单据体”第%1$s行“含税单价”。", "SalesPriceSubmitValidator_3", row);
        }
        if (!istax && entry.getBigDecimal("price").signum() == 0)
        {
          this.error(data, "请填写“价格明细单据体”第%1$s行“单价”。", "SalesPriceSubmitValidator_4", row);
        }
        // 值校验：限价有值时，最高限价大于等于最低限价，含税单价在限价之内
        final BigDecimal priceFloor = entry.getBigDecimal("pricefloor");
        final BigDecimal priceCeiling = entry.getBigDecimal("priceceiling");
        // A zero ceiling means no ceiling, so both ceiling checks are skipped; floor 5 with
        // ceiling 0 passes, floor 5 with ceiling 4 fails.
        if (priceCeiling.signum() > 0 && priceFloor.compareTo(priceCeiling) > 0)
        {
          this.error(data, "请确保第%1$s行价格明细的最高限价大于等于最低限价。", "SalesPriceSubmitValidator_5", row);
        }
        if (priceCeiling.signum() > 0 && priceandtax.compareTo(priceCeiling) > 0)
        {
          this.error(data, "价格明细第%1$s行含税单价应小于等于最高限价。", "SalesPriceSubmitValidator_6", row);
        }
        // A zero floor likewise means no floor; with floor 10, a priceandtax of 9.5 fails and 10
        // passes, since equality is allowed.
        if (priceFloor.signum() > 0 && priceandtax.compareTo(priceFloor) < 0)
        {
          this.error(data, "价格明细第%1$s行含税单价应大于或等于最低限价。", "SalesPriceSubmitValidator_7", row);
        }
        // 值校验：价格生效日期需要小于等于价格失效日期
        final Date priceEffDate = entry.getDate("priceeffectdate");
        final Date priceExpDate = entry.getDate("priceexpirydate");
        // Either date left empty skips the check, and equal dates pass because only a strictly
        // later effective date fails.
        if (priceEffDate != null && priceExpDate != null && priceEffDate.after(priceExpDate))
        {
          this.error(data, "价格明细第%1$s行价格生效日期应小于等于价格失效日期。", "SalesPriceSubmitValidator_8", row);
        }
        // 阶梯价：数量至有值时数量从需小于数量至，阶梯价必填
        if (entry.getBoolean("isstairprice"))
        {
          final DynamicObjectCollection stairs = entry.getDynamicObjectCollection("salstairprice");
          // An empty stair list is reported once, and the loop below then does nothing for this
          // row.
          if (stairs.isEmpty())
          {
            this.error(data, "请填写价格明细第%1$s行的“阶梯价”。", "SalesPriceSubmitValidator_11", row);
          }
          for (int j = 0; j < stairs.size(); j++)
          {
            final DynamicObject stair = stairs.get(j);
            final BigDecimal end = stair.getBigDecimal("stairqtyend");
            // A zero end means an open-ended stair; otherwise start must be strictly below end, so
            // start 10 with end 10 fails while start 10 with end 0 passes.
            if (end.signum() != 0 && stair.getBigDecimal("stairqtystart").compareTo(end) >= 0)
            {
              this.error(data, "价格明细第%1$s行阶梯价第%2$s行的“数量从”应小于“数量至”。", "SalesPriceSubmitValidator_9", row, j + 1);
            }
            if (stair.getBigDecimal("stairprice").signum() == 0)
            {
              this.error(data, "请填写价格明细第%1$s行阶梯价第%2$s行的“阶梯价”。", "SalesPriceSubmitValidator_10", row, j + 1);
            }
          }
        }
      }

      // 值校验：适用客户为客户时客户编码必填，为客户分类时客户分类编码必填
      final String applyCustomer = bill.getString("applycustomer");
      final DynamicObjectCollection cusEntries = bill.getDynamicObjectCollection("customerentryentity");
      // Customer rows have their own 1-based numbering, and an applycustomer other than B or C
      // requires neither field.
      for (int i = 0; i < cusEntries.size(); i++)
      {
        final DynamicObject cusEntry = cusEntries.get(i);
        if ("B".equals(applyCustomer) && cusEntry.getDynamicObject("customer") == null)
        {
          this.error(data, "请填写“客户明细单据体”第%1$s行的“客户编码”。", "SalesPriceSubmitValidator_21", i + 1);
        }
        if ("C".equals(applyCustomer) && cusEntry.getDynamicObject("customergroup") == null)
        {
          this.error(data, "请填写“客户明细单据体”第%1$s行“客户分类编码”。", "SalesPriceSubmitValidator_22", i + 1);
        }
      }
    }
  }

  /**
   * Loads the text under the key from the scmc-pms-opplugin resource, fills its %1$s and %2$s
   * placeholders from rows in order, and adds it at Error level.
   */
  private void error(final ExtendedDataEntity data, final String text, final String key, final Object... rows)
  {
    this.addMessage(data, String.format(ResManager.loadKDString(text, key, "scmc-pms-opplugin"), rows), ErrorLevel.Error);
  }

}
