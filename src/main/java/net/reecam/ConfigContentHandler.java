package net.reecam;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the config that CameraApp.produceConfig writes: a "cameras" element holding one "camera"
 * element of attributes per saved camera.
 */
public class ConfigContentHandler extends DefaultHandler {
	private List<IpCamera> camera_list = new ArrayList<IpCamera>();

	public List<IpCamera> getCamera_list() {
		return camera_list;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("camera")) {
			camera_list.add(new IpCamera(attributes.getValue("id"), attributes.getValue("name"),
					attributes.getValue("host"), attributes.getValue("port"), attributes.getValue("user"),
					attributes.getValue("password"), Integer.parseInt(attributes.getValue("audio_play_time"))));
		}
	}
}
