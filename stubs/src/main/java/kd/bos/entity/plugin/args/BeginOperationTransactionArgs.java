// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's operation event arguments: the operation key and the bills, as in
 * BeforeOperationArgs.
 */
public class BeginOperationTransactionArgs extends BeforeOperationArgs {

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
