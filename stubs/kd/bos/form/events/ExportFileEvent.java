// Stand-in for the kd.bos platform's ExportFileEvent: the workbook file that the export wrote.
package kd.bos.form.events;

import java.io.File;

public class ExportFileEvent {
    private final File file;

    public ExportFileEvent(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
