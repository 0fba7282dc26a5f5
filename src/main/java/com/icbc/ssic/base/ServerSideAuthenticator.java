/*
 * Guards a web application's requests through an external SSI sign-on server. A caller configures
 * an instance through the setters (keys, server name, service name and URL, operation, language,
 * teller number), then calls execute with the request, the response and the SSI auth and signature
 * strings. execute picks sign-in or sign-out from the operation. Sign-in verifies the credentials
 * with the SSI public key and this server's private key and exposes them as a request attribute.
 * If verification fails, it either redirects to the SSI server when no auth string was given or
 * forwards to an error page. Sign-out always redirects to the SSI server. execute stores the auth
 * strings in fields that signIn then reads, so overlapping calls on one shared instance would
 * share that state.
 */
package com.icbc.ssic.base;

import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServerSideAuthenticator
{
    private String operation = ""; // Operation Constant
    /**
     * Sent as OPMode on every redirect; execute resets it to "0" on each call.
     */
    private String operationMode = "0";
    private String protocol = "http"; // Protocol constant
    private String serverURL = "/servlet/com.icbc.ssic.base.Uniformlogon"; // Requested
                                                                           // Server
                                                                           // Address
    private String serverName = null; // SSI Server Address
    private String serviceName = "";
    private String version = "1.0"; // Version Number of Service
    private String style = "0";

    private PrivateKey privateKey; // Private Key of the authorized_server
    private HttpServletRequest request = null;
    private HttpServletResponse response;

    private String ssiAuth = null;
    private PublicKey SSIPublicKey; // public Key of SSI
    private String ssiSign = null;

    private String serviceURL = ""; // Servlet URL of the requesting web site
    private String signInErrorPageName = "/uniform_attestation/logonerror.jsp"; // Error
                                                                                // page
                                                                                // if
                                                                                // SSI
                                                                                // ID
                                                                                // attestation
                                                                                // fails
    private String strtellerno;
    private String language = "";

    private String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    private String getTellerNo()
    {
        return strtellerno;
    }

    public void setTellerNo(String strtellerno)
    {
        this.strtellerno = strtellerno;
    }

    private String getServiceName()
    {
        return serviceName;
    }

    private String getServerName()
    {
        return serverName;
    }

    private String getErrorPageName()
    {
        return signInErrorPageName;
    }

    public void setErrorPageName(String errorPageName)
    {
        // A null argument is ignored, so the current page is kept, which defaults to the logon
        // error JSP.
        if (errorPageName != null)
        {
            this.signInErrorPageName = errorPageName;
        }
    }

    private String getVersion()
    {
        return version;
    }

    private String getOperation()
    {
        return operation;
    }

    private String getProtocol()
    {
        return protocol;
    }

    private String getServiceURL()
    {
        return serviceURL;
    }

    private PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    private PublicKey getSSIPublicKey()
    {
        return SSIPublicKey;
    }

    public void setPrivateKey(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }

    public void setSSIPublicKey(PublicKey sSIPublicKey)
    {
        this.SSIPublicKey = sSIPublicKey;
    }

    public void setServiceName(String strServiceName)
    {
        serviceName = strServiceName;
    }

    public void setStyle(String strStyle)
    {
        style = strStyle;
    }

    public void setServerName(String strServerName)
    {
        serverName = strServerName;
    }

    public void setVersion(String strVersion)
    {
        version = strVersion;
    }

    public void setOperation(String strOperation)
    {
        operation = strOperation;
    }

    public void setProtocol(String strProtocol)
    {
        protocol = strProtocol;
    }

    public void setServiceURL(String strServiceURL)
    {
        // Encoded once here with the single-argument URLEncoder form, so the SERVICEURL query
        // value is already escaped when concatenated; all other query values are inserted as
        // given.
        serviceURL = URLEncoder.encode(strServiceURL);
    }

    /**
     * Execute Authentication
     * 
     * @param request
     * @param response
     * @return Is the current ID authenticated
     */
    public boolean execute(HttpServletRequest request,
            HttpServletResponse response, String SSIAuth, String SSISign)
    {
        // The mode is reset per call; the auth and signature strings are kept in fields for signIn
        // to read.
        this.operationMode = "0";
        this.ssiAuth = SSIAuth;
        this.ssiSign = SSISign;
        boolean isOK = false;

        // Dispatches on the configured operation: signOut and signOutSSI share one path, and any
        // other value, including the default empty string, is treated as a plain sign-in.
        if (operation.equals("signIn"))
        {
            isOK = this.signIn(request, response, false);
        }
        else if (operation.equals("signInForce"))
        {
            isOK = this.signIn(request, response, true);
        }
        else if (operation.equals("signOut"))
        {
            isOK = this.signOut(request, response);
        }
        else if (operation.equals("signOutSSI"))
        {
            isOK = this.signOut(request, response);
        }
        else
        {
            isOK = this.signIn(request, response, false);
        }
        return isOK;
    }

    private boolean signIn(HttpServletRequest request,
            HttpServletResponse response, boolean forceToLogon)
    {
        Credentials credentials = null;
        try
        {
            // On success the verified credentials are stored in the request under ssiCredentials
            // for later handlers, and true lets the caller continue.
            credentials = new Credentials(this.ssiAuth, this.ssiSign);
            // 1. credentials are valid
            if (credentials.isvalidate(this.getSSIPublicKey(), this.getPrivateKey()) == true)
            {

                request.setAttribute("ssiCredentials", credentials);
                return true;
            }
        }
        catch (Throwable t)
        {
            // Any failure while building or checking the credentials is only logged, and handling
            // falls through to the redirect or error-page branch below.
            System.out
                    .println("->ServerSideAuthenticator:signIn(request,response,force)-->ssiAuth不为空，验证签名异常，异常信息为: "
                            + t.getMessage());
        }
        // 2.1 is first time SignIn
        if (this.ssiAuth == null)
        {
            try
            {
                String gotoURL;

                // For example, with service name A, operation signIn, language en and the default
                // version and style, the query is ?SERVICENAME=A&SERVICEURL=<encoded
                // URL>&VERSION=1.0&OP=signIn&OPMode=0&STYLE=0&lang=en.
                gotoURL = "?SERVICENAME=" + this.serviceName + "&SERVICEURL="
                        + this.serviceURL + "&VERSION=" + this.version + "&OP="
                        + this.operation + "&OPMode=" + this.operationMode
                        + "&STYLE=" + this.style + "&lang=" + this.getLanguage();

                response.sendRedirect(this.getProtocol() + "://"
                        + this.getServerName() + this.serverURL + gotoURL);
                System.out.println("->ServerSideAuthenticator:signIn(request,response,force)-->初次登陆，签名信息ssiAuth为空，重定向到统一认证服务器地址进行登陆！");
            }
            catch (Exception e)
            {
                System.out.println("->ServerSideAuthenticator:signIn(request,response,force)-->重定向到统一认证服务器地址异常，异常信息为："
                        + e.toString());
            }
            // false tells the caller that the response has been redirected and the request should
            // not be processed further.
            return false;

        }
        else
        {
            // 2.2 signature verification failed, forward to the error page
            try
            {
                // An auth string was supplied but did not verify, so it is passed to the error
                // page as the SSIAuth attribute before forwarding.
                request.setAttribute("SSIAuth", credentials.getSSIAuth());
                request.getRequestDispatcher(this.getErrorPageName()).forward(
                        request, response);
                System.out.println("->ServerSideAuthenticator:signIn(request,response,force)-->ssiAuth不为空，验证签名失败！");
            }
            catch (Exception e)
            {
                System.out.println("->ServerSideAuthenticator:signIn(request,response,force)-->重定向出错页面异常，异常信息为："
                        + e.toString());
            }
            return false;
        }
    }

    private boolean signOut(HttpServletRequest request,
            HttpServletResponse response)
    {
        try
        {
            String gotoURL;
            // Builds the same query as sign-in, plus tellerno, which is concatenated whether or
            // not setTellerNo was called.
            gotoURL = "?SERVICENAME=" + this.serviceName + "&SERVICEURL="
                    + this.serviceURL + "&VERSION=" + this.version + "&OP="
                    + this.operation + "&OPMode=" + this.operationMode + "&STYLE="
                    + this.style + "&tellerno=" + this.strtellerno + "&lang="
                    + this.getLanguage();
            response.sendRedirect(this.getProtocol() + "://" + this.getServerName()
                    + this.serverURL + gotoURL);

        }
        catch (Exception e)
        {
            System.out
                    .println("->ServerSideAuthenticator:signOut(request,response)-->退出系统异常，异常信息为： "
                            + e.getMessage());
        }
        // Sign-out never authenticates the request, so the result is false whether or not the
        // redirect succeeded.
        return false;
    }

}
