/*
 * When kit sales are enabled, this plugin checks kit lines with OrderKitValidator and, for sales
 * orders only, relinks kit children to their parents. Each parent line's kitpid is made equal to
 * that line's own primary key, and a global id is generated when the line has none. The parent's
 * previous kitpid is remembered in a map, so child lines pointing at it are rewritten to the new
 * id. Both kit steps return at once when KitSalesHelper.isKitSale is false.
 */
package kd.scmc.sm.opplugin.order;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DBServiceHelper;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.validator.order.OrderKitValidator;

public class OrderKitSalesOp extends AbstractOperationServicePlugIn{
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("producttype");
		e.getFieldKeys().add("kitpid");
		e.getFieldKeys().add("recdimension");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		
		if(!KitSalesHelper.isKitSale())
		{
			return;
		}
		
		e.addValidator(new OrderKitValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) 
	{
		if(!KitSalesHelper.isKitSale())
		{
			return;
		}
		// billEntityType is the inherited entity metadata; bills of any other entity pass through
		// unchanged.
		if ("sm_salorder".equals(billEntityType.getName())) 
		{
			DynamicObject[] bills = e.getDataEntities();
			for (DynamicObject bill : bills) 
			{
				DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
				if(billEntrys.size() > 0) 
				{
					// Maps each parent's old kitpid to its new id. Parents are handled in a full
					// first pass so the child pass can find every parent regardless of line order.
					Map<Long, Long> pidMapping = new HashMap<Long, Long>(16);
					//先维护ParentKit,保存原始PID以及新序列号，需要更新对应子件的Pid,
					for (DynamicObject entryInfo : billEntrys) 
					{
						if(ProductTypeEnum.KITPARENT.getValue().equals(entryInfo.getString("producttype")))
						{
							Long pid = entryInfo.getLong("kitpid");
							Long entryID = (Long) entryInfo.getPkValue();
							// Example: a new parent with no id and kitpid 5 receives a fresh
							// global id G, so kitpid becomes G and the map records 5→G. A saved
							// line whose id already equals its kitpid keeps both values.
							if(entryID == null || !entryID.equals(pid)) 
							{
								entryID = genPKValue(entryInfo);
								entryInfo.set("kitpid", entryID);
							}
							
							// The mapping is stored even when nothing changed, so children of such
							// a parent map to the same value.
							pidMapping.put(pid, entryID);
						}
					}
					
					//维护Child
					for (DynamicObject entryInfo : billEntrys) 
					{
						if(ProductTypeEnum.KITCHILD.getValue().equals(entryInfo.getString("producttype")))
						{
							Long currentPid = entryInfo.getLong("kitpid");
							// A child whose kitpid matches no parent in this bill keeps its
							// current value.
							if(pidMapping.containsKey(currentPid))
							{
								entryInfo.set("kitpid", pidMapping.get(currentPid));
							}
						}
					}
					
				}
			
			}
		}
		
	}
	
	private Long genPKValue(DynamicObject curObj) 
	{
		// A null or zero key counts as unassigned. The generated id is written to the id field and
		// then read back as the result.
		if(curObj.getPkValue() == null || Long.valueOf(0L).equals(curObj.getPkValue()))
		{
			curObj.set("id", DBServiceHelper.genGlobalLongId());
		}
		else {
			return (Long) curObj.getPkValue();
		}
		return (Long) curObj.get("id");
	}
	
	
}
