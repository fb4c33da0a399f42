/*
 * Maps a .jhtml request URI to a JSP and forwards to it. The last path segment before ".jhtml" is
 * split on hyphens, and the first piece names the page. The whole array is exposed to the JSP as
 * the "args" request attribute.
 */
package ime.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 将URL为.jhtml的请求，根据子资源或父ID,分发到相应的jsp页面中。
 * 
 */
public class JHTMLServlet extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String url = req.getRequestURI();
		StringBuilder sb = new StringBuilder();
		int i, j;
		String[] args;
		String jsp;
		String contextPath = req.getContextPath();
		int l = contextPath.length();

		i = url.lastIndexOf("/");
		j = url.lastIndexOf(".jhtml");
		if (i == -1) {// "/login-self.jhtml"
			String param = url.substring(l, j);
			args = param.split("-");
			jsp = sb.append(args[0]).append(".jsp").toString();
		} else {// "/system/login-self.jhtml"
			String param = url.substring(i + 1, j);
			args = param.split("-");
			int ctl = contextPath.length();
			// Example with context "/app": "/app/system/login-self.jhtml" gives i=11, so the
			// directory part "/system/" is kept and the target is "/system/login.jsp".
			// "/app/login-self.jhtml" gives i=4, equal to ctl, and the relative target
			// "login.jsp".
			if (ctl == i) {
				jsp = sb.append(args[0]).append(".jsp").toString();
			} else {
				jsp = sb.append(url.substring(ctl, i + 1)).append(args[0])
						.append(".jsp").toString();
			}
		}
		req.setAttribute("args", args);
		RequestDispatcher rd = req.getRequestDispatcher(jsp);
		if (rd != null) {
			rd.forward(req, resp);
		}
	}
}
