/*
 * Adds nothing to un-submit; all behaviour comes from the inherited base plugin.
 */
package kd.scmc.sm.opplugin.order;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class OrderUnSubmitOp extends AbstractOperationServicePlugIn {
}
