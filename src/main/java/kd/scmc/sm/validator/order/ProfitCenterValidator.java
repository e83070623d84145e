/*
 * Checks the profit center fields on bill entry rows for organizations that have profit centers
 * enabled, and throws one business exception that lists the offending rows. checkProfit first
 * gathers the main organization ids of all bills and asks the bd ProfitCenterService once for
 * their enable status. It then scans rows only for bills whose organization maps to true. It is a
 * static helper rather than a platform validator, so callers see failures as a thrown
 * KDBizException instead of per-bill messages.
 */
package kd.scmc.sm.validator.order;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.enums.OwnerTypeEnum;

public class ProfitCenterValidator {

    public static void checkProfit(DynamicObject[] dataEntities, MainEntityType billEntityType) {
        if (dataEntities == null || dataEntities.length < 1 || billEntityType == null) {
            return;
        }

        IDataEntityProperty profitCenter = billEntityType.findProperty("profitcenter");
        // The check applies only when the bill type has a profitcenter property on an entry and
        // also names a main organization field. Otherwise the method returns and does nothing.
        boolean isNotEntryField = profitCenter == null || !(profitCenter.getParent() instanceof EntryType);
        String mainOrgKey = billEntityType.getMainOrg();
        if (isNotEntryField || StringUtils.isEmpty(mainOrgKey)) {
            return;
        }

        // A set, so that each organization id is sent to the service once even when many bills
        // share it.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDynamicObject(mainOrgKey);
            if (org != null && org.get("id") != null) {
                orgIds.add((Long) org.get("id"));
            }
        }

        // 利润中心启用状态
        Map<Long, Boolean> orgEnableProMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("bd", "bd", "ProfitCenterService", "batchEnableProfitCenter",
                new Object[]{new ArrayList<>(orgIds)});

        StringBuilder msgSb = new StringBuilder();
        int totalRow = 0;
        String profitMulMsg = ResManager.loadKDString("启用利润中心，利润中心、对方利润中心字段为必录，请检查配置。", "SM-E-073570", "scmc-sm-opplugin", new Object[0]);
        String profitMsg = ResManager.loadKDString("第%1$s行物料启用利润中心，利润中心不允许为空。", "SAL-W-475010", "scmc-sm-opplugin", new Object[0]);
        String cProfitMsg = ResManager.loadKDString("第%1$s行物料启用利润中心，对方利润中心不允许为空。", "SAL-W-237100", "scmc-sm-opplugin", new Object[0]);

        outer:
        for (DynamicObject dataEntity : dataEntities) {
            if (totalRow > 100) {
                break;
            }

            DynamicObject org = dataEntity.getDynamicObject(mainOrgKey);
            if (org == null || org.get("id") == null) {
                continue;
            }

            // Organizations missing from the returned map, or mapped to false, are skipped.
            Boolean curEnablePro = orgEnableProMap.get(org.get("id"));
            if (curEnablePro == null || !curEnablePro) {
                continue;
            }

            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
            if (billEntrys == null || billEntrys.isEmpty()) {
                continue;
            }

            for (int i = 0, size = billEntrys.size(); i < size; i++) {
                if (totalRow > 100) {
                    break outer;
                }

                DynamicObject entry = billEntrys.get(i);
                String ownerType = (String) entry.get("ownertype");
                // The profit center is required only when the row's owner type is the organization
                // value. The counterparty profit center, cprofitcenter, is required on every row.
                boolean isProfitCenterNull = OwnerTypeEnum.ORG.getValue().equals(ownerType) && entry.get("profitcenter") == null;
                boolean isCProfitCenterNull = entry.get("cprofitcenter") == null;

                if (!(isProfitCenterNull || isCProfitCenterNull)) {
                    continue;
                }
                // totalRow counts reported rows across all bills. When the 101st offending row is
                // found, the scan stops without adding it, so at most 100 lines are collected.
                if (++totalRow > 100) {
                    break outer;
                }

                String billNo = dataEntity.getString("billno");
                String errorMsg = "";
                // When both fields are missing the combined message is used. Otherwise the message
                // names the one field that is missing, with the row number shown counting from
                // one.
                if (isProfitCenterNull && isCProfitCenterNull) {
                    errorMsg = String.format(profitMulMsg, i + 1);
                } else if (isProfitCenterNull) {
                    errorMsg = String.format(profitMsg, i + 1);
                } else if (isCProfitCenterNull) {
                    errorMsg = String.format(cProfitMsg, i + 1);
                }
                // Each line starts with the bill number and ends with a carriage return and line
                // feed.
                msgSb.append(billNo).append("：").append(errorMsg).append("\r\n");
            }
        }

        if (msgSb.length() > 0) {
            // The trailing ellipsis shows that more offending rows existed than were listed.
            if (totalRow > 100) {
                msgSb.append("...");
            }
            throw new KDBizException(msgSb.toString());
        }
    }
}
