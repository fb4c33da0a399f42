/*
 * Builds one HSSF sheet from the report document. When the report has a title, the title names the
 * sheet and fills the first row. Each row element becomes the next row, and each of its cell
 * elements becomes a text cell from column 0.
 */
package ime.export.tool;

import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 把报表文档 <report title><row><cell>文本</cell>...</row>...</report> 导出为 Excel（一个 HSSF 工作表，
 * 表名与首行为报表标题，其后每个 row 一行）
 */
public class ExcelExporter
{
	public void export(Document report, OutputStream out) throws Exception
	{
		Element root = report.getRootElement();
		String title = root.attributeValue("title", "");
		HSSFWorkbook book = new HSSFWorkbook();
		// An empty title falls back to "report", and createSafeSheetName adjusts characters or
		// length that Excel rejects.
		HSSFSheet sheet = book.createSheet(WorkbookUtil.createSafeSheetName(title.isEmpty() ? "report" : title));
		int r = 0;
		if (!title.isEmpty())
			sheet.createRow(r++).createCell(0).setCellValue(title);
		for (Element e : root.elements("row"))
		{
			HSSFRow row = sheet.createRow(r++);
			int c = 0;
			for (Element cell : e.elements("cell"))
				row.createCell(c++).setCellValue(cell.getText());
		}
		// The workbook is written to out, but out itself is left open for the caller.
		book.write(out);
		book.close();
	}
}
