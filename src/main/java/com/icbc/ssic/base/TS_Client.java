/*
 * Runs a browser-driven check of the unified authentication exchange between this site and a
 * remote authentication server, one step per request. doGet chooses each step from the Login_Mode
 * parameter. A password page leads to a parameter form. doQueryTest checks those parameters
 * against the local private key file, keeps them in the HTTP session, signs a credential and
 * redirects the browser to the remote QueryTellerInfoUtf8 servlet with a callback URL carrying
 * Login_Mode=2. doQueryResult then reads the session values back and either interprets the
 * returned code or verifies the returned signature, while doInfoDifference compares public-key
 * text arriving as request parameters with the local keys; both rely on session attributes written
 * by mode 1 in the same session, so mode 1 has to run first.
 */
package com.icbc.ssic.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 该文件的功能类似于一个测试程序，能对统一认证服务器端进行如下项目功能进行测试:
 *  1.统一认证公钥测试:  是否是最新的公钥对应的信息一致   客户端实现
 *  2.能正常的构造出符合格式的凭证   客户端实现
 *  3.向统一认证服务器发起请求并成功的跳转到服务器端并能、提交凭证给统一认证服务器
 *  4.能根据返回的错误码确定所遇错误所属的错误类型 弹出相应的信息提示
 *  5.系统间私钥测试:  (只做简单文件测试)   客户端实现
 *  6.系统间公钥测试:(只做简单测试)                 客户端实现
 */
