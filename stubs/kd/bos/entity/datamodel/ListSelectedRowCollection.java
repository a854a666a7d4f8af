// Stand-in for the kd.bos platform's ListSelectedRowCollection: the primary keys of a list's
// selected rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Long> {
}
