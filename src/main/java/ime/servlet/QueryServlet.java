/*
 * Serves paged results of a named query to script clients. It checks that the caller is logged in
 * through the session or an SSO token and turns a compact "key:value" list into query parameters.
 * It then runs the query and writes a JavaScript object literal with status, the echoed seqNo, an
 * optional total, the start row and the rows. Any exception becomes an error object in the same
 * format, and a BusinessException also adds its error code.
 */
package ime.servlet;

import apf.util.BusinessException;

import ime.core.services.QueryService;
import ime.security.LoginSession;
import ime.soa.sso.SSOService;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class QueryServlet extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			doQuery(req, resp);
		} catch (BusinessException e) {
			resp.setContentType("text/html;charset=utf-8");
			StringBuilder sb = new StringBuilder();
			sb.append("{status:\"error\", message:").append(JSONObject.quote(e.getMessage()))
					.append(",errorCode:\"").append(e.getErrorCode())
					.append("\"}");
			resp.getWriter().write(sb.toString());
		} catch (Exception e) {
			resp.setContentType("text/html;charset=utf-8");
			StringBuilder sb = new StringBuilder();
			sb.append("{status:\"error\", message:").append(JSONObject.quote(e.getMessage()))
					.append("}");
			resp.getWriter().write(sb.toString());
		}
	}

	private void doQuery(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		String queryName = req.getParameter("query");
		String paramString = req.getParameter("params");
		String calcCount = req.getParameter("count");
		String seqNo = req.getParameter("seqNo");
		if (seqNo == null) {
			seqNo = "";
		}
		// startNo and size are required; a missing or non-numeric value throws
		// NumberFormatException, which service reports as an error object.
		int startNo = Integer.parseInt(req.getParameter("startNo"));
		int size = Integer.parseInt(req.getParameter("size"));
		Map<String, String> params = new HashMap<String, String>();
		// The code below treats row 0 of the result as an already rendered header string, so these
		// flags are passed to the query service with the parameters.
		params.put("$always_insert_head$", "true");
		params.put("$head_type$", "json");
		HttpSession session = req.getSession();
		LoginSession.setHttpSession(session);
		Long principalId = (Long) session
				.getAttribute("_Login_PrincipalID");
		// With no principal in the session, the request must carry an ssoid that SSOService
		// accepts; otherwise NOT_LOGIN is raised.
		if (principalId == null) {
			String ssoid = req.getParameter("ssoid");
			if (ssoid == null) {
				throw new BusinessException("NOT_LOGIN",
						"用户尚未登入。");
			} else {
				if (!SSOService.validate(req, ssoid)) {
					throw new BusinessException(
							"NOT_LOGIN", "用户尚未登入。");
				}
			}
		}
		// Example: "a:1,b:x:y,c" puts a=1 and b=x:y, because the split is at the first colon, and
		// skips c, which has no colon.
		String[] items = paramString.split(",");
		for (String item : items) {
			int i = item.indexOf(":");
			if (i != -1) {
				params.put(item.substring(0, i), item.substring(i + 1));
			}
		}

		List resultSet = QueryService.executeQuery(queryName, null, params,
				startNo, size);
		resp.setContentType("text/html;charset=utf-8");
		PrintWriter writer = resp.getWriter();
		writer.write("{status:\"OK\",seqNo:");
		writer.write(JSONObject.quote(seqNo));
		writer.write(",");
		if (startNo == 0 && !"false".equals(calcCount)) {
			long count;
			// the first row is the header, so a short page already holds every row
			if (size > resultSet.size()) {
				count = resultSet.size() - 1;
			} else {
				count = QueryService.getResultCount(queryName, null, params);
			}
			writer.write("totalRow:");
			writer.write(Long.valueOf(count).toString());
			writer.write(",");
		}
		writer.write("startRow:");
		writer.write(Long.valueOf(startNo).toString());
		writer.write(",");
		writer.write("resultSet:[");
		int row = 0;
		for (Object obj : resultSet) {
			if (row > 0) {
				writer.write(",");
			}
			if (row == 0) {
				writer.write((String) obj);
			} else {
				writeRow((Object[]) obj, writer);
			}
			row++;
		}
		writer.write("]}");
	}

	/**
	 * Writes one row as an array literal: null as null, strings quoted, Timestamps as a Date
	 * constructor call on their milliseconds, and everything else through toString.
	 */
	private void writeRow(Object[] arr, PrintWriter writer) {
		writer.write("[");
		for (int i = 0; i < arr.length; i++) {
			Object obj = arr[i];
			if (i > 0) {
				writer.write(",");
			}
			if (obj == null) {
				writer.write("null");
			} else if (obj instanceof String) {
				writer.write(JSONObject.quote((String) obj));
			} else if (obj instanceof Timestamp) {// java.sql.Timestamp
				writer.write("new Date(");
				writer.write(Long.valueOf(((Timestamp) obj).getTime())
						.toString());
				writer.write(")");
			} else {
				writer.write(obj.toString());
			}
		}
		writer.write("]");
	}

}
