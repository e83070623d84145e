/*
 * Submit-time operation plug-in for the return application. It adds kit, owner, quantity and
 * settlement fields to the loaded field set, registers the VMI owner, kit sales and kit sales
 * owner validators, and fills default kit quantities on the bills once the operation transaction
 * begins.
 */
package kd.scmc.sm.opplugin.returnap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.validator.tpl.KitSalesOwnerValidator;
import kd.scmc.sm.validator.tpl.KitSalesValidator;
import kd.scmc.sm.validator.tpl.VMIOwnerValidator;

/**
 * 退货申请单提交
 */
public class ReturnApplySubmitOp extends AbstractOperationServicePlugIn {


    /**
     * The keys added here join the field set loaded into the bills that the validators and
     * beginOperationTransaction receive. The kit fields (kitpid, kitqty, parentqty, bom) and the
     * owner fields are listed alongside the base quantity and unit.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("owner");
        e.getFieldKeys().add("ownertype");
        e.getFieldKeys().add("materialmasterid");
        e.getFieldKeys().add("producttype");/*产品类型*/
        e.getFieldKeys().add("pricemodel");/*定价模式*/
        e.getFieldKeys().add("kitpid");/*销售套件*/
        e.getFieldKeys().add("baseqty");/* 基本数量*/
        e.getFieldKeys().add("baseunit");/* 基本单位*/
        e.getFieldKeys().add("kitqty");/* 套件数量*/
        e.getFieldKeys().add("parentqty");
        e.getFieldKeys().add("bom");/* BOM*/
        e.getFieldKeys().add("entrysettleorg");/* 结算组织*/

    }



    /**
     * The base registration is kept, and the three extra validators are then added in this order
     * for every return application submitted through this plug-in.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VMIOwnerValidator());

        e.addValidator(new KitSalesValidator());
        e.addValidator(new KitSalesOwnerValidator());

    }

    /**
     * Runs inside the operation transaction, after the validators registered above, and works on
     * the whole batch of bills at once.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        KitSalesHelper.setKitQtyDefValue(dataEntities);//套件数量默认值
    }

}
