// Stand-in for the kd.bos platform's DynamicObjectCollection: the rows of an entry, a list of records.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