public class TS_Client extends HttpServlet implements Servlet
{
	/**
	 * Routes each request by Login_Mode. No value, "0" or any unknown value shows the password
	 * page, "1" runs the parameter check and redirect, "2" handles the callback and "3" shows the
	 * key comparison. For example Login_Mode=2 reaches doQueryResult, while Login_Mode=9 falls
	 * back to doInputPassword.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Set before any handler opens the output stream; the pages below encode their text as GBK
		// to match this header.
		response.setContentType("text/html; charset=GBK");
		String v_paraMode=request.getParameter("Login_Mode");
		// A missing parameter has to be handled here because the equalsIgnoreCase calls below
		// would throw NullPointerException on null.
		if ( v_paraMode == null )
		{
			doInputPassword(request,response);
			return;
		}
		if ( v_paraMode.equalsIgnoreCase("0") )
		{
			doInputPassword(request,response);
		}
		else
		if ( v_paraMode.equalsIgnoreCase("1") )
		{
			doQueryTest(request,response);
		}
		else if ( v_paraMode.equalsIgnoreCase("2") )
		{
			doQueryResult(request,response);
		}
		else if ( v_paraMode.equalsIgnoreCase("3") )
		{
			doInfoDifference(request,response);
		}
		else
		{
			doInputPassword(request,response);
		}
	}
	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 *
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// POST requests go through exactly the same Login_Mode dispatch as GET requests.
		doGet(request, response);
	}

	/**
	 * Builds the opening markup shared by every page: a page-directive string, an inline style
	 * sheet, the head and title, an open BODY, four empty spacer rows and a 550-pixel bar with
	 * p_jspTitle centred in it. BODY and HTML are left open, so each caller appends its own
	 * content and closing tags. p_jspTitle is inserted without escaping; every caller in this
	 * class passes a fixed literal.
	 */
	private String makeJspHead(String p_jspTitle)
	{
		StringBuffer buf=new StringBuffer();
		buf.append("<%@ page contentType=\"text/html; charset=GBK\" %>");
		buf.append("<HTML>");
		buf.append("<HEAD>");
			// These rules set fonts, colours and borders for the TH, P, INPUT, TD, TABLE, BODY and
			// OPTION tags and for the title, TableTop, dbutton1, TBody, THead and button classes;
			// the submit buttons built elsewhere use dbutton1.
			buf.append("<style type=\"text/css\">");
		buf.append("TH");
		buf.append("{");
		buf.append("FONT-SIZE: 12px;");
		buf.append("COLOR: #000066;");
		buf.append("FONT-FAMILY: \"宋体\"");
		buf.append("}");

		buf.append("P");
		buf.append("{");
		buf.append("    FONT-SIZE: 9pt;");
		buf.append("    LINE-HEIGHT: 150%;");
		buf.append("    FONT-FAMILY: \"宋体\"");
		buf.append("}");

		buf.append(".title");
		buf.append("{");
		buf.append("    FONT-WEIGHT: bold;");
		buf.append("    FONT-SIZE: 16px;");
		buf.append("    COLOR: #bc0021;");
		buf.append("    LINE-HEIGHT: 150%;");
		buf.append("    FONT-FAMILY: \"Arial\"");
		buf.append("}");

		buf.append("INPUT");
		buf.append("{");
		buf.append("    BORDER-RIGHT: gainsboro 1px inset;");
		buf.append("    BORDER-TOP: gainsboro 1px inset;");
		buf.append("    FONT-WEIGHT: 500;");
		buf.append("    FONT-SIZE: 12px;");
		buf.append("    BORDER-LEFT: gainsboro 1px inset;");
		buf.append("    COLOR: #000066;");
		buf.append("    BORDER-BOTTOM: gainsboro 1px inset");
		buf.append("}");

		buf.append(".TableTop");
		buf.append("{");
		buf.append("    BORDER-RIGHT: black 1pt;");
		buf.append("    BORDER-TOP: black 1pt;");
		buf.append("    BORDER-LEFT: black 1pt;");
		buf.append("    BORDER-BOTTOM: black 1pt solid;");
		buf.append("    BACKGROUND-COLOR: whitesmoke");
		buf.append("}");

		buf.append(".dbutton1");
		buf.append("{");
		buf.append("    BORDER-RIGHT: 2px outset;");
		buf.append("    BACKGROUND-POSITION: center center;");
		buf.append("    BORDER-TOP: 2px outset;");
		buf.append("    FONT-SIZE: 12px;");
		buf.append("    BORDER-LEFT: 2px outset;");
		buf.append("    BORDER-BOTTOM: 2px outset;");
		buf.append("    BACKGROUND-COLOR: #e3e4e3;");
		buf.append("    TEXT-DECORATION: none");
		buf.append("}");

		buf.append("BODY");
		buf.append("{");
		buf.append("    FONT-SIZE: 12px;");
		buf.append("    COLOR: #000066;");
		buf.append("    FONT-FAMILY: 宋体;");
		buf.append("    BACKGROUND-COLOR: white");
		buf.append("}");

		buf.append(".TBody");
		buf.append("{");
		buf.append("    PADDING-RIGHT: 0px;");
		buf.append("    PADDING-LEFT: 0px;");
		buf.append("    FONT-WEIGHT: 500;");
		buf.append("    FONT-SIZE: 9pt;");
		buf.append("    PADDING-BOTTOM: 0px;");
		buf.append("    COLOR: #000066;");
		buf.append("    PADDING-TOP: 0px;");
		buf.append("    FONT-FAMILY: 宋体;");
		buf.append("    BACKGROUND-COLOR: whitesmoke");
		buf.append("}");

		buf.append("TD");
		buf.append("{");
		buf.append("    FONT-WEIGHT: 500;");
		buf.append("    FONT-SIZE: 12px;");
		buf.append("    COLOR: #000066;");
		buf.append("    FONT-FAMILY: 宋体");
		buf.append("}");


		buf.append(".THead");
		buf.append("{");
		buf.append("    PADDING-RIGHT: 0px;");
		buf.append("    PADDING-LEFT: 0px;");
		buf.append("    FONT-WEIGHT: 500;");
		buf.append("    PADDING-BOTTOM: 0px;");
		buf.append("    COLOR: white;");
		buf.append("    PADDING-TOP: 0px;");
		buf.append("    BACKGROUND-COLOR: #709ed1");
		buf.append("}");

		buf.append("OPTION");
		buf.append("{");
		buf.append("    BORDER-RIGHT: #f5c9ca 1px solid;");
		buf.append("    PADDING-RIGHT: 0px;");
		buf.append("    BORDER-TOP: #f5c9ca 1px solid;");
		buf.append("    PADDING-LEFT: 0px;");
		buf.append("    FONT-SIZE: 12px;");
		buf.append("    PADDING-BOTTOM: 0px;");
		buf.append("    BORDER-LEFT: #f5c9ca 1px solid;");
		buf.append("    COLOR: #000066;");
		buf.append("    PADDING-TOP: 0px;");
		buf.append("    BORDER-BOTTOM: #f5c9ca 1px solid;");
		buf.append("    BACKGROUND-COLOR: #ffffff");
		buf.append("}");

		buf.append("TABLE");
		buf.append("{");
		buf.append("    COLOR: #000066;");
		buf.append("    BACKGROUND-COLOR: white");
		buf.append("}");

		buf.append(".button");
		buf.append("{");
		buf.append("    BORDER-RIGHT: #e3e4e3 thin outset;");
		buf.append("    BORDER-TOP: #e3e4e3 thin outset;");
		buf.append("    BORDER-LEFT: #e3e4e3 thin outset;");
		buf.append("    BORDER-BOTTOM: #e3e4e3 thin outset;");
		buf.append("    BACKGROUND-COLOR: #e3e4e3");
		buf.append("}");
		buf.append("</style>");
		
		buf.append("</HEAD>");
		buf.append(" <title>统一认证排错工具</title> ");
		buf.append("<BODY>");
		// Four empty rows push the title bar down from the top of the page.
		buf.append("<table>");
		buf.append("	<tr><td>&nbsp;</td></tr>");
		buf.append("	<tr><td>&nbsp;</td></tr>");
		buf.append("	<tr><td>&nbsp;</td></tr>");
		buf.append("	<tr><td>&nbsp;</td></tr>");
		buf.append("	");
		buf.append("</table>");
		// The outer black row and the inner WhiteSmoke table together form the title bar that
		// carries p_jspTitle.
		buf.append("<table width=\"550\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		buf.append("        <tr bgcolor=\"#000000\" valign=\"top\">");
		buf.append("          <td height=\"25\" colspan=\"2\">");
		buf.append("            <table width=\"550\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"24\">");
		buf.append("              <tr bgcolor=\"WhiteSmoke\">");
		buf.append("                <td>");
		buf.append("                 <p align=\"center\">"+p_jspTitle+"</p>");
		buf.append("                </td>");
		buf.append("              </tr>");
		buf.append("              ");
		buf.append("            </table>");
		buf.append("          </td>");
		buf.append("        </tr>");	
		buf.append("        <tr bgcolor=\"#FFFFFF\"> </tr>");		
		buf.append("</table>");						    
	    return buf.toString();
	}
	/**初始化页面代码*/
	protected void doInputPassword(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Serves both the first visit and each login attempt. A matching account and password go
		// straight on to doInputParam within this same request; anything else redraws the login
		// form, with a title that says whether a wrong pair was entered.
		String msg = "";
		String TS_No=null;
		String TS_Pwd=null;
		try
		{
			// On a first visit neither parameter exists, so TS_No.trim() below throws
			// NullPointerException; the catch turns that into two nulls, which later selects the
			// plain entry title.
			TS_No=request.getParameter("TS_No");
			TS_Pwd=request.getParameter("TS_Pwd");
			// Both values are trimmed before comparing, so surrounding spaces typed into the form
			// are ignored; the account must be exactly test and the password must equal the fixed
			// literal.
			if ( ( TS_No.trim().equals("test") ) && ( TS_Pwd.trim().equals("<TS_PASSWORD>") ) )
			{
				doInputParam(request,response);
				return;
			}
		}
		catch (Exception e)
		{
			// Resetting both to null makes any failure, including a single missing parameter,
			// count as a first visit rather than a wrong password.
			TS_No=null;
			TS_Pwd=null;
		}
		StringBuffer content = new StringBuffer();
		String jspHead;
		// Both values present means the form was submitted with a wrong pair. For example,
		// TS_No=test with any other password reaches this branch and gets the error title.
		if ( ( TS_No != null ) && ( TS_Pwd != null ) )
		{
			jspHead = makeJspHead("统一认证排错密码错误，请重新输入！");
		}
		else
		{
			jspHead = makeJspHead("统一认证排错工具密码录入");
		}
		content.append(jspHead);
		content.append("<CENTER>");
		content.append("<form name=\"CheckParamIn\" method=\"GET\" action=\"/servlet/com.icbc.ssic.base.TS_Client?\" >");
		content.append("<!-- onSubmit=\"return submitForm()\" -->");
		content.append("  <TABLE border=\"0\" cellspacing=\"2\" cellpadding=\"0\" height=\"280\">");
		content.append("    <TBODY>");
		content.append("    <tr>");
		content.append("    	<td width=\"120\" height=\"30\">&nbsp;</td>");
		content.append("    	<TD width=\"120\" height=\"30\">&nbsp;</TD>");
		content.append("    </tr>");
		content.append("    ");
		content.append("     <TR height=\"12\">");
		content.append("      <TD align=\"right\" >排错账号：</TD>");
		content.append("      <TD align=\"left\" >");
		// The names TS_No and TS_Pwd match the parameters read at the top of this method;
		// maxlength only limits what the browser lets the user type.
		content.append("		<input type=\"text\"  name=\"TS_No\" maxlength=\"10\">");
		content.append("      </TD>");
		content.append("    </TR>");		
		content.append("   	<TR height=\"12\">");
		content.append("      <TD align=\"right\" >账号密码：</TD>");
		content.append("      <TD align=\"left\" >");
		content.append("		<input type=\"password\"  name=\"TS_Pwd\" maxlength=\"50\">");
		content.append("      </TD>");
		content.append("    </TR>");
		content.append("    <TR>");
		content.append("	<TD>");
		// The hidden Login_Mode 0 sends the submitted form back through doGet to this method,
		// which then checks the pair.
		content.append("	<input type=\"hidden\"  name=\"Login_Mode\" value=\"0\">");		
		content.append("	</TD>");
		content.append("    </TR>");
		
		
		content.append("   </TBODY>");
		content.append("</TABLE>");
		content.append("</CENTER>");
		/*以下为按钮框*/
		content.append("	<table width=\"550\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"46\">");
		content.append("	  <tr>");
		content.append("	    <TD WIDTH=\"250\"></TD>");
		content.append("	    <td bgcolor=\"#000000\" valign=\"bottom\" height=\"46\">");
		content.append("	      <table width=\"350\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" height=\"45\">");
		content.append("	          <tr align=\"center\">");
		// The submit button sits in a 350-pixel white cell inside a black 46-pixel cell, offset by
		// an empty 250-pixel column; the same button block is repeated on the other pages.
		content.append("			     <td height=\"45\" width=\"350\" align=\"right\"><input type=submit class=\"dbutton1\" value=\"&nbsp;提交测试&nbsp;\">");
		content.append("				 </td>");
		content.append("	          </tr>");
		content.append("	      </table>");
		content.append("	    </td>");
		content.append("	  </tr>");
		content.append("	</table>");
		content.append("</form>");
		content.append("</BODY>");
		content.append("</HTML>");
		// The page is encoded with GBK, the charset declared in doGet. Closing the stream ends the
		// response, so nothing may be written afterwards.
		ServletOutputStream out = response.getOutputStream();
		out.write(content.toString().getBytes("GBK"));
		out.close();	
		}	
	/**参数录入页面代码*/
	protected void doInputParam(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	    // Draws the form for the seven diagnostic inputs. Each input name matches a getParameter
	    // call in doQueryTest, and the hidden Login_Mode 1 routes the submission there.
	    StringBuffer content = new StringBuffer();
	    String jspHead = makeJspHead("统一认证排错工具参数录入");
	    String website = request.getContextPath();
	    
	    content.append(jspHead);
	    content.append("<CENTER>");
	    // Prefixing the context path keeps the action aimed at this servlet when the application
	    // is deployed under a context; for example, /app gives
	    // /app/servlet/com.icbc.ssic.base.TS_Client.
	    content.append("<form name=\"CheckParamIn\" method=\"GET\" action=\""+website+"/servlet/com.icbc.ssic.base.TS_Client?\" >");
	    content.append("<!-- onSubmit=\"return submitForm()\" -->");
	    content.append("  <TABLE border=\"0\" cellspacing=\"2\" cellpadding=\"0\" height=\"280\">");
	    content.append("    <TBODY>");
	    content.append("    <tr>");
	    content.append("    	<td width=\"120\" height=\"30\">&nbsp;</td>");
	    content.append("    	<TD width=\"120\" height=\"30\">&nbsp;</TD>");
	    content.append("    </tr>");
	    content.append("    ");
	    content.append("     <TR height=\"12\">");
	    content.append("      <TD align=\"right\" >柜员号：</TD>");
	    content.append("      <TD align=\"left\" >");
	    content.append("		<input type=\"text\"  name=\"Teller_No\" maxlength=\"10\">");
	    content.append("      </TD>");
	    content.append("    </TR>");
	    
	    content.append("     <TR height=\"12\">");
	    content.append("      <TD align=\"right\" >统一认证IP及端口号：</TD>");
	    content.append("      <TD align=\"left\" >");
	    content.append("		<input type=\"text\"  name=\"SSIC_IP\" maxlength=\"50\">");
	    content.append("      </TD>");
	    content.append("    </TR>");
	    content.append("   	<TR height=\"12\">");
	    content.append("      <TD align=\"right\" >专业系统IP及端口号：</TD>");
	    content.append("      <TD align=\"left\" >");
	    content.append("		<input type=\"text\"  name=\"Site_IP\" maxlength=\"50\">");
	    content.append("      </TD>");
	    content.append("    </TR>");
	    content.append("   	");
	    content.append("   	<TR height=\"12\">");
	    content.append("      <TD align=\"right\" >专业系统标识：</TD>");
	    content.append("      <TD align=\"left\" >");
	    // Site_No also names the key file: doQueryTest opens Key_Path, the separator, Site_No and
	    // .pri joined together.
	    content.append("		<input type=\"text\"  name=\"Site_No\" maxlength=\"50\">");
	    content.append("      </TD>");
	    content.append("    </TR>");
	    content.append("   	<TR height=\"12\">");
	    content.append("      <TD align=\"right\" >专业系统服务器端密钥存放路径：</TD>");
	    content.append("      <TD align=\"left\" >");
	    content.append("		<input type=\"text\"  name=\"Key_Path\" maxlength=\"256\">");
	    content.append("      </TD>");
	    content.append("    </TR>");
	    content.append("   	<TR height=\"12\">");
	    content.append("      <TD align=\"right\" >专业系统私钥保护密码：</TD>");
	    content.append("      <TD align=\"left\" >");
	    content.append("		<input type=\"password\"  name=\"Key_Priv\" maxlength=\"50\">");
	    content.append("      </TD>");
	    content.append("    </TR>");
	    content.append("   	<TR height=\"12\">");
	    // The 20-character minimum stated in the label is enforced by doQueryTest, which compares
	    // only the first 20 characters with the key file.
	    content.append("      <TD align=\"right\" >专业系统私钥文件首行数据(不得少于20个字符)：</TD>");
	    content.append("      <TD align=\"left\" >");
	    content.append("		<input type=\"text\"  name=\"Priv_FirstLine\" maxlength=\"120\">");
	    content.append("      </TD>");
	    content.append("    </TR>");
	    content.append("    <TR>");
	    content.append("	<TD>");
	    // Login_Mode 1 makes doGet pass this form's submission to doQueryTest.
	    content.append("	<input type=\"hidden\"  name=\"Login_Mode\" value=\"1\">");		
	    content.append("	</TD>");
	    content.append("    </TR>");
	    content.append("   </TBODY>");
	    content.append("</TABLE>");
	    content.append("</CENTER>");
	    /*以下为按钮框*/
	    content.append("	<table width=\"550\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"46\">");
	    content.append("	  <tr>");
	    content.append("	    <TD WIDTH=\"250\"></TD>");
	    content.append("	    <td bgcolor=\"#000000\" valign=\"bottom\" height=\"46\">");
	    content.append("	      <table width=\"350\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" height=\"45\">");
	    content.append("	          <tr align=\"center\">");
	    content.append("			     <td height=\"45\" width=\"350\" align=\"right\"><input type=submit class=\"dbutton1\" value=\"&nbsp;提交测试&nbsp;\">");
	    content.append("				 </td>");
	    content.append("	          </tr>");
	    content.append("	      </table>");
	    content.append("	    </td>");
	    content.append("	  </tr>");
	    content.append("	</table>");
	    content.append("</form>");
	    content.append("</BODY>");
	    content.append("</HTML>");
	    ServletOutputStream out = response.getOutputStream();
	    out.write(content.toString().getBytes("GBK"));
	    out.close();	
	}
	/**该方法用来对测试参数进行分析*/
	protected void doQueryTest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Reads the seven inputs from the parameter form, validates them, checks the private key
		// file, saves the values in the session, signs a credential and redirects. Each failure
		// writes its own page or message and returns before the redirect.
		String Teller_No=request.getParameter("Teller_No");
		String SSIC_IP=request.getParameter("SSIC_IP");
		String Site_IP=request.getParameter("Site_IP");
		String Site_No=request.getParameter("Site_No");
		String Site_Name="";
		String Key_Path=request.getParameter("Key_Path");
		String Key_Priv=request.getParameter("Key_Priv");
		String Priv_FirstLine=request.getParameter("Priv_FirstLine");		
		
		
		// An application deployed at the root has an empty context path. The value 1 then stands
		// for that case, and it is checked again when the callback URL is built, in doQueryResult
		// and in showErrorInfo.
		Site_Name=request.getContextPath();
		if ( Site_Name == null )
		{
			Site_Name="1";
		}
		else if ( Site_Name.equals("") )
		{
			Site_Name="1";
		}
		/**参数判断*/
		if ( (Teller_No == null) || 
			 (SSIC_IP  == null) || 
			 (Site_IP == null) || 
			 (Site_No  == null) || 
			 (Key_Path  == null) || 
			 (Key_Priv == null) || 
			 (Priv_FirstLine == null) || 
			 (Teller_No.length() == 0) ||
			 (SSIC_IP.length() == 0) || 
			 (Site_IP.length() == 0) || 			 
			 (Site_No.length() == 0) ||
			 (Key_Path.length() == 0) ||
			 (Key_Priv.length() == 0) || 
			 (Priv_FirstLine.length() < 20) )
		{
			showErrorInfo(request,response,"请完整输入排错需要的信息，点击返回重新输入！");
			return;
		}
		/**私钥文件检测*/
		String Site_KeyFile = Key_Path+System.getProperty("file.separator")+Site_No+".pri";
		FileInputStream KeyFileStream = new FileInputStream(Site_KeyFile);
		// Only the first 20 bytes are read, with one read call that may return fewer, or -1 for an
		// empty file; KeyRead records that count for the test below.
		byte[] arrayBuffer=new byte[20];
		String OfflineKey="";
		int KeyRead=0;						
		KeyRead=KeyFileStream.read(arrayBuffer);
		// The whole 20-byte buffer is decoded with the platform default charset, so any unread
		// tail stays as zero bytes in the string.
		OfflineKey=new String(arrayBuffer);
		KeyFileStream.close();
		// Both sides are cut to 20 characters, so only the first 20 characters of the typed line
		// have to match the file; anything typed after them is ignored.
		Priv_FirstLine=Priv_FirstLine.substring(0,20);
		OfflineKey=OfflineKey.substring(0,20);		
		// A short read fails even when the decoded prefix matches, because KeyRead is checked
		// first.
		if ( (KeyRead != 20) || (! Priv_FirstLine.equals(OfflineKey) ) )
		{
			showErrorInfo(request,response,"输入的专业系统私钥信息与服务器端保存的专业系统私钥信息不符，请点击返回重新输入！");
			return;
		}				
		/**参数保存，以便回调时用*/
		HttpSession session = request.getSession();
		if ( session != null )
		{
		   session.setAttribute("Site_No",Site_No);
		   session.setAttribute("Site_Name",Site_Name);
		   session.setAttribute("Key_Path",Key_Path);
		   // The key password is kept so that doInfoDifference can initialise the site service
		   // again in a later request.
		   session.setAttribute("Key_Priv",Key_Priv);
		   session.setAttribute("Site_IP",Site_IP);
		   session.setAttribute("SSIC_IP",SSIC_IP);
		}
		
