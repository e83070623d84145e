/*
 * Checks that each entry's warehouse belongs to the entry's stock organization, read from
 * entryinvorg on sm_returnapply bills and e_stockorg on others. Rows without a warehouse are
 * skipped, while a warehouse without an organization is an error. Allowed warehouse ids come from
 * the inventory service's getAllWarehouseIDs, called with the organization number. They are cached
 * in a map shared by all bills of one validate call, so each organization is queried once. Message
 * wording switches between inventory and delivery organization by bill type.
 */
package kd.scmc.sm.validator.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.business.helper.IMServiceHelper;

/**
 * 发货组织填写之后，仓库字段才能填写。 并且仓库只能选择发货组织拥有的仓库。
 */
public class WareHouseValidator extends AbstractValidator {
    /**
     * Stock org (inventory org on return-apply bills) and warehouse must be loaded for validate to read them.
     */
    @Override
    public Set<String> preparePropertys() {
        // The parent set may be null; both org fields are added because which one is read depends
        // on the bill type decided in validate.
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<String>();
        }
        preparePropertys.add("e_stockorg");
        preparePropertys.add("entryinvorg");
        preparePropertys.add("warehouse");
        return preparePropertys;
    }

    @Override
    public void validate() {
        // Key is "warehouse" plus the org primary key; value is the allowed warehouse id set, or
        // null when the service returned nothing.
        Map<String, Set<Long>> cacheMap = new HashMap<>(8); // 缓存之前需要校验过的仓库

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            if (entrys == null || entrys.size() <= 0) {
                continue;
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // 归还申请单取库存组织，其他单据取发货组织
                String entityName = bill.getDataEntityType().getName();
                String stockOrgName = null;
                if ("sm_returnapply".equals(entityName)) {
                    stockOrgName = "entryinvorg";
                } else {
                    stockOrgName = "e_stockorg";
                }
                DynamicObject entryinvOrg = entry.getDynamicObject(stockOrgName);
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                // An empty warehouse is accepted whatever the organization is.
                if (warehouse == null) {
                    continue;
                }

                boolean checkResult = true; // 检查标识，true表示检查通过，false表示不通过

                if (entryinvOrg != null) {
                    String cacheKey = "warehouse" + entryinvOrg.getPkValue();
                    // Example: two rows with org 100; the first calls the service and stores its
                    // set under "warehouse100", the second reads that set.
                    if (isCache(cacheMap, cacheKey)) {
                        // 如果缓存中已存在，就不调用仓库服务反复校验了
                        Set<Long> whs = cacheMap.get(cacheKey);
                        // A cached null means the earlier service call returned nothing, so any
                        // warehouse for that org fails.
                        if (whs == null || !whs.contains(warehouse.getPkValue())) {
                            checkResult = false;
                        }
                    } else {
                        // The service is called with the organization number, not its id, and its
                        // result is cast to Long[].
                        Long[] allWhs = (Long[]) IMServiceHelper.invokeBizService("InvService", "getAllWarehouseIDs",
                                new Object[] {entryinvOrg.getString("number")});
                        if (allWhs != null) {
                            Set<Long> whs = new HashSet<Long>(Arrays.asList(allWhs));
                            cacheMap.put(cacheKey, whs);
                            if (!whs.contains(warehouse.getPkValue())) {
                                checkResult = false;
                            }
                        } else {
                            checkResult = false;
                            // Storing null still marks the org as looked up, so later rows skip
                            // the service and fail through the null check above.
                            cacheMap.put(cacheKey, null);
                        }
                    }
                    // The message names the warehouse and org by number, with the one-based row.
                    if (!checkResult) {
                        String tipMsg;
                        if ("sm_returnapply".equals(entityName)) {
                            tipMsg = String.format(
                                    ResManager.loadKDString("物料明细第%1$s行，仓库“%2$s”未分配给库存组织“%3$s”使用。",
                                            "WareHouseValidator_2", "scmc-sm-opplugin", new Object[0]),
                                    i + 1, warehouse.getString("number"), entryinvOrg.getString("number"));
                        } else {
                            tipMsg = String.format(
                                    ResManager.loadKDString("物料明细第%1$s行，仓库“%2$s”未分配给发货组织“%3$s”使用。",
                                            "WareHouseValidator_0", "scmc-sm-opplugin", new Object[0]),
                                    i + 1, warehouse.getString("number"), entryinvOrg.getString("number"));
                        }
                        addMessage(data, tipMsg, ErrorLevel.Error);
                    }
                } else {
                    // 组织为空时不允许录入仓库
                    String tipMsg;
                    // Same rule for both bill types; only the organization named in the message
                    // differs.
                    if ("sm_returnapply".equals(entityName)) {
                        tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，如需录入仓库时，请先录入库存组织。",
                                "WareHouseValidator_3", "scmc-sm-opplugin", new Object[0]), i + 1);
                    } else {
                        tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，如需录入仓库时，请先录入发货组织。",
                                "WareHouseValidator_1", "scmc-sm-opplugin", new Object[0]), i + 1);
                    }
                    addMessage(data, tipMsg, ErrorLevel.Error);
                }

            }
        }
    }

    /**
     * 是否已存在缓存中
     */
    private static boolean isCache(Map<String, Set<Long>> map, String key) {
        // containsKey counts null-valued entries as cached, which the null stored for a failed
        // lookup relies on.
        return map.containsKey(key);
    }
}
