/*
 * Resolves a host name, follows an HTTP redirect to find a device's address, and checks a server's
 * reply for a marker word, each time through a short-lived socket exchange. SendStrToServer does
 * the network work for every public method: it writes a request and returns a single read of the
 * reply, or an empty string on failure. GetIpFromDomain chains a DNS lookup, a plain GET to port
 * 80 and GetLocationIp, which pulls the host out of a Location header.
 */
package com.tortevel;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.Socket;

public class DomainToIPSet {
	 
	int port; 
	String strIp; 
	
	Socket socketClient     =   null; 
	  
	byte[] buffer=new byte[1024]; 
	  
	/**
	 * Opens a new connection on each call and reads once, so the reply is at most 1024 bytes and
	 * holds only what arrived in that first read; the request is encoded with the platform
	 * charset. If the peer closes without sending data, read returns -1, the String constructor
	 * throws, and the empty string is returned.
	 */
	private String SendStrToServer(String serverIP, int port, String request)
	{
			Socket client = null;
	        String strRecv = "";
	        try {  
	            client = new Socket(serverIP, port);
	            OutputStream os = client.getOutputStream(); 
	            os.write(request.getBytes());
	            InputStream is = client.getInputStream();
	            byte[] b = new byte[1024];
	            int size = is.read(b);
	            
	            strRecv =  new String(b , 0 , size);
	            System.out.println(""+strRecv);
	            is.close();
	            os.close();
	            client.close();
	        } catch (Exception e) {  
            e.printStackTrace();
	        }
	        finally{
	        // Closing again in finally covers the paths where an exception skipped the close
	        // above.
	        try {
            	if (client !=null)
            	{	
            		client.close();
            	}
            } catch (Exception e) {
            }
	        }
		return strRecv;
	}
	
	public int CheckSmarteye(String serverIP,int port,String username,String psw	)
	{
		
		String request = "GET /get_smarteye.cgi?user="+encodeQueryValue(username)+""+encodeQueryValue(psw)+""; 
		String strRecv = SendStrToServer(serverIP, port, request);
		// Returns 1 when the reply contains "smarteye" and 0 otherwise, including when the
		// connection failed.
		if (strRecv.indexOf("smarteye") >= 0) 
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	private static String encodeQueryValue(String value)
	{
		try {
			// String.valueOf turns null into the text "null"; UTF-8 is always supported, so the
			// catch only satisfies the checked exception.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public int  sendAlarmOpen(boolean bOn,String serverIP,int port,String username,String psw)
	{		
			if (!bOn)
			{
				String request =String.format(""); 
				SendStrToServer(serverIP, port, request);
			}
			else
			{
				String request =String.format(""); 
				SendStrToServer(serverIP, port, request);
			}
			return 0;
	}
	
    public String  GetIpFromDomain(String strDomain)
    {
    String strIp =GetHostIp(strDomain);

	// A literal IP address resolves to itself and skips the HTTP step; an unresolvable name comes
	// back unchanged and skips it too.
	if (strIp.compareTo(strDomain) != 0)
	{
		
		String request =String.format("GET / HTTP/1.1\r\n" +
						            "Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg," +
						            "application/x-shockwave-flash, application/msword," +
						            "application/x-ms-application, application/x-ms-xbap," +
						            "application/vnd.ms-xpsdocument, application/xaml+xml, */*\r\n" +
						            "Accept-Language: zh-cn\r\n" +
						            "Accept-Encoding: gzip, deflate\r\n" +
						            "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)\r\n" +
						            "Host: "+strDomain+"\r\n" +
						            "Connection: Keep-Alive\r\n\r\n"); 
			  // The request goes to the resolved address with the original name in the Host
			  // header, so a name-based server can answer with a redirect.
			  String strRet = SendStrToServer(strIp, 80, request);
			  String strRetIp = GetLocationIp(strRet);
			  // With no usable Location, the original name is returned, not the resolved address.
			  if (strRetIp.length() > 0)
			  {
				  strDomain = strRetIp;
			  }
			  
	    }
		return strDomain;
    }
  
    private String GetHostIp(String strDomain){  	
    	
        try {  
            // On any lookup failure the input is returned as it is.
            InetAddress  inet  =  InetAddress.getByName(strDomain);    
            System.out.println(inet);    
            strDomain = inet.getHostAddress(); 
            System.out.println(""+strDomain);  
        } catch (Exception e) {  
        }  
        
        return strDomain;
    }  
    
    private String GetLocationIp(String strSource){

    	String strTemp = "";
		String marker = "Location:";
		int nIndex = strSource.indexOf(marker);
		if (nIndex < 0)
		{
			return strTemp;
		}
	
		nIndex += marker.length();
		marker ="\r\n";
		int nRet = strSource.indexOf(marker, nIndex);
		if (nRet < 0)
		{
			return strTemp;
		}
		
		String strLocation = strSource.substring(nIndex, nRet);
		
		marker = "http://";
		nIndex = strLocation.indexOf(marker);
		if (nIndex < 0)
		{ 
			return strTemp;
		}
		nIndex += marker.length();
		String strHostPort = strLocation.substring(nIndex);
		
		marker = ":";
		nRet = strHostPort.indexOf(marker);
		// Without a port, the whole text after the scheme is returned; a colon right after the
		// scheme means an empty host and yields an empty string.
		if (nRet < 0)
		{
			nRet  = strHostPort.length();
		}
		if (nRet <= 0)
		{
			return strTemp;
		}
		
		strTemp = strHostPort.substring(0, nRet);
		return strTemp;
    }
		
}
