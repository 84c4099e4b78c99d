/*
 * Collects every vhc element in a SAX stream into one flat list of Vehicle objects, whatever
 * elements enclose it. Each attribute is optional and a missing one leaves that field unset. A
 * present numeric attribute that does not parse throws NumberFormatException and stops the parse.
 * Read the list with getVehicles() once parsing completes.
 */
package cn.lantaria.xml;

import cn.lantaria.pojo.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLVHCHandler extends DefaultHandler
{

	private List<Vehicle> vehicles;

	public List<Vehicle> getVehicles()
	{
		return vehicles;
	}

	/**
	 * startDocument replaces this list with a new one, so a list set before parsing is not filled.
	 */
	public void setVehicles(List<Vehicle> vehicles)
	{
		this.vehicles = vehicles;
	}

	@Override
	public void startDocument() throws SAXException
	{
		vehicles = new ArrayList<Vehicle>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{

		if ("vhc".equals(localName))
		{
			Vehicle vehicle = new Vehicle();
			if (null != attributes.getValue("id"))
				vehicle.setId(Integer.parseInt(attributes.getValue("id")));
			if (null != attributes.getValue("name"))
			{
				vehicle.setName(attributes.getValue("name"));
			}
			if (null != attributes.getValue("recvtime"))
			{
				vehicle.setRecvtime(attributes.getValue("recvtime"));
			}
			
			/**算法分别处理--底图和偏移*/
			if (null != attributes.getValue("lat"))
			{
				vehicle.setLat(Float.parseFloat(attributes.getValue("lat")));
			}
			
			// The plain and _xz coordinates go into separate fields side by side; neither is
			// derived from the other here.
			if (null != attributes.getValue("lat_xz"))
			{
				vehicle.setLat_xz(Float.parseFloat(attributes.getValue("lat_xz")));
			}
			
			if (null != attributes.getValue("lng"))
			{
				vehicle.setLng(Float.parseFloat(attributes.getValue("lng")));
			}

			if (null != attributes.getValue("lng_xz"))
			{
				vehicle.setLng_xz(Float.parseFloat(attributes.getValue("lng_xz")));
			}

			if (null != attributes.getValue("cstate"))
			{
				vehicle.setCstate(attributes.getValue("cstate"));
			}

			if (null != attributes.getValue("veo"))
			{
				vehicle.setVeo(Float.parseFloat(attributes.getValue("veo")));
			}

			if (null != attributes.getValue("direct"))
			{
				vehicle.setDirect(Integer.parseInt(attributes.getValue("direct")));
			}

			if (null != attributes.getValue("temperature"))
			{
				vehicle.setTemperature(Float.parseFloat(attributes.getValue("temperature")));
			}

			if (null != attributes.getValue("av"))
			{
				vehicle.setAv(Integer.parseInt(attributes.getValue("av")));
			}

			if (null != attributes.getValue("posinfo"))
			{
				vehicle.setPosinfo(attributes.getValue("posinfo"));
			}
			// A vhc with none of the recognised attributes is still added, with every field left
			// unset.
			vehicles.add(vehicle);

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

	}

}
