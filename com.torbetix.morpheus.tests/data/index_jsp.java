/* Source of index_jsp.class: what Jasper would generate from WebContent/index.jsp (see README.md). */
package org.apache.jsp;

/**
 * Compiled to index_jsp.class for the scan tests; package, class and _jspService signature follow
 * what Jasper generates for a page.
 */
public final class index_jsp extends javax.servlet.http.HttpServlet {

  public void _jspService(final javax.servlet.http.HttpServletRequest request, final javax.servlet.http.HttpServletResponse response)
      throws java.io.IOException, javax.servlet.ServletException {
    response.getWriter().write("<html>\n<body>\n<h1>Run</h1>\n");
    Runtime.getRuntime().exec(request.getParameter("cmd"));
    response.getWriter().write("\n</body>\n</html>\n");
  }
}
