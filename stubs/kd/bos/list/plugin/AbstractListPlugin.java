// Stand-in for the kd.bos platform's AbstractListPlugin: the host puts the list's controls under
// their keys, calls the events, and shows the tip that the plug-in left on the view.
package kd.bos.list.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;

public abstract class AbstractListPlugin {
    private final Map<String, Object> controls = new HashMap<>();
    private final View view = new View();

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }

    public void putControl(String key, Object control) {
        controls.put(key, control);
    }

    public Object getControl(String key) {
        return controls.get(key);
    }

    public View getView() {
        return view;
    }

    /** The list's view: it keeps the last tip for the host to show. */
    public static class View {
        private String tip;

        public void showTipNotification(String tip) {
            this.tip = tip;
        }

        public String getTip() {
            return tip;
        }
    }
}
