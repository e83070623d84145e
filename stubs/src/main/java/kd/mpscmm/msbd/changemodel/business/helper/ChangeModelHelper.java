// Stand-in for the change-model helper of the shared supply-chain module. The change model of a
// change bill is a record of entity "msbd_changemodel": {"number": <change bill entity>,
// "rowcancel": true/false, "writebackentry": [{"entrykey": "billentry", "fieldkey": "qty"}, ...]}.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChangeModelHelper {

    private static final String CHANGE_MODEL = "msbd_changemodel";

    /**
     * Whether the change model of the entity allows cancelling rows; false without a change model.
     */
    public static Boolean isRowCancel(String entityKey) {
        DynamicObject model = loadModel(entityKey);
        return model != null && model.getBoolean("rowcancel");
    }

    /**
     * The fields of the entry that the change model lets write back; empty without a change model.
     */
    public static String[] getCanWritebackProperty(DynamicObjectType type, String entryKey) {
        List<String> fields = new ArrayList<>();
        DynamicObject model = loadModel(type.getName());
        if (model != null) {
            for (DynamicObject row : model.getDynamicObjectCollection("writebackentry")) {
                if (entryKey.equals(row.getString("entrykey"))) {
                    fields.add(row.getString("fieldkey"));
                }
            }
        }
        return fields.toArray(new String[0]);
    }

    private static DynamicObject loadModel(String entityKey) {
        return BusinessDataServiceHelper.loadSingle(CHANGE_MODEL, "number,rowcancel,writebackentry",
                new QFilter("number", "=", entityKey).toArray());
    }
}
