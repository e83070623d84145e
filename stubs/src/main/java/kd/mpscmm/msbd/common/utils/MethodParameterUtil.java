// Stand-in for the shared supply-chain module's MethodParameterUtil: parses a validation's custom
// parameter (a JSON list of {"name": .., "val": ..} maps) with Jackson.
package kd.mpscmm.msbd.common.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class MethodParameterUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The maps of the JSON list; null for null or empty text.
     */
    public static List<Map<String, String>> fromJsonString(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, new TypeReference<List<Map<String, String>>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
