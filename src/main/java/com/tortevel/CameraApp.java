/*
 * Keeps the process-wide camera lists and persists them to config.txt in app-private storage.
 * onCreate reads the file through readConfig into camera_list and copies every entry into
 * camera_temp_list, one of the queues CameraList draws its rows from. Each add or delete changes
 * camera_list and rewrites the whole file from it through SaveConfig and produceConfig. The temp
 * variants also change camera_temp_list, and AddTempCamera refuses a duplicate name.
 */
package com.tortevel;

import android.app.Application;
import android.util.Log;
import android.util.Xml;

import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.reecam.ConfigContentHandler;
import net.reecam.IpCamera;

import org.xmlpull.v1.XmlSerializer;

public class CameraApp extends Application {
	/**
	 * CameraList refreshes its rows on either of these names.
	 */
	static final String IpCameraStatusChanged = "AppCameraStatusChanged";
	static final String IpCameraAddOrDelete = "AppCameraAddOrDelete";

	final String strConfigFileName = "config.txt";
	List<IpCamera> camera_list = new ArrayList<IpCamera>();
	Queue<IpCamera> camera_online_list = new ConcurrentLinkedQueue<IpCamera>();
	Queue<IpCamera> camera_offline_list = new ConcurrentLinkedQueue<IpCamera>();
	Queue<IpCamera> camera_temp_list = new ConcurrentLinkedQueue<IpCamera>();
	
	public void onCreate()
	{
		super.onCreate();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("OnCameraStatusChanged"),
				"IPCamera_CameraStatusChanged_Notification", null);
		
		// On first run openFileInput throws FileNotFoundException, caught here, so camera_list
		// stays the empty list; unreadable content is handled inside readConfig.
		try {
			FileInputStream os = openFileInput(strConfigFileName);
			camera_list = readConfig(os);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		Iterator<IpCamera> it = camera_list.iterator();
		while (it.hasNext())
		{
			IpCamera tempCamera = it.next();
			camera_temp_list.add(tempCamera);
		}
	}
	
	public void OnCameraStatusChanged(NSNotification note)
	{
		
	}
	
	/**
	 * Needs an IpCamera as the object and a userInfo holding a status entry, else it throws.
	 */
	public void OnVideoStatusChanged(NSNotification note)
	{
		IpCamera camera = (IpCamera) note.object();
		Log.e("VIDEO STATUS", camera.getHost() + ":" + note.userInfo().get("status").toString());
	}
	
	/**
	 * Saved cameras are searched before temporary ones; the first identity match wins and null
	 * means none.
	 */
	public IpCamera GetCamera(String id)
	{
		Iterator<IpCamera> it = camera_list.iterator();
		while (it.hasNext())
		{
			IpCamera camera = it.next();
			if (camera.getIdentity().equals(id)){
				return camera;
			}
		}
		
		it = camera_temp_list.iterator();
		while (it.hasNext()){
			IpCamera camera = it.next();
			if (camera.getIdentity().equals(id)){
				return camera;
			}
		}
		
		return null;
	}
	
	public boolean FindTempCamera(IpCamera camera)
	{
		Iterator<IpCamera> it = camera_temp_list.iterator();
		while (it.hasNext())
		{
			IpCamera tempCamera = it.next();
			// The second alternative already matches on name alone, so the whole test is a name
			// match: two cameras named Door on different hosts count as the same.
			if (tempCamera.getName().compareTo(camera.getName())==0 && tempCamera.getHost().compareTo(camera.getHost())==0 && tempCamera.getPort().compareTo(camera.getPort())==0 
					|| tempCamera.getName().compareTo(camera.getName())==0
				)
				return true;
		}
		return false;
	}
	
	/**
	 * A new name goes into both lists and the file is saved; a duplicate name returns false and
	 * changes nothing.
	 */
	public boolean AddTempCamera(IpCamera camera)
	{
		if (FindTempCamera(camera) ==false){
			camera_temp_list.add(camera);
			AddCamera(camera);
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Each remove takes out one element equal to the argument; when none is there the lists stay
	 * as they were but the file is still rewritten.
	 */
	public void DeleteTempCamera(IpCamera camera)
	{
		camera_temp_list.remove(camera);
		DeleteCamera(camera);
	}

	public boolean AddCamera(IpCamera camera)
	{
		camera_list.add(camera);
		SaveConfig();
		return true;
	}
	
	public void DeleteCamera(IpCamera camera)
	{
		camera_list.remove(camera);
		SaveConfig();
	}
	
	public void SaveConfig()
	{
		FileOutputStream os;
		try {
			// MODE_PRIVATE replaces the old file; on an I/O error the trace is printed and the
			// in-memory list keeps its change.
			os = openFileOutput(strConfigFileName, MODE_PRIVATE);
			OutputStreamWriter outWriter = new OutputStreamWriter(os, "UTF-8");
			String content = produceConfig();
			outWriter.write(content);
			outWriter.flush();
			outWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String produceConfig()
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		// Any serializer failure comes back as a RuntimeException, which SaveConfig does not
		// catch.
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "cameras");
			// The number attribute records the count of camera elements that follow.
			serializer.attribute("", "number", String.valueOf(camera_list.size()));
			for (IpCamera camera : camera_list) {
				serializer.startTag("", "camera");
				serializer.attribute("", "id", camera.getIdentity());
				serializer.attribute("", "name", camera.getName());
				serializer.attribute("", "host", camera.getHost());
				serializer.attribute("", "port", camera.getPort());
				serializer.attribute("", "user", camera.getUser());
				serializer.attribute("", "password", camera.getPwd());
				// These attribute names are the file format that ConfigContentHandler reads back
				// at startup.
				serializer.attribute("", "audio_play_time", camera.getAudio_buffer_time());
				serializer.endTag("", "camera");
			}
			serializer.endTag("", "cameras");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Any failure, including malformed XML, yields an empty list, so the next SaveConfig
	 * overwrites the old file with only what was added since.
	 */
	public static List<IpCamera> readConfig(InputStream inStream)
	{
		List<IpCamera> camera_list;
		
		try{  
	        SAXParserFactory spf = SAXParserFactory.newInstance(); 
	        SAXParser saxParser = spf.newSAXParser(); 
	        ConfigContentHandler handler = new ConfigContentHandler();  
	        saxParser.parse(inStream, handler);  
	        inStream.close();
	        camera_list = handler.getCamera_list();
		}
		catch (Exception e){  
	        e.printStackTrace();
	        camera_list = new ArrayList<IpCamera>();
		}

		return camera_list;
	}
}
