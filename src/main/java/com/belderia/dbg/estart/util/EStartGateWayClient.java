/*
 * Sends a service name, method name and payload to a remote gateway servlet by HTTP POST, and
 * returns the payload part of its XML reply. The constructor fixes and checks the host once. Each
 * callEStart call then builds a form-encoded body, opens a new connection, and reads the whole
 * reply. It either throws the gateway's failure reason as a RemoteException or cuts out the text
 * between the GatewayData tags. Progress messages go through println, which writes only while
 * debug is on.
 */
package com.belderia.dbg.estart.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

public class EStartGateWayClient {

    /**
     * The host is lowercased and kept with any port suffix for the URL; a null host throws
     * UnknownHostException before any lookup.
     */
    public EStartGateWayClient(String strHostName) throws UnknownHostException {
        if(strHostName != null){
            HostName = strHostName.toLowerCase();
        } else {
            throw new UnknownHostException("Invalid Host Name !");
        }

        // Strip any port suffix and make sure the host resolves
        String strHost = HostName;
        // Only the text after the last colon is dropped, so "gateway:8080" is looked up as
        // "gateway" while the URL keeps the port.
        if(strHost.lastIndexOf(":") != -1){
            strHost = strHost.substring(0, strHost.lastIndexOf(":"));
        }
        try {
            // The address itself is discarded; the lookup only makes an unresolvable host throw
            // UnknownHostException here.
            InetAddress.getByName(strHost).getHostAddress();
        } catch(UnknownHostException uhe) {
            throw uhe;
        }
    }

