/*
 * Checks each sales bill entry's material against two rules. When the bill's business type domain
 * is "6" (VMI per the code comment), each entry material's master record must have enablevmi set.
 * When the bill has an org, the entries' material ids are queried in bd_materialsalinfo under that
 * org's base-data filter, and any id not returned is reported as outside the material F7 range.
 * preparePropertys makes sure org, biztype and material are loaded before validate reads them.
 */
package kd.scmc.sm.validator.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class MaterialValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // The parent set may be null, so a new set is created before the three fields are added.
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<String>();
        }
        preparePropertys.add("org");
        preparePropertys.add("biztype");
        preparePropertys.add("material");
        return preparePropertys;
    }
    @Override
	public void validate() {
        for(ExtendedDataEntity extend: dataEntities){
            DynamicObject bill = extend.getDataEntity();
            // Decided per bill, since each bill has its own business type; a missing biztype means
            // no VMI check.
            boolean isVmi = false;
            DynamicObject bizType = bill.getDynamicObject("biztype");
            if(bizType!=null){
                //6、VMI业务
                if ("6".equals(bizType.getString("domain"))) {
                    isVmi = true;
                }
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // Collects material primary keys, which the later query matches against
            // bd_materialsalinfo ids.
            List<Long> allSalMaterialIds = new ArrayList<>(entrys.size());//物料销售信息ID
            if(entrys!=null && entrys.size()>0){
                for (int i=0;i<entrys.size();i++){
                    DynamicObject entry = entrys.get(i);
                    DynamicObject material = entry.getDynamicObject("material");
                    if(material!=null){
                        Long materialId = (Long) material.getPkValue();
                        if(materialId!=null){
                            allSalMaterialIds.add(materialId);
                        }
                        DynamicObject masterMaterial = material.getDynamicObject("masterid");
                        //校验物料是否可VMI管控
                        if(masterMaterial!=null && isVmi && material!=null){
                            // The message shows the one-based row and the master material's
                            // number.
                            if (!masterMaterial.getBoolean("enablevmi")) {
                                String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，业务类型领域为VMI,物料编码“%2$s”不是可VMI的物料。", "MaterialValidator_1", "scmc-sm-opplugin", new Object[0]),
                                        i+1,
                                        material.getDynamicObject("masterid").getString("number"));
                                this.addMessage(extend, tipMsg, ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
            DynamicObject org = bill.getDynamicObject("org");
            // With no org or no materials the F7 range check is skipped entirely, so no range
            // error can be raised.
            if(org!=null && !allSalMaterialIds.isEmpty()){
                Long orgId = (Long) org.getPkValue();
                //物料F7销售信息过滤，销售组织在业务单据上录入的销售组织
                QFilter orgPermFilter  = BaseDataServiceHelper.getBaseDataFilter("bd_materialsalinfo", orgId)
                        .and(new QFilter("id","in",allSalMaterialIds));
                DynamicObjectCollection permResult = QueryServiceHelper.query("bd_materialsalinfo", "id", orgPermFilter.toArray());
                Set<Long> permittedSalMaterialIds = new HashSet<>();//当前组织下，有权限的物料id列表
                // A null result leaves the permitted set empty, so every row with a material and
                // master record is then flagged.
                if(permResult != null){
                    for(DynamicObject row : permResult){
                        Long mid = row.getLong("id");
                        permittedSalMaterialIds.add(mid);
                    }
                }
                // Example: rows hold ids 10 and 20 and the query returns only 10, so the second
                // row (index 1) is reported as row 2 with its master number.
                for (int i=0;i<entrys.size();i++){
                    DynamicObject entry = entrys.get(i);
                    DynamicObject material = entry.getDynamicObject("material");
                    if(material!=null){
                        DynamicObject masterMaterial = material.getDynamicObject("masterid");
                        if(masterMaterial!=null){
                            Long materialId = (Long) material.getPkValue();
                            if(materialId!=null && !permittedSalMaterialIds.contains(materialId)){
                                // Placeholders {0} and {1} take the row number and master number
                                // from the argument array.
                                this.addMessage(extend,
                                        ResManager.loadKDString("物料明细第{0}行物料编码：{1}不在物料F7范围。","MSBD-D-064318"
                                                ,"scmc-sm-opplugin"
                                                ,new Object[]{i + 1,masterMaterial.getString("number")}),ErrorLevel.Error);
                            }
                        }

                    }
                }
            }

        }
	}

}
