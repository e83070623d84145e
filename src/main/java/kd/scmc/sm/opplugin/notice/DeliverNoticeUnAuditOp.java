/*
 * Loads every field key returned by DeliverNoticeEntryConst.getAuditProperties for un-auditing a
 * delivery notice. It adds no validators and changes no data.
 */
package kd.scmc.sm.opplugin.notice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.sm.consts.DeliverNoticeEntryConst;

public class DeliverNoticeUnAuditOp extends AbstractOperationServicePlugIn  {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		DeliverNoticeEntryConst.getAuditProperties().forEach(f->e.getFieldKeys().add(f));
	}

}
