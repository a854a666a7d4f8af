/*
 * Lets the list export at most one selected row, and then adds a date-quantity column per date to
 * the exported workbook. afterQueryOfExport reloads the exported bills with their date column tag
 * and per-entry date-quantity tag, and parks them in a thread-local list. afterExportFile then
 * reopens the written file and reads field codes from row 2. It appends the date columns after the
 * last header in row 3 and fills each data row, from row 4 on, by matching its hidden entry id. It
 * then clears the thread-local list and overwrites the file. The two events must run in that order
 * on the same thread.
 */
package kd.scmc.pm.forecastplan.formplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ForecastPlanTplListExportPlugin extends AbstractListPlugin {
    private static final String OPKEY_EXPORT = "export";
    /**
     * Carries the reloaded bills from afterQueryOfExport to afterExportFile and writeSheet on the
     * same thread; afterExportFile removes it once the sheet is rewritten.
     */
    private static final ThreadLocal<List<DynamicObject>> threadLocalData = new ThreadLocal<>();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OPKEY_EXPORT.equalsIgnoreCase(operateKey)) {
            BillList control = (BillList) getControl("billlistap");
            ListSelectedRowCollection selectedRows = control.getSelectedRows();
            // Cancels the export with a tip for zero rows or two or more rows, so later steps only
            // build date columns from the first loaded bill.
            if (selectedRows.isEmpty() || selectedRows.size() > 1) {
                // 有且仅有一条数据才可以导出
                args.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一条数据进行引出。", "ForecastPlanTplListExportPlugin_0", "scmc-pm-forecast"));
                return;
            }
        }
    }


    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {

        DynamicObject[] bills = e.getQueryValues();
        if (bills == null || bills.length == 0) {
            return;
        }

        // 获取该条数据id
        List<Long> ids = new ArrayList<>(10);
        String formId = null;
        // The entity name comes from the first bill only, so every exported bill is loaded as that
        // same type.
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            if (formId == null) {
                formId = bill.getDataEntityType().getName();
            }
            Long pkValue = (Long) bill.getPkValue();
            ids.add(pkValue);
        }

        // 查询出该数据
        DynamicObject[] billFromDB = BusinessDataServiceHelper.load(formId, "datecolumnjson,datecolumnjson_tag,entryentity.dateqtyjson,entryentity.dateqtyjson_tag", new QFilter[]{new QFilter("id", "in", ids)});

        // Appends to any list already set on this thread, so several query batches before one file
        // export accumulate.
        List<DynamicObject> billList = threadLocalData.get();
        if (billList == null) {
            billList = new ArrayList<>(10);
        }
        Collections.addAll(billList, billFromDB);
        threadLocalData.set(billList);

    }

    @Override
    public void afterExportFile(ExportFileEvent e) {

        File file = e.getFile();

        // With no file, or no bills stored by afterQueryOfExport, the workbook is left as the
        // platform wrote it.
        if (file == null) {
            return;
        }
        List<DynamicObject> billList = threadLocalData.get();
        if (billList == null) {
            return;

        }

        try (FileInputStream fis = new FileInputStream(file);
             XSSFWorkbook oldWb =
                    new XSSFWorkbook(fis)) {
            XSSFSheet oldSheet = oldWb.getSheetAt(0);
            XSSFCellStyle cellStyle = oldWb.createCellStyle();
            List<String> attrList = loadExcelAttr(oldSheet);
            Map<String, Integer> dateNodeMap = this.appendDateNode2Sheet(oldSheet, cellStyle, billList);
            this.writeSheet(oldWb, oldSheet, attrList, dateNodeMap);
            // Cleared before writing, so the list does not outlive this export on a pooled thread
            // even if the write fails.
            threadLocalData.remove();
            try (FileOutputStream out =
                         new FileOutputStream(file)) {
                oldWb.write(out);
            }
        } catch (Exception ex) {
            // Any read, parse or write failure is rethrown as a KDException whose error code text
            // carries the stack trace message; the list is cleared here too, so a failed export
            // leaves no bill for the next one on this thread.
            threadLocalData.remove();
            throw new KDException(ex,
                    new ErrorCode("ForecastPlanBillLTplistExportPlugin", ExceptionUtils.getExceptionStackTraceMessage(ex)));
        }
    }

    /**
     * Fills each data row's date cells from that entry's date-quantity map. It does nothing when
     * row 2 has no entryentity_id code.
     */
    private void writeSheet(XSSFWorkbook oldWb, XSSFSheet oldSheet, List<String> attrList, Map<String, Integer> dateNodeMap) {
        int rowIndex = 4;
        int rowCount = oldSheet.getPhysicalNumberOfRows();
        List<DynamicObject> bills = threadLocalData.get();
        XSSFCellStyle cellStyle = oldWb.createCellStyle();
        // 获取单据的所有的分录
        Map<Long, DynamicObject> entryIdAndEntryInfoMap = rebuildBillInfo(bills);

        // This index is the position among the non-empty codes in row 2, so it equals the sheet
        // column only when no code cell before it is empty.
        int entryidIndex = attrList.indexOf("entryentity_id");
        if (entryidIndex == -1) {
            return;
        }
        // 隐藏 entryentityId
        oldSheet.setColumnHidden(entryidIndex, true);

        for (int i = rowIndex; i < rowCount; i++) {
            XSSFRow row = oldSheet.getRow(i);
            XSSFCell entryIdCell = row.getCell(entryidIndex);
            // The entry id cell must hold text; a numeric or blank cell makes this throw, and the
            // KDException wrap in afterExportFile catches it.
            Long entryid = Long.parseLong(entryIdCell.getStringCellValue());
            DynamicObject rowInfo = entryIdAndEntryInfoMap.get(entryid);
            if (rowInfo == null) {
                continue;
            }
            String dateqtyjson_tag = rowInfo.getString("dateqtyjson_tag");

            if (StringUtils.isBlank(dateqtyjson_tag)) {
                continue;
            }
            // The tag is a JSON object keyed by the same date strings as the header columns, with
            // quantities as values.
            Map<String, BigDecimal> map = SerializationUtils.fromJsonString(dateqtyjson_tag, Map.class);
            // 遍历日期, 获取到具体的日期对应的值
            for (Map.Entry<String, Integer> entry : dateNodeMap.entrySet()) {
                // 日期
                String dateString = entry.getKey();
                Integer cellIndex = entry.getValue();
                XSSFCell cell = row.createCell(cellIndex, CellType.STRING);
                Object qtyObj = map.get(dateString);
                BigDecimal qty = BigDecimal.ZERO;
                if (qtyObj == null) {
                    continue;
                }
                // Quantities are accepted as BigDecimal or Integer; any other type leaves the
                // value at zero, which is then written as "0".
                if (qtyObj instanceof BigDecimal) {
                    qty = (BigDecimal) qtyObj;
                } else if (qtyObj instanceof Integer) {
                    qty = new BigDecimal((Integer) qtyObj);
                }
                cell.setCellStyle(cellStyle);
                // 数量写到日期对应的单元格里面
                cell.setCellValue(qty.toPlainString());
            }
        }
    }

    /**
     * Indexes every entry row of all bills by its primary key; if two rows share a key, the later
     * one wins.
     */
    private Map<Long, DynamicObject> rebuildBillInfo(List<DynamicObject> bills) {

        Map<Long, DynamicObject> entryIdAndRowInfoMap = new HashMap<>(10);

        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }

            Iterator<DynamicObject> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                Long pkValue = (Long) row.getPkValue();
                entryIdAndRowInfoMap.put(pkValue, row);
            }
        }
        return entryIdAndRowInfoMap;
    }

    /**
     * Only the first bill's date column tag defines the new columns. It returns an empty map when
     * that tag is blank.
     */
    private Map<String, Integer> appendDateNode2Sheet(Sheet sheet, XSSFCellStyle cellStyle, List<DynamicObject> billList) {

        DynamicObject bill = billList.get(0);

        String datecolumnjson = (String) bill.get("datecolumnjson_tag");
        if (StringUtils.isBlank(datecolumnjson)) {
            return Collections.emptyMap();
        }
        // 解析 datecolumnjson 得到日期列
        String[] dateArray = datecolumnjson
                .replace("[", "")
                .replace("]", "")
                .replaceAll("\"", "")
                .split(",");
        Map<String, Integer> dateNodeMap = new HashMap<>(256);

        Row attrNameRow = sheet.getRow(3);
        Row attrNoRow = sheet.getRow(2);


        // 获取到最后一个非空单元格
        int cellIndex = attrNameRow.getPhysicalNumberOfCells();

        Cell cell;
        boolean flag = true;
        // Walks left from the physical cell count to the last header cell with non-empty text; the
        // new date columns start right after it.
        while (flag) {
            --cellIndex;
            cell = attrNameRow.getCell(cellIndex);
            flag = StringUtils.isEmpty(this.getCellString(cell));
        }

        CellStyle style = attrNameRow.getCell(cellIndex).getCellStyle();
        attrNameRow.getCell(cellIndex).setCellStyle(style);
        int qtyIndex = 0;
        // Example: if the last header is at column 7 and the dates are a and b, column 8 gets
        // header a and code dateqty0, and column 9 gets header b and code dateqty1.
        for (String dateStr : dateArray) {
            cellIndex++;
            Cell attrNameCell = attrNameRow.createCell(cellIndex, CellType.STRING);
            attrNameCell.setCellValue(dateStr);
            attrNameCell.setCellStyle(style);

            Cell attrNoCell = attrNoRow.createCell(cellIndex, CellType.STRING);
            attrNoCell.setCellStyle(cellStyle);
            attrNoCell.setCellValue("dateqty" + (qtyIndex++));
            // Width is set in 1/256-character units, so 32 * 128 = 4096 makes each date column 16
            // characters wide.
            sheet.setColumnWidth(cellIndex, 32 * 128);
            dateNodeMap.put(dateStr, cellIndex);
        }
        return dateNodeMap;
    }

    /**
     * Returns cell text for header checks. Numbers go through the default-locale NumberFormat with
     * commas removed, for example 1234567 becomes "1234567". A missing cell gives an empty string.
     */
    private String getCellString(Cell xssfCell) {
        if (xssfCell == null) {
            return "";
        }
        if (xssfCell.getCellType() == CellType.NUMERIC) {
            NumberFormat format = NumberFormat.getInstance();
            double value = xssfCell.getNumericCellValue();
            return format.format(value).replace(",", "");
        } else if (xssfCell.getCellType() == CellType.BOOLEAN) {
            return String.valueOf(xssfCell.getBooleanCellValue());
        } else {
            return xssfCell.getStringCellValue();
        }
    }

    /**
     * Reads the field codes in row 2 in column order, skipping missing and empty cells.
     */
    private List<String> loadExcelAttr(XSSFSheet sheet) {

        List<String> attrList = new ArrayList<>();
        XSSFRow attrCodeRow = sheet.getRow(2);
        int attrSize = attrCodeRow.getPhysicalNumberOfCells();
        for (int i = 0; i < attrSize; i++) {

            XSSFCell attrCodeCell = attrCodeRow.getCell(i);
            if (attrCodeCell == null) {
                continue;
            }
            String attrCode = this.getCellString(attrCodeCell);
            if (StringUtils.isNotEmpty(attrCode)) {
                attrList.add(attrCode);
            }
        }

        return attrList;
    }





}
