/*
 * Stores uploaded files for the current domain. The type parameter picks one of three storage
 * folders. Each file part is written either under subpath or, when subpath is ".hash", under a
 * path from DocumentStorage with a generated name; files named in deleteFile are then removed. The
 * response is an XML list of stored names and their web URLs. IOExceptions are written to the
 * response as text, while other failures reach service and become a ServletException carrying only
 * the message.
 */
package ime.servlet;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.Part;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.document.DocumentStorage;
import ime.security.LoginSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadFile extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;
	
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			doUpload(req, resp);
		} catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
	}

	private void doUpload(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Map<String, String> fileMap = new HashMap<String, String>();
		try {
			boolean hash = false;
			
			String type = req.getParameter("type");
			if (!"attachments".equals(type) 
			&& !"report_templates".equals(type)
			&& !"report_documents".equals(type)) {
				throw new Exception("文件类型错误：" + type);
			}
			String subpath = req.getParameter("subpath");
			if (subpath == null) {
				subpath = "";
			}
			if (subpath.equals(".hash")) {
				hash = true;
			}
			
			// The parser is limited to 100*1024*1024 = 104857600 bytes and decodes with UTF-8.
			MultipartParser mp = new MultipartParser(req, 100 * 1024 * 1024, false, false, "utf-8");
			// The session must be handed to LoginSession before currentDomainId is read on the
			// next line.
			LoginSession.setHttpSession(req.getSession());
			Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId());
			String rootPath = DocumentStorage.getAbsolutePath(domain.getStorageName(), type);
			File rootDir = new File(rootPath);
			if (!rootDir.exists()) {
				rootDir.mkdirs();
			}
			Part part;
			String path = null;
			FilePart filePart;
			String fileName = null;
			String fileExt = null;
			StringBuilder sb = new StringBuilder();
			while ((part = mp.readNextPart()) != null) {
				if (part.isFile()) {
					filePart =  (FilePart) part;
					fileName = filePart.getFileName();
					if (fileName != null) {
						fileExt = null;
						// index > 0 leaves names starting with a dot without an extension;
						// "a.tar.gz" yields "gz".
						int index = fileName.lastIndexOf(".");
						if (index > 0) {
							fileExt = fileName.substring(index + 1);
						}
						String repath;
						if (hash) {
							sb.setLength(0);
							repath = DocumentStorage.getFilePath(fileName);
							sb.append(rootPath).append(repath);
						} else {
							sb.setLength(0);
							// In this mode path ends with the file name itself, so subpath "docs"
							// and file "a.pdf" create the directory rootPath/docs/a.pdf and the
							// file rootPath/docs/a.pdf/a.pdf.
							repath = sb.append(subpath).append("/").append(fileName).toString();
							sb.setLength(0);
							sb.append(rootPath).append(repath);
						}
						path = sb.toString();
						
						File dir = new File(path);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						
						if (hash) {
							sb.setLength(0);
							// The new name is the current time in hex plus a random number from 0
							// to 100 in hex, keeping the original extension; a random draw of 0.5
							// adds "32".
							sb.append(Long.toHexString(System.currentTimeMillis()));
							sb.append(Long.toHexString(Math.round(Math.random() * 100)));
							if (fileExt != null) {
								sb.append(".").append(fileExt);
							}
							fileName = sb.toString();
						}
						sb.setLength(0);
						sb.append(path).append("/").append(fileName);
						FileOutputStream output = new FileOutputStream(sb.toString());
						filePart.writeTo(output);
						output.close();
						
						sb.setLength(0);
						// Map keys are final file names, so two parts with the same name in one
						// request leave only the last entry.
						sb.append(type).append(repath).append("/").append(fileName);
						fileMap.put(fileName, DocumentStorage.getWebPath(domain.getStorageName(), sb.toString()));
					}
				}
			}
			//删除不需要的文件
			String deleteFile = req.getParameter("deleteFile");
			if (deleteFile != null && deleteFile.length() > 0) {
				// deleteFile holds colon-separated stored paths; entries that toAbsolutePath maps
				// to null are skipped, and a failed delete is ignored.
				String[] deleteFiles = deleteFile.split(":");
				for (int i = 0; i < deleteFiles.length; i++) {
					path = DocumentStorage.toAbsolutePath(deleteFiles[i]);
					if (path != null) {
						File file = new File(path);
						file.delete();
					}
				}
			}
			
			PrintWriter writer = resp.getWriter();
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			writer.write("<uploaded>");
			Map.Entry<String, String> entry;
			Iterator<Map.Entry<String, String>> iter = fileMap.entrySet().iterator();
			while (iter.hasNext()) {
				entry = iter.next();
				writer.write("<file name=\"");
				writer.write(entry.getKey());
				writer.write("\" url=\"");
				writer.write(entry.getValue());
				writer.write("\" />");
			}
			writer.write("</uploaded>");
		} catch (IOException e) {
			resp.getWriter().write(e.getMessage());
		}
	}

}
