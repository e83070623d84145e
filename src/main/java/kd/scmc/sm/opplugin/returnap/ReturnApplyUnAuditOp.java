/*
 * Adds no behavior of its own, so every operation hook falls through to
 * AbstractOperationServicePlugIn.
 */
package kd.scmc.sm.opplugin.returnap;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class ReturnApplyUnAuditOp extends AbstractOperationServicePlugIn {

}
