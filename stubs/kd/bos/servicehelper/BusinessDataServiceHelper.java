// Stand-in for the kd.bos platform's BusinessDataServiceHelper: a store of records read from a
// JSON data file (each key an entity name, each value an array of records), queried by load().
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static Map<String, List<DynamicObject>> store = new HashMap<>();

    /** Replaces the store with the records of the data file. */
    public static void readDataFile(File file) throws IOException {
        Map<String, List<DynamicObject>> records = new HashMap<>();
        new ObjectMapper().readTree(file).fields().forEachRemaining(entity -> {
            List<DynamicObject> list = new ArrayList<>();
            entity.getValue().forEach(record -> list.add(toRecord(entity.getKey(), record)));
            records.put(entity.getKey(), list);
        });
        store = records;
    }

    /** Gives back the records of the entity that every filter matches; all their fields are loaded. */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return store.getOrDefault(entityName, List.of()).stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.match(record)))
                .toArray(DynamicObject[]::new);
    }

    private static DynamicObject toRecord(String entityName, JsonNode node) {
        DynamicObject record = new DynamicObject(entityName);
        node.fields().forEachRemaining(field -> record.set(field.getKey(), toValue(field.getKey(), field.getValue())));
        return record;
    }

    private static Object toValue(String name, JsonNode node) {
        if (node.isObject()) {
            return toRecord(name, node);
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            node.forEach(row -> rows.add(toRecord(name, row)));
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        return node.isNull() ? null : node.isNumber() ? node.decimalValue() : node.asText();
    }
}
