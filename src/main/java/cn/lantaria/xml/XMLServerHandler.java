package cn.lantaria.xml;

import cn.lantaria.pojo.Server;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects one Server per server element (attributes name and ip) of the old-version server list,
 * in document order.
 */
public class XMLServerHandler extends DefaultHandler
{

	private List<Server> servers;

	public List<Server> getServers()
	{
		return servers;
	}

	@Override
	public void startDocument() throws SAXException
	{
		servers = new ArrayList<Server>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if ("server".equals(localName))
		{
			Server server = new Server();
			server.setName(attributes.getValue("name"));
			server.setIp(attributes.getValue("ip"));
			servers.add(server);
		}
	}

}
