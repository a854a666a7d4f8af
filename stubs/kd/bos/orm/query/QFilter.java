// Stand-in for the kd.bos platform's QFilter: one condition on a field; only "in" is served.
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String compare;
    private final Object value;

    public QFilter(String field, String compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    /** Whether the record's field (for a reference, the referenced record's pk) is in the value. */
    public boolean match(DynamicObject record) {
        if (!"in".equals(compare)) {
            throw new UnsupportedOperationException(compare);
        }
        Object fieldValue = record.get(field);
        if (fieldValue instanceof DynamicObject) {
            fieldValue = ((DynamicObject) fieldValue).getPkValue();
        }
        return ((Collection<?>) value).contains(fieldValue);
    }
}
