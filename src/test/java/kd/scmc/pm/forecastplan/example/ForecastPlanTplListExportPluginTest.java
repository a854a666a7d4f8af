/*
 * Exercises ForecastPlanTplListExportPlugin through ForecastPlanExample's export and writeWorkbook
 * on the records of example/data.json, which @BeforeAll reads once for the class. The tests check
 * three things: the export is cancelled with a tip unless exactly one bill is selected; the
 * plug-in appends date columns with each entry's quantities and hides column 1; and a failed
 * afterExportFile throws KDException without its bill's dates carrying into the next export. Each
 * test writes its workbook into its own temporary directory.
 */
package kd.scmc.pm.forecastplan.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.forecastplan.formplugin.ForecastPlanTplListExportPlugin;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForecastPlanTplListExportPluginTest {
    /**
     * This is the exact tip the plug-in leaves on the view when it cancels. The ResManager stub
     * returns the text unchanged, so the test compares it as written.
     */
    private static final String TIP = "请选择一条数据进行引出。";

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards, so out.xlsx does
     * not exist at the start of a test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void readData() throws IOException {
        BusinessDataServiceHelper.readDataFile(new File("example/data.json"));
    }

    @Test
    void exportNeedsExactlyOneSelectedRow() throws IOException {
        File out = dir.resolve("out.xlsx").toFile();
        // Zero and two selected ids both cancel. Neither call reaches writeWorkbook, which is why
        // the file is still absent afterwards.
        assertEquals(List.of(TIP), ForecastPlanExample.export("pm_forecastplanbill", out, List.of()));
        assertEquals(List.of(TIP), ForecastPlanExample.export("pm_forecastplanbill", out, List.of(100L, 101L)));
        assertFalse(out.exists());

        // Another operation is not checked: no list control is even looked up.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("save"));
        new ForecastPlanTplListExportPlugin().beforeDoOperation(args);
        assertFalse(args.isCancel());
    }

    @Test
    void exportAddsDateColumnsAndQuantities() throws IOException {
        File out = dir.resolve("out.xlsx").toFile();
        // The first two columns come from writeWorkbook and the three dateqty columns from the
        // plug-in. An empty cell means the entry has no quantity for that date.
        assertEquals(List.of(
                "billno\tentryentity_id\tdateqty0\tdateqty1\tdateqty2",
                "Bill number\tEntry id\t2027-01-04\t2027-01-11\t2027-01-18",
                "FP-100\t1001\t5\t2.5\t",
                "FP-100\t1002\t\t8\t0.75"), ForecastPlanExample.export("pm_forecastplanbill", out, List.of(100L)));
        try (FileInputStream stream = new FileInputStream(out); XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            // Column 1 holds the entry ids; it is hidden, yet export still reads it back.
            assertTrue(workbook.getSheetAt(0).isColumnHidden(1));
        }

        // A bill with no date column tag exports as written, even if an entry has quantities.
        assertEquals(List.of("billno\tentryentity_id", "Bill number\tEntry id", "FP-102\t1021"),
                ForecastPlanExample.export("pm_forecastplanbill", out, List.of(102L)));
    }

    @Test
    void entryIdThatIsNotTextEndsInKDExceptionAndLeavesNoBillBehind() throws IOException {
        File out = dir.resolve("out.xlsx").toFile();
        // Calling the plug-in directly, instead of through export, lets the test alter the file
        // between writeWorkbook and afterExportFile.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pm_forecastplanbill", "billno", new QFilter[]{new QFilter("id", "in", List.of(100L))});
        ForecastPlanTplListExportPlugin plugin = new ForecastPlanTplListExportPlugin();
        plugin.afterQueryOfExport(new AfterQueryOfExportEvent(bills));
        ForecastPlanExample.writeWorkbook(bills, out);
        try (FileInputStream in = new FileInputStream(out); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // Row 4 is the first entry row, after two title rows and two header rows; the number
            // replaces the entry id's text.
            workbook.getSheetAt(0).getRow(4).getCell(1).setCellValue(1001);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                workbook.write(stream);
            }
        }
        assertThrows(KDException.class, () -> plugin.afterExportFile(new ExportFileEvent(out)));

        // The next export on this thread gets only its own bill's dates.
        assertEquals("Bill number\tEntry id\t2027-02-01",
                ForecastPlanExample.export("pm_forecastplanbill", out, List.of(101L)).get(1));
    }
}