    public String callEStart(String strServiceName, String strMethodName, String strGatewayData) throws IllegalArgumentException, MalformedURLException, ProtocolException, IOException, RemoteException {
        URL Url = null;
        HttpURLConnection HttpUrlConn = null;
        OutputStream OutStream = null;
        PrintWriter PrtWriter = null;
        InputStreamReader InStreamReader = null;
        BufferedReader BufInputReader = null;
        StringBuffer SBuffRetInfo = new StringBuffer();
        StringBuffer SBuffReqInfo = new StringBuffer();
        String sStrHttpLoc = null;
        String GatewayXMLStart = "<GatewayData>";
        String GatewayXMLEnd = "</GatewayData>";

        println("Building Input XML....");
        // Only the three values are URL-encoded as UTF-8; the tags and the outputAsXML and
        // GATEWAY_XML keys go into the body as written, and a null value leaves its element empty.
        SBuffReqInfo.append("outputAsXML=Y&GATEWAY_XML=");
        SBuffReqInfo.append("<EStartGatewayXML>");
        SBuffReqInfo.append("<ServiceName>");
        if(strServiceName != null) {
            SBuffReqInfo.append(URLEncoder.encode(strServiceName, "UTF-8"));
        }
        SBuffReqInfo.append("</ServiceName>");
        SBuffReqInfo.append("<MethodName>");
        if(strMethodName != null) {
            SBuffReqInfo.append(URLEncoder.encode(strMethodName, "UTF-8"));
        }
        SBuffReqInfo.append("</MethodName>");
        SBuffReqInfo.append("<GatewayData>");
        if(strGatewayData != null){
            SBuffReqInfo.append(URLEncoder.encode(strGatewayData, "UTF-8"));
        }
        SBuffReqInfo.append("</GatewayData>");
        SBuffReqInfo.append("</EStartGatewayXML>");

        println("Constructing URL String....");
        sStrHttpLoc = "http://" + HostName + "/estart/servlet/gateway/EStartGateway";
        try {
            Url = new URL(sStrHttpLoc);
            
            println("Creating URL Connection....");
            HttpUrlConn = (HttpURLConnection)Url.openConnection();
            HttpUrlConn.setRequestMethod("POST");
            HttpUrlConn.setAllowUserInteraction(false);
            HttpUrlConn.setInstanceFollowRedirects(false);
            HttpUrlConn.setDoInput(true);
            HttpUrlConn.setDoOutput(true);
            HttpUrlConn.setUseCaches(false);
            HttpUrlConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            HttpUrlConn.setRequestProperty("Content-length", Integer.toString(SBuffReqInfo.length()));

            println("Posting Request to URL....");
            OutStream = HttpUrlConn.getOutputStream();
            PrtWriter = new PrintWriter(OutStream);
            PrtWriter.println(SBuffReqInfo);
            PrtWriter.flush();
            PrtWriter.close();

            println("Checking Response Code....");
            // A status other than 200 is only logged and the reply is still read; for statuses of
            // 400 and above getInputStream throws IOException, which the IOException handler logs
            // and rethrows.
            int HttpStatusCode = HttpUrlConn.getResponseCode();
            if(HttpStatusCode != HttpURLConnection.HTTP_OK){
                println("Unable to connect to " + sStrHttpLoc + ". (http error code: " + HttpStatusCode + ").");
            }

            println("Receiving Data from URL....");
            InStreamReader = new InputStreamReader(HttpUrlConn.getInputStream());
            BufInputReader = new BufferedReader(InStreamReader);
            String sInputLine = null;
            println("Building Output XML....");
            // Each line gets "\n" appended, so the reply is rebuilt with uniform line ends
            // whatever the server sent.
            while ((sInputLine = BufInputReader.readLine()) != null)  {
                SBuffRetInfo.append(sInputLine + "\n");
            }
            InStreamReader.close();
            
            String szGatewayDataRet = SBuffRetInfo.toString();
            // Failure is detected only by this exact text, so other spacing or quoting of the
            // Status attribute counts as success.
            String szErr = "EStartGatewayXML Status=\"Failure\"";
            int nErrIndex = szGatewayDataRet.indexOf(szErr);
            // On success the result skips one character after the opening tag and drops the two
            // before the closing tag, so "<GatewayData>?abc??</GatewayData>" yields "abc"; without
            // a closing tag the end index is negative and substring throws
            // StringIndexOutOfBoundsException.
            if(nErrIndex != -1){
                // On failure, extract the Reason attribute and rethrow it as a RemoteException
                String szErrMsg = "Reason=\"";
                // Reason is searched only after the failure marker; if none is found the whole
                // reply is returned instead of an exception.
                nErrIndex = szGatewayDataRet.indexOf(szErrMsg, (nErrIndex + szErr.length()));
                if(nErrIndex != -1){
                    nErrIndex = (nErrIndex + szErrMsg.length());
                    // The message runs to the first '">' after Reason=", or to the end of the
                    // reply if there is none.
                    int nMsgEndIdx = szGatewayDataRet.indexOf("\">", nErrIndex);
                    if(nMsgEndIdx == -1){
                        szErrMsg = szGatewayDataRet.substring(nErrIndex);
                    } else {
                        szErrMsg = szGatewayDataRet.substring(nErrIndex, nMsgEndIdx);
                    }

                    // A leading RemoteException prefix is stripped, so
                    // Reason="java.rmi.RemoteException: bad key"> gives a RemoteException whose
                    // message is "bad key".
                    String szRemoteEx = "java.rmi.RemoteException: ";
                    nErrIndex = szErrMsg.indexOf(szRemoteEx);
                    if(nErrIndex != -1){
                        szErrMsg = szErrMsg.substring(nErrIndex + szRemoteEx.length());
                    }
                    throw new RemoteException(szErrMsg);
                } else {
                    return szGatewayDataRet;
                }
            } else {
                // Return the content between the GatewayData tags
                return (szGatewayDataRet.substring(szGatewayDataRet.indexOf(GatewayXMLStart)+GatewayXMLStart.length()+1,
                               szGatewayDataRet.indexOf(GatewayXMLEnd)-2));
            }
	} catch(MalformedURLException MalFormedUrlEx) {
            // Each handler logs a message and rethrows the same exception, so callers still see
            // the original type.
            println(sStrHttpLoc + " is not a valid URL.");
            throw MalFormedUrlEx;
        } catch(ProtocolException ProtocolEx) {
            println(ProtocolEx.getMessage());
            throw ProtocolEx;
        } catch(IOException IoEx) {
            println("Unable to connect to " + sStrHttpLoc);
            throw IoEx;
        } catch(IllegalArgumentException IlArgEx) {
            println(IlArgEx.getMessage());
            throw IlArgEx;
        } finally {
            // The connection is released on every exit path, including the RemoteException throw.
            if(HttpUrlConn != null) {
                HttpUrlConn.disconnect();
            }
            println("*** callEStart  Successful. ***");
        }
    }

    public PrintWriter getLogWriter(){
        return logWriter;
    }

    public boolean isDebug(){
        return debug;
    }

    /**
     * With no log writer set, messages go to standard output.
     */
    private void println(String strMessage){
        if(isDebug()){
            try {
                if(logWriter != null){
                    logWriter.println(strMessage);
                } else {
                    System.out.println(strMessage);
                }
            } catch(Throwable t){
                // A writer that throws is dropped, so later messages fall back to standard output
                // instead of failing again.
                t.printStackTrace();
                logWriter = null;
            }
        }
    }

    public void setDebug(boolean flag){
        debug = flag;
    }

    public void setLogWriter(PrintWriter p){
        logWriter = p;
    }

    /**
     * Off by default, so a new client logs nothing until setDebug(true).
     */
    private boolean debug = false;
    private String HostName = null;
    private PrintWriter logWriter = null;
}
