/*
 * Loads the isvirtualbill field and registers a source-bill save change-status validator for
 * whatever operation this plugin is bound to.
 */
package kd.scmc.sm.opplugin.order;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.changemodel.validator.SrcBillSaveChangeStatusValidator;

public class IsVirtualBillOp  extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Unlike the other plugins, this one does not call super.onPreparePropertys, so only this
        // key is added.
        e.getFieldKeys().add("isvirtualbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new SrcBillSaveChangeStatusValidator());
    }
}
