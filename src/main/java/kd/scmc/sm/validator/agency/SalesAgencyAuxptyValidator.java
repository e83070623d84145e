/*
 * Enforces auxiliary-property input on sales agency bill entries, but only when the system
 * parameter read in validate equals the enable flag. validate first batch-loads, through
 * getMaterialObjs, the auxiliary-property entries of every material whose master record uses
 * auxiliary properties. It then hands that map to checkAuxpty for each bill. checkAuxpty reports
 * an empty auxiliary property, or one whose stored JSON has a different number of keys than the
 * material defines.
 */
package kd.scmc.sm.validator.agency;

import java.io.IOException;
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
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.JSONUtils;
import kd.scmc.sm.helper.SmDbParamServiceHelper;
import kd.scmc.sm.util.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校验辅助属性字段必填且录入完整。
 * 满足2个条件时校验：
 * 1. 参数是1“启用”；
 * 2. 物料启用辅助属性。
 */
@SdkDeprecated
public class SalesAgencyAuxptyValidator extends AbstractValidator{
	/**
	 * Key passed to SmDbParamServiceHelper.getValue; any value other than ENABLE_FLAG, including
	 * null, turns the whole check off.
	 */
	private static final String PARAM_KEY = "AUATReqDefaultValue";
	private static final String ENABLE_FLAG = "1";
	
	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("SalesAgencyAuxptyValidator", "validate")) {
			boolean enable = false;
			String value = SmDbParamServiceHelper.getValue(PARAM_KEY);
			if(ENABLE_FLAG.equals(value)) {
				enable = true;
			}
			
			if(!enable) {
				return;
			}
			
			// Loaded once for all bills in the batch, so checkAuxpty does no per-row query.
			Map<Object, DynamicObject> materialObjs = getMaterialObjs();
			for(ExtendedDataEntity entity:this.dataEntities) {
				this.checkAuxpty(entity, materialObjs);						
			}	
		}
	}
	
	private void checkAuxpty(ExtendedDataEntity entity, Map<Object, DynamicObject> materialObjs) {
		DynamicObject billEntity = entity.getDataEntity();
		DynamicObjectCollection entries = billEntity.getDynamicObjectCollection("billentry");
		if(entries==null||entries.isEmpty()) {
			return;
		}
		
		for(int i=0; i<entries.size(); i++) {
			DynamicObject row = entries.get(i);
			DynamicObject billMat = row.getDynamicObject("material");
			if(billMat==null) {
				continue;
			}
			DynamicObject mat = billMat.getDynamicObject("masterid");
			// Rows whose material does not use auxiliary properties are not checked at all.
			if(!mat.getBoolean("isuseauxpty")) {
				continue;
			}
			DynamicObject auxpty = row.getDynamicObject("auxpty");
			if(CommonUtils.isNull(auxpty)) {
				// Row numbers in messages are one-based: index 0 is reported as row 1.
				String errorMsg = String.format(ResManager.loadKDString("请填写“物料明细”第%1$s行“辅助属性”字段。", "SM-E-756241", "scmc-sm-opplugin"), i+1);
				this.addMessage(entity, errorMsg, ErrorLevel.Error);
				continue;
			}
			
			// Keyed by the material master's primary key, matching the ids collected in
			// getMaterialObjs.
			DynamicObject mainMat = materialObjs.get(mat.getPkValue());
			DynamicObjectCollection auxCol = mainMat.getDynamicObjectCollection("auxptyentry");
			// A material with no auxiliary-property entries has nothing to compare against, so any
			// entered value is accepted.
			if(auxCol==null||auxCol.size()<=0) {
				continue;
			}
			
			//录入的辅助属性字段
			String auxValue = auxpty.get("value").toString();
			
			try {
				// The entered value is JSON whose key count must equal the number of auxptyentry
				// rows; e.g. a material defining 3 entries with a value holding 2 keys gives 3 !=
				// 2, so the "complete the input" error is added.
				Map<String, Object> map = (Map<String, Object>)JSONUtils.cast(auxValue, HashMap.class);
				int billAuxSize = map.size();
				if(auxCol.size()!=billAuxSize) {
					String errorMsg = String.format(ResManager.loadKDString("请完整录入“物料明细”第%1$s行“辅助属性”字段。", "SM-E-284847", "scmc-sm-opplugin"), i+1);
					this.addMessage(entity, errorMsg, ErrorLevel.Error);
				}
			} catch (IOException e) {
				// A parse failure throws instead of adding a message, so it stops validation of
				// the whole batch.
				throw new KDBizException(String.format(ResManager.loadKDString("解析“辅助属性值”异常：%1$s。", "SM-E-607614", "scmc-sm-opplugin"), e.getMessage()));
			}
		}
	}
	
	private Map<Object, DynamicObject> getMaterialObjs(){
		// Returned empty when no entry material uses auxiliary properties; the query below is
		// skipped in that case.
		Map<Object, DynamicObject> res = new HashMap<Object, DynamicObject>(4);
		Set<Long> allMasterId = new HashSet<Long>();//物料基本信息
		
		for(ExtendedDataEntity entity:this.dataEntities) {
			DynamicObject billEntity = entity.getDataEntity();
			DynamicObjectCollection entries = billEntity.getDynamicObjectCollection("billentry");
			for(int i=0; i<entries.size(); i++) {
				DynamicObject row = entries.get(i);
				//辅助属性	isuseauxpty
				if(row.getBoolean("material.masterid.isuseauxpty")) {
					DynamicObject mat = row.getDynamicObject("material.masterid");
					allMasterId.add((Long)mat.getPkValue());
				}				
			}			
		}	
		
		//加载物料基本信息
		if(allMasterId.size()>0) {
			QFilter filter = new QFilter("id", "in", allMasterId);
			// The result is keyed by material id and carries only the id and auxptyentry fields.
			res = BusinessDataServiceHelper.loadFromCache("bd_material", "id,auxptyentry",filter.toArray());
		}
		
		return res;
	}

}
