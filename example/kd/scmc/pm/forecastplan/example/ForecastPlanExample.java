/*
 * Does the host's part for the two plug-ins, on records read from a JSON data file:
 *   validate <data.json> <operateKey> <schemeId>...
 *   export <data.json> <entity> <out.xlsx> <billId>...
 */
package kd.scmc.pm.forecastplan.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.forecastplan.formplugin.ForecastPlanTplListExportPlugin;
import kd.scmc.pm.forecastplan.opplugin.validation.UsedValidation;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ForecastPlanExample {

    public static void main(String[] args) throws IOException {
        // validate needs at least the mode, the data file and the operate key. export needs at
        // least the mode, the data file, the entity and the output file. Ids may be absent:
        // validate then prints nothing and export prints the plug-in's tip. Any other arguments
        // print the usage and exit with status 2.
        boolean validate = args.length > 2 && "validate".equals(args[0]);
        if (!validate && !(args.length > 3 && "export".equals(args[0]))) {
            System.err.println("usage: validate <data.json> <operateKey> <schemeId>...\n"
                    + "       export <data.json> <entity> <out.xlsx> <billId>...");
            System.exit(2);
        }
        // Replaces any earlier store with the file's records before either mode runs, because
        // export's load() reads from this store.
        BusinessDataServiceHelper.readDataFile(new File(args[1]));
        List<Long> ids = new ArrayList<>();
        // Ids start after the fixed arguments, at index 3 for validate and 4 for export. A
        // non-numeric id throws NumberFormatException before anything is printed.
        for (String id : Arrays.copyOfRange(args, validate ? 3 : 4, args.length)) {
            ids.add(Long.valueOf(id));
        }
        List<String> lines = validate ? validate(args[2], ids) : export(args[2], new File(args[3]), ids);
        // An explicit UTF-8, auto-flushing stream keeps the Chinese messages intact whatever the
        // platform's default encoding is.
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        lines.forEach(out::println);
    }

    /** Runs UsedValidation on one pm_forecastplanscheme record per id; one line per message, or "passed". */
    static List<String> validate(String operateKey, List<Long> schemeIds) {
        // Each record carries only its id, so getPkValue() returns it and nothing else is filled
        // in for the validator.
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[schemeIds.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject scheme = new DynamicObject("pm_forecastplanscheme");
            scheme.set("id", schemeIds.get(i));
            dataEntities[i] = new ExtendedDataEntity(scheme);
        }
        UsedValidation validation = new UsedValidation();
        // The entities and the key must be set before validate(), which reads them. The key
        // decides the message, as "delete" and "save" show in the tests.
        validation.setDataEntities(dataEntities);
        validation.setOperateKey(operateKey);
        validation.validate();
        List<String> lines = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object id = dataEntity.getDataEntity().getPkValue();
            int before = lines.size();
            // Messages are matched to an entity by identity, not by id, so the same id given twice
            // yields two separate groups of lines.
            for (AbstractValidator.Message message : validation.getMessages()) {
                if (message.dataEntity() == dataEntity) {
                    lines.add(id + " " + message.level() + " " + message.text());
                }
            }
            // No message for this entity means it passed: ids 10 and 12, with only 10 referenced,
            // give "10 FatalError …" and then "12 passed".
            if (lines.size() == before) {
                lines.add(id + " passed");
            }
        }
        return lines;
    }

    /**
     * Exports the selected bills of the list as the platform does: the tip when the plug-in cancels,
     * else the workbook's rows from row 2 on, cells tab-separated.
     */
    static List<String> export(String entity, File out, List<Long> billIds) throws IOException {
        // A new plug-in and list are made for each call. The list holds the bill ids as its
        // selected rows and is registered under "billlistap", the key by which the plug-in can
        // fetch it with getControl.
        ForecastPlanTplListExportPlugin plugin = new ForecastPlanTplListExportPlugin();
        BillList billList = new BillList();
        billList.getSelectedRows().addAll(billIds);
        plugin.putControl("billlistap", billList);
        // The source's key must be "export"; the tests show that a "save" operation is not
        // checked.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("export"));
        plugin.beforeDoOperation(args);
        // On cancel nothing is loaded or written, so the output file is left untouched. With zero
        // or two ids the result is just the tip.
        if (args.isCancel()) {
            return List.of(plugin.getView().getTip());
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "billno,entryentity.id", new QFilter[]{new QFilter("id", "in", billIds)});
        // The order follows the platform: the plug-in sees the queried bills before the workbook
        // is written and the written file afterwards. Whatever it changes in the file therefore
        // shows in the lines read back below.
        plugin.afterQueryOfExport(new AfterQueryOfExportEvent(bills));
        writeWorkbook(bills, out);
        plugin.afterExportFile(new ExportFileEvent(out));

        List<String> lines = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (FileInputStream stream = new FileInputStream(out); XSSFWorkbook workbook = new XSSFWorkbook(stream)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Rows 0 and 1 hold the title and are skipped. Output starts with the field-code row,
            // then the column names, then one line per entry.
            for (int i = 2; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                List<String> cells = new ArrayList<>();
                // getLastCellNum() is one past the last cell index, and a missing or blank cell
                // formats as "". Columns therefore keep their positions, as in
                // "FP-100\t1002\t\t8\t0.75".
                for (int j = 0; j < row.getLastCellNum(); j++) {
                    cells.add(formatter.formatCellValue(row.getCell(j)));
                }
                lines.add(String.join("\t", cells));
            }
        }
        return lines;
    }

    /**
     * Lays the list out as the platform's export does: rows 0 and 1 for the title, row 2 the field
     * codes, row 3 the column names, then one row per entry with the bill number and entry id.
     */
    static void writeWorkbook(DynamicObject[] bills, File out) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream stream = new FileOutputStream(out)) {
            Sheet sheet = workbook.createSheet();
            // The title is the first bill's entity name, or empty when no bill was loaded.
            sheet.createRow(0).createCell(0).setCellValue(bills.length == 0 ? "" : bills[0].getDataEntityType().getName());
            sheet.createRow(1).createCell(0).setCellValue("");
            // Row 2 holds the field codes and row 3 the column names; the tests show the plug-in
            // appending date columns to both.
            String[][] header = {{"billno", "entryentity_id"}, {"Bill number", "Entry id"}};
            for (int i = 0; i < header.length; i++) {
                Row row = sheet.createRow(2 + i);
                for (int j = 0; j < header[i].length; j++) {
                    row.createCell(j).setCellValue(header[i][j]);
                }
            }
            for (DynamicObject bill : bills) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    // getLastRowNum()+1 appends below the headers, so the first entry lands on row
                    // 4. Bill FP-100 with entries 1001 and 1002 fills rows 4 and 5.
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    row.createCell(0).setCellValue(bill.getString("billno"));
                    // The entry id is written as text; the tests show the plug-in throwing
                    // KDException when this cell holds a number instead.
                    row.createCell(1).setCellValue(entry.getPkValue().toString());
                }
            }
            // Both resources close when the block ends, so the file is complete before the caller
            // passes it to afterExportFile.
            workbook.write(stream);
        }
    }
}
