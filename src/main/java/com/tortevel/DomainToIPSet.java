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
	  
	private String SendStrToServer(String serverIP, int port, String vvv)
	{
			Socket client = null;
	        String strRecv = "";
	        try {  
	            client = new Socket(serverIP, port);
	            OutputStream os = client.getOutputStream(); 
	            os.write(vvv.getBytes());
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
		
		String vvv = "GET /get_smarteye.cgi?user="+encodeQueryValue(username)+""+encodeQueryValue(psw)+""; 
		String strRecv = SendStrToServer(serverIP, port, vvv);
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
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public int  sendAlarmOpen(boolean bOn,String serverIP,int port,String username,String psw)
	{		
			if (!bOn)
			{
				String vvv =String.format(""); 
				SendStrToServer(serverIP, port, vvv);
			}
			else
			{
				String vvv =String.format(""); 
				SendStrToServer(serverIP, port, vvv);
			}
			return 0;
	}
	
    public String  GetIpFromMain(String strMain)
    {
    String strIp =GetHostToip(strMain);

	if (strIp.compareTo(strMain) != 0)
	{
		
		String vvv =String.format("GET / HTTP/1.1\r\n" +
						            "Accept: image/gif, image/x-xbitmap, image/jpeg, image/pjpeg," +
						            "application/x-shockwave-flash, application/msword," +
						            "application/x-ms-application, application/x-ms-xbap," +
						            "application/vnd.ms-xpsdocument, application/xaml+xml, */*\r\n" +
						            "Accept-Language: zh-cn\r\n" +
						            "Accept-Encoding: gzip, deflate\r\n" +
						            "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)\r\n" +
						            "Host: "+strMain+"\r\n" +
						            "Connection: Keep-Alive\r\n\r\n"); 
			  String strRet = SendStrToServer(strIp, 80, vvv);
			  String strRetIp = GetendIp(strRet);
			  if (strRetIp.length() > 0)
			  {
				  strMain = strRetIp;
			  }
			  
	    }
		return strMain;
    }
  
    private String GetHostToip(String strMain){  	
    	
        try {  
            InetAddress  inet1  =  InetAddress.getByName(strMain);    
            System.out.println(inet1);    
            strMain = inet1.getHostAddress(); 
            System.out.println(""+strMain);  
        } catch (Exception e) {  
        }  
        
        return strMain;
    }  
    
    private String GetendIp(String strSource){

    	String strTemp = "";
		String vv = "Location:";
		int nIndex = strSource.indexOf(vv);
		if (nIndex < 0)
		{
			return strTemp;
		}
	
		nIndex += 9;
		vv ="\r\n";
		int nRet = strSource.indexOf(vv, nIndex);
		if (nRet < 0)
		{
			return strTemp;
		}
		
		String strSub = strSource.substring(nIndex, nRet);
		
		vv = "http://";
		nIndex = strSub.indexOf(vv);
		if (nIndex < 0)
		{ 
			return strTemp;
		}
		nIndex += 7;
		String strSub1 = strSub.substring(nIndex);
		
		vv = ":";
		nRet = strSub1.indexOf(vv);
		if (nRet < 0)
		{
			nRet  = strSub1.length();
		}
		if (nRet <= 0)
		{
			return strTemp;
		}
		
		strTemp = strSub1.substring(0, nRet);
		return strTemp;
    }
		
}