		/* 初始化站点Service对象*/
		SSICService SSIC_Service = new SSICService("SSIC");
		SSICService Site_Service = new SSICService(Site_No);	
		try
		{
			SSIC_Service.initialize(Key_Path);
			Site_Service.initialize(Key_Priv,Key_Path);
		}
		catch (Exception e)
		{
			// An initialisation failure is reported as plain GBK text with the exception string
			// instead of an HTML page.
			ServletOutputStream out = response.getOutputStream();
			out.write(("初始化站点对象失败!\r\n错误原因 :"+e.toString()).getBytes("GBK"));
			out.close();
			return;
		}
		PublicKey SSIC_PubKey = SSIC_Service.getPublicKey();		
		PrivateKey Site_PriKey = Site_Service.getPrivateKey();	
		// The validity value is passed to Credentials unchanged, as the string 60000.
		String validateTime = "60000";
		String websiteURL;
		if ( Site_Name.equals("1") )
		{
			websiteURL = "http://"+Site_IP+"/servlet/com.icbc.ssic.base.TS_Client?"+"Login_Mode=2";
		}
		else
		{
			websiteURL = "http://"+Site_IP+Site_Name+"/servlet/com.icbc.ssic.base.TS_Client?"+"Login_Mode=2";
		}
		// The callback is URL-encoded so that its ?, = and / characters stay inside the single
		// serviceURL value instead of splitting the outer query string. The one-argument encode
		// uses the platform default charset.
		String encodedURL = URLEncoder.encode(websiteURL);
		// The credential is built for the entered teller number and signed in generate with the
		// SSIC public key and this site's private key, so the initialisation above has to come
		// first.
		SSICUser user = new SSICUser(Teller_No);
		Credentials credentials = new Credentials(user, validateTime);
		try
		{
			credentials.generate(SSIC_PubKey, Site_PriKey);
		}
		catch (PKIException e)
		{
			// A PKIException from signing is reported as plain text, in the same way as the
			// initialisation error.
			ServletOutputStream out = response.getOutputStream();
			out.write(("生成签名失败!\r\n错误原因 :"+e.toString()).getBytes("GBK"));
			out.close();
			return;
		}
		/**将客户端密钥，专业系统编号，回调地址传回给客户端*/	
		StringBuffer ClientURL = new StringBuffer();		
		// The redirect query holds the credential's auth string, then SERVICENAME set to Site_No,
		// serviceURL set to the encoded callback, and TELLERNO set to the teller number.
		ClientURL.append("http://"+SSIC_IP+"/servlet/com.icbc.ssic.base.QueryTellerInfoUtf8?");
		ClientURL.append(credentials.getAuthStringURL());
		ClientURL.append("&SERVICENAME="+Site_No);
		ClientURL.append("&serviceURL="+encodedURL);
		ClientURL.append("&TELLERNO="+Teller_No);
		response.sendRedirect(ClientURL.toString());
		return;			
	}
	protected void doQueryResult(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Handles the Login_Mode=2 callback. SSIAuth, SSISign and retcode come from the request;
		// everything else comes from the session filled by doQueryTest.
		String SSIAuth = request.getParameter("SSIAuth");
		String SSISign = request.getParameter("SSISign");
		String retCode = request.getParameter("retcode");
		String Site_Name="";				
		String Key_Path="";
		String Key_Priv="";
		String Site_No="";
		String Site_IP="";
		String SSIC_IP="";
		String Site_Url="";
		String SSIC_Url="";
		// If doQueryTest has not run in this session, the attributes are absent and getAttribute
		// returns null, so Site_IP is null and the check below shows the retry page.
		HttpSession session = request.getSession();
		if ( session != null )
		{
		   Key_Path = (String) session.getAttribute("Key_Path");
		   Key_Priv = (String) session.getAttribute("Key_Priv");
		   Site_No  = (String) session.getAttribute("Site_No");
		   Site_IP  = (String) session.getAttribute("Site_IP");
		   Site_Name= (String) session.getAttribute("Site_Name");
		   SSIC_IP 	= (String) session.getAttribute("SSIC_IP");
		}		
		if ( (Site_IP == null) || (retCode == null) )
		{
			showErrorInfo(request,response,"请完整输入排错需要的信息，点击返回重新输入！");
			return;
		}
		String protocol = "";
		if ( Site_IP.indexOf("://") < 0 )
		{
			protocol = request.getProtocol();
			protocol = protocol.substring(0,4)+"://";
		}
		// The value 1 is the root-context sentinel stored by doQueryTest; any other Site_Name is
		// the context path and goes between the host and the servlet path.
		if ( Site_Name.equals("1") )
		{
		    Site_Url = protocol+Site_IP+"/servlet/com.icbc.ssic.base.TS_Client";
		}
		else
		{
		    Site_Url = protocol+Site_IP+Site_Name+"/servlet/com.icbc.ssic.base.TS_Client";		    		   
		}
		// protocol is cleared so that the SSIC address gets its own scheme check instead of
		// inheriting the site's.
		protocol = "";
		if ( SSIC_IP.indexOf("://") < 0 )
		{
			protocol = request.getProtocol();
			protocol = protocol.substring(0,4)+"://";
		}
		// Each form built below submits to TS_Server on the authentication host, not back to this
		// servlet.
		SSIC_Url = protocol + SSIC_IP + "/servlet/com.icbc.ssic.base.TS_Server";				
		StringBuffer buf = new StringBuffer();
		// A code other than 0 becomes the code plus a message. Codes 1 through 5 map to fixed
		// texts, with 3 and 5 sharing one, and any other code, for example 9, becomes 9 followed
		// by the unknown-error text. Only that last case takes text from the request unchanged, so
		// only it is escaped before it goes into the page.
		if ( ! retCode.equals("0") )
		{
			if ( retCode.equals("1") )
			{
				retCode = retCode+":统一认证服务器端验签失败！";
			}
			else if ( retCode.equals("2") )
			{
				retCode = retCode+":统一认证服务器端证书实例化失败！";
			}
			else if ( retCode.equals("3") )
			{
				retCode = retCode+":统一认证服务器端没有该客户信息！";
			}
			else if ( retCode.equals("4") )
			{
				retCode = retCode+":统一认证服务器端执行存储过程失败！";
			}
			else if ( retCode.equals("5") )
			{
				retCode = retCode+":统一认证服务器端没有该客户信息！";
			}						
			else
			{
				retCode = escapeHtml(retCode)+":未确定异常！";
			}
			// The failure page shows the decoded code and sends Login_Mode 0, Site_Url, Site_No
			// and an empty Site_Pivpwd as hidden fields in the form submitted to TS_Server.
			buf.append(makeJspHead("查询柜员信息失败！"));
			buf.append("<CENTER>");
			buf.append("<form name=\"CheckParamIn\" method=\"GET\" action=\""+escapeHtml(SSIC_Url)+"\" >");
			buf.append("  <TABLE border=\"0\" cellspacing=\"2\" cellpadding=\"0\" height=\"280\">");
			buf.append("    <TBODY>");
		    buf.append("    <tr>");
		    buf.append("    	<td width=\"120\" height=\"30\">&nbsp;</td>");
		    buf.append("    	<TD width=\"120\" height=\"30\">&nbsp;</TD>");
		    buf.append("    </tr>");
			buf.append("     <TR height=\"12\">");
			buf.append("      <TD align=\"right\" >统一认证返回的错误码为：</TD>");
			buf.append("      <TD align=\"left\" >");
			buf.append(retCode);
			buf.append("      </TD>");
			buf.append("    </TR>");
			buf.append("    <TR>");
			buf.append("	<TD>");
			buf.append("	<input type=\"hidden\"  name=\"Login_Mode\" value=\"0\">");		
			buf.append("	</TD>");
			buf.append("    </TR>");
			buf.append("    <TR>");
			buf.append("	<TD>");
			// Values placed in attributes are escaped, since a double quote in Site_Url or Site_No
			// would otherwise end the value attribute early.
			buf.append("	<input type=\"hidden\"  name=\"Site_Url\" value=\""+escapeHtml(Site_Url)+"\">");		
			buf.append("	<input type=\"hidden\"  name=\"Site_No\" value=\""+escapeHtml(Site_No)+"\">");				
			buf.append("	<input type=\"hidden\"  name=\"Site_Pivpwd\" value=\"\">");
			buf.append("	</TD>");
			buf.append("    </TR>");
			buf.append("   </TBODY>");
			buf.append("</TABLE>");	
			buf.append("</CENTER>");
			/*以下为按钮框*/
			buf.append("	<table width=\"550\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"46\">");
			buf.append("	  <tr>");
			buf.append("	    <TD WIDTH=\"250\"></TD>");
			buf.append("	    <td bgcolor=\"#000000\" valign=\"bottom\" height=\"46\">");
			buf.append("	      <table width=\"350\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" height=\"45\">");
			buf.append("	          <tr align=\"center\">");
			buf.append("			     <td height=\"45\" width=\"350\" align=\"right\"><input type=submit class=\"dbutton1\" value=\"&nbsp;获取其他信息&nbsp;\">");
			buf.append("				 </td>");
			buf.append("	          </tr>");
			buf.append("	      </table>");
			buf.append("	    </td>");
			buf.append("	  </tr>");
			buf.append("	</table>");
			buf.append("</form>");
			buf.append("</BODY>");
			ServletOutputStream out = response.getOutputStream();
			out.write(buf.toString().getBytes("GBK"));
			out.close();			
			return;
		}
		
		// Code 0 means the signature is checked. A new SSIC service built from the saved Key_Path
		// supplies the public key that isvalidateUtf8 tests the SSIAuth and SSISign pair against.
		try
		{			
			/* 初始化站点Service对象*/
			SSICService SSIC_Service = new SSICService("SSIC");
			SSIC_Service.initialize(Key_Path);
	        Credentials credentialObj = new Credentials(SSIAuth, SSISign);	
			if ( credentialObj.isvalidateUtf8(SSIC_Service.getPublicKey()))		
			{						                
	           // On a valid signature the user info is taken from the credential, and four of its
	           // fields are listed in the page.
	           SSICUserInfo userinfoObj = credentialObj.getSSICUserInfo();							
	           String Username = userinfoObj.getUsername();
	           String Name = userinfoObj.getName();
	           String Gender = userinfoObj.getGender();
	           String BirthDay = userinfoObj.getBirthday();
	           String EmpCardNO = userinfoObj.getEmpcardno();
	           String Department = userinfoObj.getDepartment();					  
			   buf.append(makeJspHead("查询柜员信息成功！"));
			   buf.append("<CENTER>");
			   buf.append("<form name=\"CheckParamIn\" method=\"GET\" action=\""+escapeHtml(SSIC_Url)+"\" >");
			   buf.append("  <TABLE border=\"0\" cellspacing=\"2\" cellpadding=\"0\" height=\"280\">");
			   buf.append("    <TBODY>");
			   buf.append("    <tr>");
			   buf.append("    	<td width=\"120\" height=\"30\">&nbsp;</td>");
			   buf.append("    	<TD width=\"120\" height=\"30\">&nbsp;</TD>");
			   buf.append("    </tr>");
			   buf.append("     <TR height=\"12\">");
			   buf.append("      <TD align=\"right\" >柜员号：</TD>");
			   buf.append("      <TD align=\"left\" >");
			   buf.append(Username);
			   buf.append("      </TD>");
			   buf.append("    </TR>");
			   buf.append("     <TR height=\"12\">");
			   buf.append("      <TD align=\"right\" >柜员姓名：</TD>");
			   buf.append("      <TD align=\"left\" >");
			   buf.append(Name);
			   buf.append("      </TD>");
			   buf.append("    </TR>");
			   buf.append("   	<TR height=\"12\">");
			   buf.append("      <TD align=\"right\" >授权柜员号：</TD>");
			   buf.append("      <TD align=\"left\" >");
			   buf.append(Gender);
			   buf.append("      </TD>");
			   buf.append("    </TR>");
			   buf.append("   	");
			   buf.append("   	<TR height=\"12\">");
			   buf.append("      <TD align=\"right\" >柜员出生日期：</TD>");
			   buf.append("      <TD align=\"left\" >");
			   buf.append(BirthDay);
			   buf.append("      </TD>");
			   buf.append("    </TR>");
			   buf.append("    <TR>");
			   buf.append("	<TD>");
			   buf.append("	<input type=\"hidden\"  name=\"Login_Mode\" value=\"0\">");		
			   buf.append("	</TD>");
			   buf.append("    </TR>");
			   buf.append("    <TR>");
			   buf.append("	<TD>");
			   buf.append("	<input type=\"hidden\"  name=\"Site_Url\" value=\""+escapeHtml(Site_Url)+"\">");		
			   buf.append("	<input type=\"hidden\"  name=\"Site_No\" value=\""+escapeHtml(Site_No)+"\">");				
			   buf.append("	<input type=\"hidden\"  name=\"Site_Pivpwd\" value=\"\">");
			   buf.append("	</TD>");
			   buf.append("    </TR>");
			   buf.append("   </TBODY>");
			   buf.append("</TABLE>");			
			   buf.append("</CENTER>");			  
			   /*以下为按钮框*/
			   buf.append("	<table width=\"550\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"46\">");
			   buf.append("	  <tr>");
			   buf.append("	    <TD WIDTH=\"250\"></TD>");
			   buf.append("	    <td bgcolor=\"#000000\" valign=\"bottom\" height=\"46\">");
			   buf.append("	      <table width=\"350\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" height=\"45\">");
			   buf.append("	          <tr align=\"center\">");
			   buf.append("			     <td height=\"45\" width=\"350\" align=\"right\"><input type=submit class=\"dbutton1\" value=\"&nbsp;获取其他信息&nbsp;\">");
			   buf.append("				 </td>");
			   buf.append("	          </tr>");
			   buf.append("	      </table>");
			   buf.append("	    </td>");
			   buf.append("	  </tr>");
			   buf.append("	</table>");
			   buf.append("</form>");
			   buf.append("</BODY>");
			   ServletOutputStream out = response.getOutputStream();
			   out.write(buf.toString().getBytes("GBK"));
			   out.close();			
			   return;					
			}
			else
			{
			  // When the signature does not check out, the page names a mismatch between the
			  // authentication public key stored on this site and the server's key as the likely
			  // cause.
			  buf.append("<%@ page contentType=\"text/html; charset=GBK\" %>");
			  buf.append(makeJspHead("专业系统端执行cred.isvalidate验证签名失败！"));
			  buf.append("<CENTER>");
			  buf.append("<form name=\"CheckParamIn\" method=\"GET\" action=\""+escapeHtml(SSIC_Url)+"\" >");
			  buf.append("  <TABLE border=\"0\" cellspacing=\"2\" cellpadding=\"0\" height=\"280\">");
			  buf.append("    <TBODY>");
			  buf.append("    <tr>");
			  buf.append("    	<td width=\"120\" height=\"30\">&nbsp;</td>");
			  buf.append("    	<TD width=\"120\" height=\"30\">&nbsp;</TD>");
			  buf.append("    </tr>");
			  buf.append("     <TR height=\"12\">");
			  buf.append("      <TD align=\"right\" >失败原因可能为：</TD>");
			  buf.append("      <TD align=\"left\" >");
			  buf.append("专业系统端存储的统一认证公钥与统一认证服务器端公钥不同。");	
			  buf.append("      </TD>");	
			  buf.append("    </TR>");
			  buf.append("    <TR>");
			  buf.append("	<TD>");
			  buf.append("	<input type=\"hidden\"  name=\"Login_Mode\" value=\"0\">");		
			  buf.append("	</TD>");
			  buf.append("    </TR>");
			  buf.append("    <TR>");
			  buf.append("	<TD>");
			  buf.append("	<input type=\"hidden\"  name=\"Site_Url\" value=\""+escapeHtml(Site_Url)+"\">");		
			  buf.append("	<input type=\"hidden\"  name=\"Site_No\" value=\""+escapeHtml(Site_No)+"\">");				
			  buf.append("	<input type=\"hidden\"  name=\"Site_Pivpwd\" value=\"\">");
			  buf.append("	</TD>");
			  buf.append("    </TR>");
			  buf.append("   </TBODY>");
			  buf.append("</TABLE>");			
			  buf.append("</CENTER>");			  
			  /*以下为按钮框*/
			  buf.append("	<table width=\"550\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"46\">");
			  buf.append("	  <tr>");
			  buf.append("	    <TD WIDTH=\"250\"></TD>");
			  buf.append("	    <td bgcolor=\"#000000\" valign=\"bottom\" height=\"46\">");
			  buf.append("	      <table width=\"350\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" height=\"45\">");
			  buf.append("	          <tr align=\"center\">");
			  buf.append("			     <td height=\"45\" width=\"350\" align=\"right\"><input type=submit class=\"dbutton1\" value=\"&nbsp;获取其他信息&nbsp;\">");
			  buf.append("				 </td>");
			  buf.append("	          </tr>");
			  buf.append("	      </table>");
			  buf.append("	    </td>");
			  buf.append("	  </tr>");
			  buf.append("	</table>");
			  buf.append("</form>");
			  buf.append("</BODY>");
			  ServletOutputStream out = response.getOutputStream();
			  out.write(buf.toString().getBytes("GBK"));
			  out.close();			
			  return;
			}
		}
		catch (Exception e)
		{
			// Any exception from initialising or checking is written as plain text that names SSIC
			// as the expected service name and repeats the Key_Path taken from the session.
			ServletOutputStream out = response.getOutputStream();
			out.write(("专业系统端初始化统一认证对象出现异常！\r\n错误原因 :"+e.toString()+"请检查专业系统端同一认证标识是否为:SSIC,及密钥保存路径是否为："+Key_Path).getBytes("GBK"));
			out.close();
			return;			
		}
	}	
	/**该方法用来对统一认证排错的相关信息进行分析*/
	protected void doInfoDifference(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Handles Login_Mode=3. It reads the remote time and public-key text from the request,
		// initialises both local key sets again from the session values and lays out a three-row
		// comparison table next to this server's own time.
		String CurrentDate="";
		long d = new Date().getTime();
		// The current time goes through a Calendar from the default date format and
		// Date.toLocaleString, so the text follows this server's default locale and time zone.
		Calendar cal = DateFormat.getDateInstance().getCalendar();
		cal.setTimeInMillis(d);
		CurrentDate = cal.getTime().toLocaleString();
		String SSIC_Time = request.getParameter("SSIC_Time");
		String SSIC_Pub  = request.getParameter("SSIC_Pub");
		// The private-key row shows this fixed notice in both columns, so no private key text is
		// sent to the page.
		String SSIC_Pri  = "安全性原因，暂不支持获取该私钥";
		String Site_Pub  = request.getParameter("Site_Pub");
		
		/**读取回调时保存的参数*/
		String Site_No = "";
		String Site_Name = "";
		String Key_Path = "";
		String Key_Priv = "";
		
		// These attributes come from doQueryTest; Site_Name is not needed here because no URL is
		// built.
		HttpSession session = request.getSession();
		if ( session != null )
		{
		   Site_No = (String) session.getAttribute("Site_No");
		   Key_Path= (String) session.getAttribute("Key_Path");
		   Key_Priv = (String) session.getAttribute("Key_Priv");
		}
		else
		{
			Site_No="";
			Key_Path="";
			Key_Priv="";
		}
		
		/* 初始化站点Service对象*/
		SSICService SSIC_Service = new SSICService("SSIC");
		SSICService Site_Service = new SSICService(Site_No);	
		try
		{
			SSIC_Service.initialize(Key_Path);
			Site_Service.initialize(Key_Priv,Key_Path);
		}
		catch (Exception e)
		{
			ServletOutputStream out = response.getOutputStream();
			out.write(("初始化站点对象失败!\r\n错误原因 :"+e.toString()).getBytes("GBK"));
			out.close();
			return;
		}
		
		/**开始获取专业系统信息*/
		PublicKey SSIC_PubKey = SSIC_Service.getPublicKey();		//统一认证公钥
		PublicKey Site_PubKey = Site_Service.getPublicKey();			//专业系统端公钥
		PrivateKey Site_PriKey = Site_Service.getPrivateKey();		//专业系统端私钥
		
		// The keys are compared by their toString text, so a submitted SSIC_Pub or Site_Pub
		// matches only when it is exactly the text this server produces for the same key.
		String SSIC_PubInfo = SSIC_PubKey.toString();
		String Site_PubInfo = Site_PubKey.toString();
		String Site_PriInfo = Site_PriKey.toString();		
		
		StringBuffer buf = new StringBuffer();
		buf.append(makeJspHead("获取系统其他信息成功！"));
		buf.append("<center>");
		buf.append("  <TABLE border=1 cellspacing=1   cellpadding=0>");
		buf.append("    <TBODY>");
		buf.append("     <TR>");
		buf.append("      <TD  width=\"10%\"  align=\"left\" >系统信息分类</TD>");
		buf.append("      <TD  width=\"43%\"  align=\"left\"  style=\"word-break:break-all\"  >");
		buf.append("统一认证服务器端");
		buf.append("      </TD>");
		buf.append("      <TD  width=\"43%\" align=\"left\"  style=\"word-break:break-all\" >");
		buf.append("专业系统服务器端");
		buf.append("      </TD>");
		buf.append("    </TR>");	
		buf.append("     <TR >");
		buf.append("      <TD width=\"10%\"  align=\"left\" >系统当前时间：</TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\"  style=\"word-break:break-all\" >");
		// SSIC_Time, SSIC_Pub and Site_Pub come from the request and are escaped; the local time
		// and key strings are produced here and appended as they are.
		buf.append(escapeHtml(SSIC_Time));
		buf.append("      </TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\"  style=\"word-break:break-all\" >");
		buf.append(CurrentDate);
		buf.append("      </TD>");
		buf.append("    </TR>");

		String sameInfo = "\r\n信息内容一致";
		String differentInfo = "\r\n信息内容不一致";
		String compareResult= " ";
		
		// A missing SSIC_Pub parameter is null, and equals(null) is false, so it shows as
		// different instead of throwing.
		if ( SSIC_PubInfo.equals(SSIC_Pub) )
		{
			compareResult=sameInfo;
		}
		else
		{
			compareResult=differentInfo;
		}
		buf.append("   	<TR >");
		buf.append("      <TD width=\"10%\"  align=\"left\" >统一认证公钥："+ compareResult +"</TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\"  style=\"word-break:break-all\" >");
		buf.append(escapeHtml(SSIC_Pub));
		buf.append("      </TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\"  style=\"word-break:break-all\" >");
		buf.append(SSIC_PubInfo);
		buf.append("      </TD>");
		buf.append("    </TR>");	
		buf.append("   	");
		// Site_Pub follows the same rule: a missing value counts as different.
		if ( Site_PubInfo.equals(Site_Pub) )
		{
			compareResult=sameInfo;
		}
		else
		{
			compareResult=differentInfo;
		}	
		buf.append("   	<TR >");
		buf.append("      <TD width=\"10%\"  align=\"left\" >专业系统公钥："+ compareResult +"</TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\" style=\"word-break:break-all\" >");
		buf.append(escapeHtml(Site_Pub));
		buf.append("      </TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\"  style=\"word-break:break-all\" >");
		buf.append(Site_PubInfo);
		buf.append("      </TD>");
		buf.append("    </TR>");	
		if ( SSIC_Pri.equals(Site_PriInfo) )
		{
			compareResult=sameInfo;
		}
		else
		{
			compareResult=differentInfo;
		}
		buf.append("   	<TR >");
		buf.append("      <TD width=\"10%\"  align=\"left\" >专业系统私钥：</TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\"  style=\"word-break:break-all\" >");
		buf.append(SSIC_Pri);
		buf.append("      </TD>");
		buf.append("      <TD width=\"43%\"  align=\"left\"  style=\"word-break:break-all\" >");
		buf.append(SSIC_Pri);
		buf.append("      </TD>");
		buf.append("    </TR>");	
		buf.append("</TABLE>");
		buf.append("</center>");	
		buf.append("</BODY>");
		buf.append("</html>");
		ServletOutputStream out = response.getOutputStream();
		out.write(buf.toString().getBytes("GBK"));
		out.close();			
		return;
	}
	/**
	 * Strings no longer than eachLineChars come back unchanged; for example, a 6-character string
	 * with eachLineChars 10 is returned as it is. Longer strings are scanned in sourceStr2, a copy
	 * with one extra newline at the end, for newline positions beyond eachLineChars.
	 */
	private String insertEnter(String sourceStr, int eachLineChars)
	{
		String toReturn = "";
		String forTempUse = "";
		int Index = sourceStr.indexOf("\n");
		int srcLen =sourceStr.length();
		
		if (srcLen <= eachLineChars)
		{
			toReturn = sourceStr;
			return toReturn;
		}
		String sourceStr2 = sourceStr + "\n";
		// lineIndex stays 0 throughout, so every boundary eachLineChars * (lineIndex + 1) equals
		// eachLineChars.
		int lineIndex = 0;
		int searchFrom = 0;
		while ( (Index < eachLineChars * (lineIndex + 1)) 
			 && (searchFrom < srcLen) 
			 && (Index > 0) )
		{
			searchFrom = Index + eachLineChars;
			Index = sourceStr2.indexOf("\n", searchFrom);
		}

		while ( Index > eachLineChars * (lineIndex + 1) && Index > 0 )
		{
			forTempUse = forTempUse + sourceStr2.substring(0, eachLineChars * (lineIndex + 1));
			forTempUse = forTempUse + "\n";
			forTempUse = forTempUse + sourceStr2.substring(eachLineChars * (lineIndex + 1));
			Index = sourceStr2.indexOf("\n", eachLineChars * (lineIndex + 1) + 1);
			while ( (Index < eachLineChars * (lineIndex + 1)) 
				   && (searchFrom < srcLen) 
				   && (Index > 0) )
			{
				searchFrom = Index + eachLineChars;
				Index = sourceStr2.indexOf("\n", searchFrom);
			}
		}
		return forTempUse;
   }

	/**对回显到页面中的文本进行HTML转义*/
	private static String escapeHtml(String p_Text)
	{
		// Replaces the five characters that matter in element text and quoted attributes with
		// entities, so a<b becomes a&lt;b and a double quote becomes &quot;, while all other
		// characters pass through. A null input returns null, which StringBuffer.append then
		// writes as the text null.
		if ( p_Text == null )
		{
			return p_Text;
		}
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < p_Text.length(); i++ )
		{
			char c = p_Text.charAt(i);
			if ( c == '<' ) buf.append("&lt;");
			else if ( c == '>' ) buf.append("&gt;");
			else if ( c == '&' ) buf.append("&amp;");
			else if ( c == '"' ) buf.append("&quot;");
			else if ( c == '\'' ) buf.append("&#39;");
			else buf.append(c);
		}
		return buf.toString();
	}
   
   /**该方法能根据传递的错误信息弹出返回页面*/
	protected void showErrorInfo(HttpServletRequest request, HttpServletResponse response,String p_ErrorInfo) throws ServletException, IOException
	{
		/**参数获取部分*/
	   String Site_IP=request.getParameter("Site_IP");
	   // Shows p_ErrorInfo on a page whose button submits Login_Mode 0 back to this servlet, so
	   // pressing return restarts at the password page. The return link is built from the current
	   // request, not the session, and the context path again maps to 1 for a root deployment.
	   String Site_Name=request.getContextPath();
	   if ( Site_Name == null )
	   {
		   Site_Name="1";
	   }
	   else if ( Site_Name.equals("") )
	   {
		   Site_Name="1";
	   }
	   // When the request carries no Site_IP, the server name and port are used instead; for
	   // example, localhost and 8080 give localhost:8080.
	   if ( (Site_IP == null) || (Site_IP.length() == 0) )
	   {
		   Site_IP = request.getServerName()+":"+request.getServerPort();
	   }
	   /**URL格式调整部分*/
		String protocol="";
		if ( Site_IP.indexOf("://") < 0 )
		{
			protocol = request.getProtocol();
			protocol = protocol.substring(0,4)+"://";
		}
		String Site_Url;
		if ( Site_Name.equals("1") )
		{
		    Site_Url = protocol+Site_IP+"/servlet/com.icbc.ssic.base.TS_Client";
		}
		else
		{
		    Site_Url = protocol+Site_IP+Site_Name+"/servlet/com.icbc.ssic.base.TS_Client";		    		   
		}				
		StringBuffer buf = new StringBuffer();
		buf.append(makeJspHead("执行操作失败！"));
		buf.append("<CENTER>");
		buf.append("<form name=\"CheckParamIn\" method=\"GET\" action=\""+escapeHtml(Site_Url)+"\" >");
		buf.append("  <TABLE border=\"0\" cellspacing=\"2\" cellpadding=\"0\" height=\"280\">");
		buf.append("    <TBODY>");
	    buf.append("    <tr>");
	    buf.append("    	<td width=\"120\" height=\"30\">&nbsp;</td>");
	    buf.append("    	<TD width=\"120\" height=\"30\">&nbsp;</TD>");
	    buf.append("    </tr>");
		buf.append("     <TR height=\"12\">");
		buf.append("      <TD align=\"right\" >错误信息：</TD>");
		buf.append("      <TD align=\"left\" >");
		// The message is inserted without escaping; every caller in this class passes a fixed
		// literal.
		buf.append(p_ErrorInfo);
		buf.append("      </TD>");
		buf.append("    </TR>");
		buf.append("    <TR>");
		buf.append("	<TD>");
		buf.append("	<input type=\"hidden\"  name=\"Login_Mode\" value=\"0\">");		
		buf.append("	</TD>");
		buf.append("    </TR>");
		buf.append("   </TBODY>");
		buf.append("</TABLE>");	
		buf.append("</CENTER>");
		/*以下为按钮框*/
		buf.append("	<table width=\"550\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" height=\"46\">");
		buf.append("	  <tr>");
		buf.append("	    <TD WIDTH=\"250\"></TD>");
		buf.append("	    <td bgcolor=\"#000000\" valign=\"bottom\" height=\"46\">");
		buf.append("	      <table width=\"350\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#FFFFFF\" height=\"45\">");
		buf.append("	          <tr align=\"center\">");
		buf.append("			     <td height=\"45\" width=\"350\" align=\"right\"><input type=submit class=\"dbutton1\" value=\"&nbsp;返  回&nbsp;\">");
		buf.append("				 </td>");
		buf.append("	          </tr>");
		buf.append("	      </table>");
		buf.append("	    </td>");
		buf.append("	  </tr>");
		buf.append("	</table>");
		buf.append("</form>");
		buf.append("</BODY>");
		ServletOutputStream out = response.getOutputStream();
		out.write(buf.toString().getBytes("GBK"));
		out.close();			
		return;	   
	}
}
