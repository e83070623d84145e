// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the platform's extension-point proxy: extensions registered for a scenario replace
 * the default implementation; with none registered the default runs (if there is one).
 */
public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();
    private final T defaultImpl;
    private final String scenario;

    private PluginProxy(T defaultImpl, String scenario) {
        this.defaultImpl = defaultImpl;
        this.scenario = scenario;
    }

    /**
     * The type and filter arguments are ignored in this stub, so extensions are found by scenario
     * alone, whereas the platform uses the filter to narrow them.
     */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String scenario, Object filter) {
        return new PluginProxy<>(defaultImpl, scenario);
    }

    /** Registers an extension for a scenario; null removes the scenario's extensions. */
    public static synchronized void register(String scenario, Object extension) {
        if (extension == null) {
            EXTENSIONS.remove(scenario);
        } else {
            EXTENSIONS.computeIfAbsent(scenario, k -> new ArrayList<>()).add(extension);
        }
    }

    @SuppressWarnings("unchecked")
    public <R> List<R> callReplace(Function<T, R> call) {
        List<Object> plugins = EXTENSIONS.getOrDefault(scenario, new ArrayList<>());
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty() && defaultImpl != null) {
            results.add(call.apply(defaultImpl));
        }
        for (Object plugin : plugins) {
            results.add(call.apply((T) plugin));
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }
}
