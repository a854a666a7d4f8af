// Stand-in for the kd.bos platform's AfterQueryOfExportEvent: the records that the export queried.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryOfExportEvent {
    private final DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }
}
