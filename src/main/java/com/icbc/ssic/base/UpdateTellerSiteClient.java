/*
 * Sends a signed authorization-update request for a teller at a site to an HTTP endpoint and turns
 * the reply into an integer status. Callers either set the teller, site, URL, mode, timeout and
 * key pair through the setters and then call the no-argument excuteAccredit, or pass all of them
 * to the seven-argument overload, which stores them in the same fields first. Both paths call
 * generateSign, which leaves the auth string in a shared field. They then append it, with the site
 * number and mode, as query parameters, read the first chunk of the reply and take its eighth
 * character as the status code.
 */
package com.icbc.ssic.base;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.PublicKey;

public class UpdateTellerSiteClient
{
  private String strTellerNo;

  private String strSiteNo;

  private String strSSICUrl;

  /**
   * Filled by generateSign and appended verbatim to the query string, so it holds nothing useful
   * until generateSign has run.
   */
  private String strAuthString;

  private String ssiAuth;

  private String ssiSign;

  private String strOpMode;

  /**
   * Used as both the connect and the read timeout in milliseconds; 0 means wait without limit, and
   * a negative value makes the connection setter throw inside the try, which ends as 10.
   */
  private int nTimeOut;

  private PublicKey ssicPubKey;

  private PrivateKey sitePriKey;

  public void setTellerNo(String inStr)
  {
    this.strTellerNo = inStr;
  }

  public void setSiteNo(String inStr) {
    this.strSiteNo = inStr;
  }

  public void setSSICUrl(String inStr) {
    this.strSSICUrl = inStr;
  }

  public void setTimeOut(int inNum) {
    this.nTimeOut = inNum;
  }

  public void setOpMode(String inStr) {
    this.strOpMode = inStr;
  }

  public void setKey(PublicKey pubKey, PrivateKey priKey) {
    this.ssicPubKey = pubKey;
    this.sitePriKey = priKey;
  }

  /**
   * Returns false without building anything when either key is missing. On PKIException it still
   * copies whatever auth string the credentials hold, but returns false so callers stop with 8.
   */
  private boolean generateSign()
  {
    if ((this.ssicPubKey == null) || (this.sitePriKey == null))
    {
      return false;
    }

    boolean rValue = true;

    SSICUser user = new SSICUser(this.strTellerNo);
    Credentials credentials = new Credentials(user, "30000");
    try
    {
      credentials.generate(this.ssicPubKey, this.sitePriKey);
    }
    catch (PKIException ex) {
      System.out.println("->UpdateTellerSiteClient:generateSign()-->\u4ea7\u751f\u6570\u5b57\u7b7e\u540d\u5f02\u5e38,\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a" + ex.getMessage());
      ex.printStackTrace();
      rValue = false;
    }

    this.strAuthString = credentials.getAuthStringURL();
    return rValue;
  }

  /**
   * Requires the teller, site, URL, mode, timeout and keys to be set first; a null URL throws from
   * indexOf before the try and escapes the method. Returns 8 when signing fails, 9 when the stream
   * ends before any byte, 10 on any exception, otherwise the reply's digit.
   */
  public int excuteAccredit()
  {
    InputStream in = null;
    int rValue = 0;
    String tempStr = "";

    if (!generateSign())
    {
      System.out.println("->UpdateTellerSiteClient:excuteAccredit()-->\u751f\u6210\u7b7e\u540d\u5931\u8d25,\u8fd4\u56de\u503c\u4e3a8");
      return 8;
    }

    String authURL = "";
    if (this.strSSICUrl.indexOf("?") != -1)
    {
      authURL = this.strSSICUrl + "&siteno=" + this.strSiteNo + "&opmode=" + this.strOpMode + "&" + this.strAuthString;
    }
    else
    {
      authURL = this.strSSICUrl + "?siteno=" + this.strSiteNo + "&opmode=" + this.strOpMode + "&" + this.strAuthString;
    }
    try
    {
      URL url = new URL(authURL);

      URLConnection connection = url.openConnection();
      connection.setConnectTimeout(this.nTimeOut);
      connection.setReadTimeout(this.nTimeOut);
      in = connection.getInputStream();
      byte[] b = new byte[4096];
      // Only this single read is used, so at most the first 4096 bytes of whatever has arrived are
      // inspected.
      int i = in.read(b);

      if (i >= 0)
      {
        // the reply starts with "result=N", N being the status code
        tempStr = new String(b, 0, i);
        tempStr = tempStr.trim();
        // A trimmed reply shorter than eight characters throws here and ends as 10; for "result=3
        // ok" this leaves "result=3" and the code "3".
        tempStr = tempStr.substring(0, 8);
        String code = tempStr.substring(7, 8);

        if (tempStr.equalsIgnoreCase("result=0"))
        {
          rValue = 0;
        }
        else
        {
          // An eighth character that isn't a digit makes parseInt throw, which also ends as 10.
          rValue = Integer.parseInt(code);
        }
      }
      else
      {
        System.out.println("->UpdateTellerSiteClient:excuteAccredit()-->\u7edf\u4e00\u8ba4\u8bc1\u670d\u52a1\u8fd0\u884c\u51fa\u9519\uff0c\u8fd4\u56de\u5185\u5bb9\u65e0\u6548,\u8fd4\u56de\u503c\u4e3a9");
        rValue = 9;
      }

    }
    catch (Exception ex)
    {
      System.out.println("->UpdateTellerSiteClient:excuteAccredit()-->\u94fe\u63a5\u7edf\u4e00\u8ba4\u8bc1\u63a5\u53e3\u5f02\u5e38\u66f4\u65b0\u6388\u6743\u5931\u8d25,\u8fd4\u56de\u503c\u4e3a10\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a" + ex.toString());
      ex.printStackTrace();

      rValue = 10;
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception ex) {
        System.out.println("->UpdateTellerSiteClient:excuteAccredit()-->\u66f4\u65b0\u6388\u6743\u51fa\u73b0\u5f02\u5e38,\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a" + ex.getMessage());
        ex.printStackTrace();
      }
    }

