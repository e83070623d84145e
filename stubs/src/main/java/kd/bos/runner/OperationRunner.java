// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.runner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The platform's part, played by a stand-in: reads a JSON data file into the store, runs one
 * operation on the bills of one entity (all, or those with the given bill numbers) and prints the
 * result and the stored records.
 * Usage: OperationRunner &lt;data.json&gt; &lt;entity&gt; &lt;operation&gt; [billno ...]
 */
public class OperationRunner {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        if (args.length < 3) {
            System.err.println("usage: <data.json> <entity> <operation> [billno ...]");
            System.exit(2);
        }
        load(new File(args[0]));
        List<String> billNos = Arrays.asList(args).subList(3, args.length);
        QFilter[] filters = billNos.isEmpty() ? null : new QFilter("billno", "in", billNos).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(args[1], "", filters);
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], bills, OperateOption.create());
        System.out.println(args[1] + "." + args[2] + " on " + bills.length + " bill(s): "
                + (result.isSuccess() ? "success" : "failed"));
        List<String> shown = new ArrayList<>();
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                System.out.println("  " + info.getLevel() + " " + info.getTitle() + ": " + info.getMessage());
                shown.add(info.getMessage());
            }
        }
        // the result's message is the validators' messages, then the message of a throw
        String thrown = result.getMessage().substring(String.join("\n", shown).length()).strip();
        if (!result.isSuccess() && !thrown.isEmpty()) {
            System.out.println("  " + thrown);
        }
        Map<String, Object> stored = new LinkedHashMap<>();
        for (String entity : MemoryStore.entities()) {
            List<Object> records = new ArrayList<>();
            for (DynamicObject record : MemoryStore.records(entity)) {
                records.add(toJson(record));
            }
            stored.put(entity, records);
        }
        System.out.println(MAPPER.writeValueAsString(stored));
    }

    /** Reads a data file {"entity": [record, ...], ...} into the store. */
    public static void load(File dataFile) throws IOException {
        JsonNode root = MAPPER.readTree(dataFile);
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> table = it.next();
            for (JsonNode record : table.getValue()) {
                DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(table.getKey()));
                fill(bill, record);
                SaveServiceHelper.save(new DynamicObject[] {bill});
            }
        }
    }

    private static void fill(DynamicObject obj, JsonNode node) {
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            obj.set(field.getKey(), value(obj.getDataEntityType(), field.getKey(), field.getValue()));
        }
    }

    private static Object value(DynamicObjectType owner, String name, JsonNode node) {
        if (node.isObject()) {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(name));
            fill(ref, node);
            return ref;
        }
        if (node.isArray() && (node.size() == 0 || node.get(0).isObject())) {
            DynamicObjectCollection rows = new DynamicObjectCollection(owner.getEntryType(name));
            for (JsonNode row : node) {
                DynamicObject added = rows.addNew();
                fill(added, row);
                if (!row.has("seq")) {
                    // the platform numbers entry rows
                    added.set("seq", (long) rows.size());
                }
            }
            return rows;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(n -> list.add(value(owner, name, n)));
            return list;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isTextual() && node.asText().matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(node.asText());
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return node.isNull() ? null : node.isBoolean() ? (Object) node.booleanValue() : node.asText();
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, toJson(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(toJson(v)));
            return list;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }
}
