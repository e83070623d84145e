/*
 * Submit-style operation plug-in shared by sales bill templates. It loads party, material, amount
 * and project fields, and registers validators for operator group, bill type, material, configured
 * code and base quantity, adding the gift check only for six listed entity names. At transaction
 * start, every operation it handles stamps the current user and time as last updater. Only
 * "submit" also defaults an empty exchange rate type to the direct rate and copies the ordering
 * customer into an empty receiving, settlement or paying customer, taking the receiving contact
 * and address from that customer.
 */
package kd.scmc.sm.opplugin.tpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.opplugin.BillTypeCoreValidator;
import kd.mpscmm.msbd.opvalidate.validator.IsPresentValidator;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.enums.ExChangeTypeEnum;
import kd.scmc.sm.validator.order.BaseQtyValidator;
import kd.scmc.sm.validator.tpl.ConfiguredCodeValidator;
import kd.scmc.sm.validator.core.MaterialValidator;
import kd.scmc.sm.validator.tpl.OperatorGroupIsolateValidator;

/**
 * 单据模板提交
 */
public class BillTplSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * The loaded fields cover what beginOperationTransaction reads and writes (the four customer
     * roles, receiving contact and address, exchangetype and the last-update stamps), along with
     * material, amount, gift and project fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("operator");
        e.getFieldKeys().add("operatorgroup");
        e.getFieldKeys().add("customer");
        e.getFieldKeys().add("reccustomer");
        e.getFieldKeys().add("reclinkman");
        e.getFieldKeys().add("receiveaddress");
        e.getFieldKeys().add("settlecustomer");
        e.getFieldKeys().add("payingcustomer");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("materialmasterid");
        e.getFieldKeys().add("materialname");
        e.getFieldKeys().add("configuredcode");
        e.getFieldKeys().add("exchangetype");
        e.getFieldKeys().add("entrychangetype");
        e.getFieldKeys().add("discountamount");  //折扣
        e.getFieldKeys().add("amountandtax");  //价税合计
        e.getFieldKeys().add("ispresent");  //是否赠品
        e.getFieldKeys().add("project");  //项目
        e.getFieldKeys().add("wbs");  //WBS
        e.getFieldKeys().add("tracknumber");  //跟踪号
        e.getFieldKeys().add("requiretype");
    }


    /**
     * The five validators below are added for every bill type that uses this plug-in, in this
     * order; the gift validator is added conditionally after them.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //添加业务组隔离校验器
        e.addValidator(new OperatorGroupIsolateValidator());
        //添加单据类型校验器
        e.addValidator(new BillTypeCoreValidator());
        //添加物料校验器
        e.addValidator(new MaterialValidator());
        //添加配置号校验器
        e.addValidator(new ConfiguredCodeValidator());
        //添加基本数量校验器
        e.addValidator(new BaseQtyValidator());
        //需要校验是否赠品的单据标识
        List<String> billName = new ArrayList<String>();
        // Only these entity names get IsPresentValidator, so an entity not in this list is
        // submitted without the gift check.
        billName.add("sm_salorder");
        billName.add("sm_xsalorder");
        billName.add("sm_xssalorder");
        billName.add("sm_delivernotice");
        billName.add("sm_returnapply");
        billName.add("sm_salesagency");
        String entityName = billEntityType.getName();
        // An empty entity name also skips the gift check, since the list lookup is reached only
        // for a non-empty name.
        if(!StringUtils.isEmpty(entityName) && billName != null && billName.contains(entityName)) {
            //添加是否赠品校验器
            e.addValidator(new IsPresentValidator());
        }
    }

    /**
     * The user is fetched with only its id loaded, and the time is read once, so every bill in the
     * batch gets the same last-update user and timestamp.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The operation key decides the scope: the last-update stamp applies to every operation
        // routed here, and the defaults apply only to "submit".
        String key = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        //获取当前用户，只查询id
        DynamicObject user = UserServiceHelper.getCurrentUser("id");
        //获取当前时间
        Date now = TimeServiceHelper.now();
        // Example: a submitted bill with customer C, an empty reccustomer, settlement customer S
        // and an empty paying customer ends with reccustomer C (contact and address taken from C).
        // Settlecustomer stays S, payingcustomer becomes C, and an empty or null exchangetype
        // becomes the DIRECTRATE value.
        for (DynamicObject bill : bills) {
            //设置最后更新人
            bill.set("lastupdateuser", user);
            //设置最后更新时间
            bill.set("lastupdatetime", now);
            //提交时补充默认值
            if ("submit".equals(key)) {
                //获取汇率类型
                String exchangeType = bill.getString("exchangetype");
                //若汇率类型为空
                if(exchangeType == null || "".equals(exchangeType)) {
                    //则赋默认值为直接汇率
                    bill.set("exchangetype", ExChangeTypeEnum.DIRECTRATE.getValue());
                }
                //获取订货客户
                DynamicObject customer = bill.getDynamicObject("customer");
                //获取收货客户
                DynamicObject recCustomer = bill.getDynamicObject("reccustomer");
                //获取结算客户
                DynamicObject settleCustomer = bill.getDynamicObject("settlecustomer");
                //获取付款客户
                DynamicObject payingCustomer = bill.getDynamicObject("payingcustomer");
                //若收货客户为空
                if(recCustomer == null) {
                    //则赋值为订货客户
                    bill.set("reccustomer", customer);
                    //收货联系人取订货客户的联系人
                    bill.set("reclinkman", CustomerHelper.getLinkmanObject(customer));
                    //收货地址取订货客户的地址
                    bill.set("receiveaddress", CustomerHelper.getAddress(customer));
                }
                //若结算客户为空
                if(settleCustomer == null) {
                    //则赋值为订货客户
                    bill.set("settlecustomer", customer);
                }
                //若付款客户为空
                if(payingCustomer == null) {
                    //则赋值为订货客户
                    bill.set("payingcustomer", customer);
                }
            }
        }
    }
}
