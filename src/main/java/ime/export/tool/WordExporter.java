/*
 * Writes the report as HTML carrying Office namespaces, which Word opens as a document. The HTML
 * holds an optional h1 title and a bordered table with one tr per row element and one td per cell,
 * and all text is escaped.
 */
package ime.export.tool;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 把报表文档 <report title><row><cell>文本</cell>...</row>...</report> 导出为 Word 可打开的文档
 * （带 Word 命名空间的 HTML：标题加一个表格，UTF-8）
 */
public class WordExporter
{
	public void export(Document report, OutputStream out) throws Exception
	{
		Element root = report.getRootElement();
		String title = escape(root.attributeValue("title", ""));
		Writer w = new OutputStreamWriter(out, "UTF-8");
		w.write("<html xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:w=\"urn:schemas-microsoft-com:office:word\""
				+ " xmlns=\"http://www.w3.org/TR/REC-html40\">\r\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
				+ "<title>" + title + "</title></head>\r\n<body>\r\n" + (title.isEmpty() ? "" : "<h1>" + title + "</h1>\r\n")
				+ "<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">\r\n");
		for (Element e : root.elements("row"))
		{
			w.write("<tr>");
			for (Element cell : e.elements("cell"))
				w.write("<td>" + escape(cell.getText()) + "</td>");
			w.write("</tr>\r\n");
		}
		w.write("</table>\r\n</body>\r\n</html>\r\n");
		// The writer buffers, so it must be flushed before returning; it is not closed, so out
		// stays open for the caller.
		w.flush();
	}

	private static String escape(String s)
	{
		// & is replaced first so that entities added by the later replacements are not escaped
		// again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
