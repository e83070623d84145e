// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in for the platform's application parameters. They are "bos_appparameter" records: app
 * (reference to a bos_app record), viewtype, org (absent: every org) and the parameter values as
 * further fields.
 */
public class SystemParamServiceHelper {
    private static final Set<String> KEYS = Set.of("id", "app", "org", "viewtype");

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param,
            List<Long> orgIds) {
        Map<String, Map<String, Object>> byOrg = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> values = new HashMap<>();
            for (DynamicObject record : records(param, orgId)) {
                record.getValues().forEach((k, v) -> {
                    if (!KEYS.contains(k)) {
                        values.put(k, v);
                    }
                });
            }
            byOrg.put(String.valueOf(orgId), values);
        }
        return byOrg;
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Object value = null;
        for (DynamicObject record : records(param, null)) {
            value = record.getValues().containsKey(key) ? record.get(key) : value;
        }
        return value;
    }

    /** Records of the app and view type that hold for the org; org-wide records come first. */
    private static List<DynamicObject> records(AppParam param, Long orgId) {
        List<DynamicObject> found = MemoryStore.records("bos_appparameter");
        found.removeIf(r -> !String.valueOf(r.getLong("app")).equals(param.getAppId())
                || param.getViewType() != null && r.getString("viewtype") != null
                        && !param.getViewType().equals(r.getString("viewtype"))
                || r.get("org") != null && (orgId == null || r.getLong("org") != orgId));
        found.sort((a, b) -> Boolean.compare(a.get("org") != null, b.get("org") != null));
        return found;
    }
}