    return rValue;
  }

  /**
   * Stores every argument through the setters, so the fields keep these values for later calls to
   * the no-argument form, then follows the same flow.
   */
  public int excuteAccredit(String inTellerNo, String inSSICUrl, String inSiteNo, String inOpMode, int inTimeOut, PublicKey inSSICPubKey, PrivateKey inSitePriKey)
  {
    setTellerNo(inTellerNo);
    setSSICUrl(inSSICUrl);
    setSiteNo(inSiteNo);
    setOpMode(inOpMode);
    setKey(inSSICPubKey, inSitePriKey);
    setTimeOut(inTimeOut);

    int rValue = 0;
    String tempStr = "";

    if (!generateSign()) {
      System.out.println("->UpdateTellerSiteClient:excuteAccredit(strTellerNo,strSSICUrl,strSiteNo,strOpMode,inTimeOut,ssicPubKey,sitePriKey)-->\u751f\u6210\u7b7e\u540d\u5931\u8d25,\u8fd4\u56de\u503c\u4e3a8");
      return 8;
    }

    String authURL = "";
    if (this.strSSICUrl.indexOf("?") != -1)
    {
      authURL = this.strSSICUrl + "&siteno=" + this.strSiteNo + "&opmode=" + this.strOpMode + "&" + this.strAuthString;
    }
    else
    {
      authURL = this.strSSICUrl + "?siteno=" + this.strSiteNo + "&opmode=" + this.strOpMode + "&" + this.strAuthString;
    }

    InputStream in = null;

    try
    {
      URL url = new URL(authURL);
      URLConnection connection = url.openConnection();
      connection.setConnectTimeout(this.nTimeOut);
      connection.setReadTimeout(this.nTimeOut);
      in = connection.getInputStream();
      byte[] b = new byte[4096];
      int i = in.read(b);
      if (i >= 0)
      {
        // the reply starts with "result=N", N being the status code
        tempStr = new String(b, 0, i);

        tempStr = tempStr.trim();
        tempStr = tempStr.substring(0, 8);
        // Only the eighth character is kept and compared, so the prefix text is never checked. The
        // result is the same digit the other form returns.
        tempStr = tempStr.substring(7, 8);

        if (tempStr.equals("0"))
        {
          rValue = 0;
        }
        else
        {
          rValue = Integer.parseInt(tempStr);
        }
      }
      else
      {
        rValue = 9;
        System.out.println("->UpdateTellerSiteClient:excuteAccredit(strTellerNo,strSSICUrl,strSiteNo,strOpMode,inTimeOut,ssicPubKey,sitePriKey)-->\u7edf\u4e00\u8ba4\u8bc1\u670d\u52a1\u8fd0\u884c\u51fa\u9519\uff0c\u8fd4\u56de\u5185\u5bb9\u65e0\u6548,\u8fd4\u56de\u503c\u4e3a9");
      }

    }
    catch (Exception ex)
    {
      System.out.println("->UpdateTellerSiteClient:excuteAccredit(strTellerNo,strSSICUrl,strSiteNo,strOpMode,inTimeOut,ssicPubKey,sitePriKey)-->\u94fe\u63a5\u7edf\u4e00\u8ba4\u8bc1\u63a5\u53e3\u5f02\u5e38\u66f4\u65b0\u6388\u6743\u5931\u8d25,\u8fd4\u56de\u503c\u4e3a10\uff0c\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a"
        + ex.getMessage());
      ex.printStackTrace();

      rValue = 10;
    }
    finally
    {
      try
      {
        in.close();

      }
      catch (Exception ex)
      {
        System.out.println("->UpdateTellerSiteClient:excuteAccredit(strTellerNo,strSSICUrl,strSiteNo,strOpMode,inTimeOut,ssicPubKey,sitePriKey)-->\u66f4\u65b0\u6388\u6743\u51fa\u73b0\u5f02\u5e38,\u5f02\u5e38\u4fe1\u606f\u4e3a\uff1a"
          + ex.getMessage());
        ex.printStackTrace();
      }

    }

    return rValue;
  }
}
