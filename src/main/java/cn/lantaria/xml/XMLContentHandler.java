/*
 * Turns a SAX event stream into a list of Group objects, each carrying the Vehicle objects parsed
 * from vhc elements. The fields group and vehicles hold the group being built. Each vhc appends to
 * that list, and the group joins groups only when its end tag arrives.
 */
package cn.lantaria.xml;

import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one Group per vhcGroup element from the vhc elements that follow it. Matching uses
 * localName, which SAX fills because GpsMobileService.parseXML makes its parser namespace-aware.
 */
public class XMLContentHandler extends DefaultHandler
{

	private List<Group> groups;
	private Group group;
	private List<Vehicle> vehicles;

	
	public List<Group> getGroups()
	{
		return groups;
	}

	@Override
	public void startDocument() throws SAXException
	{
		groups = new ArrayList<Group>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// A new vhcGroup replaces any unclosed current group, which is then never added, and
		// starts a fresh vehicle list.
		if ("vhcGroup".equals(localName))
		{
			group = new Group();
			if(attributes.getValue("id") != null)
				group.setId(Integer.parseInt(attributes.getValue("id")));
			if(attributes.getValue("name") != null)
				group.setName(attributes.getValue("name"));
			vehicles = new ArrayList<Vehicle>();

		}

		// A vhc before any vhcGroup finds vehicles null and throws NullPointerException; a
		// non-numeric id throws NumberFormatException.
		if ("vhc".equals(localName))
		{
			Vehicle vehicle = new Vehicle();
			if(attributes.getValue("id") != null)
				vehicle.setId(Integer.parseInt(attributes.getValue("id")));
			if(attributes.getValue("name") != null)
				vehicle.setName(attributes.getValue("name"));
			
			vehicles.add(vehicle);

		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		if ("vhcGroup".equals(localName))
		{
			group.setVehicles(vehicles);
			groups.add(group);
		}

	}

}
