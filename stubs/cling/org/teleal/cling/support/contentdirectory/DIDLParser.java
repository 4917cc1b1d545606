/*
 * Stand-in for Cling 1.x's DIDLParser, written for this project's callers: writes and reads
 * DIDL-Lite XML (containers, items, res with its attributes, album art URI, creator, artist,
 * album, region and original track number).
 */
package org.teleal.cling.support.contentdirectory;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.AudioBroadcast;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DIDLParser {

	private static final String HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";

	public String generate(DIDLContent content) throws Exception {
		StringBuilder sb = new StringBuilder(HEAD);
		for (Container c : content.getContainers()) {
			sb.append("<container");
			attr(sb, "id", c.getId());
			attr(sb, "parentID", c.getParentID());
			attr(sb, "childCount", c.getChildCount());
			attr(sb, "restricted", "1");
			attr(sb, "searchable", c.isSearchable() ? "1" : "0");
			sb.append('>');
			common(sb, c);
			sb.append("</container>");
		}
		for (Item i : content.getItems()) {
			sb.append("<item");
			attr(sb, "id", i.getId());
			attr(sb, "parentID", i.getParentID());
			attr(sb, "restricted", "1");
			sb.append('>');
			common(sb, i);
			if (i instanceof MusicTrack) {
				MusicTrack t = (MusicTrack) i;
				PersonWithRole a = t.getFirstArtist();
				if (a != null && a.getName() != null) {
					sb.append("<upnp:artist");
					attr(sb, "role", a.getRole());
					sb.append('>').append(esc(a.getName())).append("</upnp:artist>");
				}
				element(sb, "upnp:album", t.getAlbum());
				element(sb, "upnp:originalTrackNumber", t.getOriginalTrackNumber());
			} else if (i instanceof AudioBroadcast) {
				element(sb, "upnp:region", ((AudioBroadcast) i).getRegion());
			}
			for (Res r : i.getResources()) {
				sb.append("<res");
				attr(sb, "protocolInfo", r.getProtocolInfo());
				attr(sb, "size", r.getSize());
				attr(sb, "duration", r.getDuration());
				attr(sb, "bitrate", r.getBitrate());
				sb.append('>').append(esc(r.getValue())).append("</res>");
			}
			sb.append("</item>");
		}
		return sb.append("</DIDL-Lite>").toString();
	}

	public DIDLContent parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		DIDLContent content = new DIDLContent();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			Map<String, String> v = new HashMap<String, String>();
			List<Res> res = new ArrayList<Res>();
			String role = null;
			for (Node cn = e.getFirstChild(); cn != null; cn = cn.getNextSibling()) {
				if (!(cn instanceof Element))
					continue;
				Element c = (Element) cn;
				if (c.getLocalName().equals("res"))
					res.add(new Res(new ProtocolInfo(c.getAttribute("protocolInfo")), number(c, "size"),
							attr(c, "duration"), number(c, "bitrate"), c.getTextContent().trim()));
				else
					v.put(c.getLocalName(), c.getTextContent().trim());
				if (c.getLocalName().equals("artist"))
					role = attr(c, "role");
			}
			String id = attr(e, "id"), parent = attr(e, "parentID"), cls = v.get("class");
			String title = v.get("title"), creator = v.get("creator");
			URI art = v.get("albumArtURI") == null ? null : URI.create(v.get("albumArtURI"));
			Res[] resArray = res.toArray(new Res[0]);
			if (e.getLocalName().equals("container")) {
				String count = attr(e, "childCount"), searchable = attr(e, "searchable");
				Container c = new Container(id, parent, title, creator, new DIDLObject.Class(cls),
						count == null ? null : Integer.valueOf(count), "1".equals(searchable) || "true".equals(searchable),
						null, null, null);
				c.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(art));
				content.addContainer(c);
			} else if (e.getLocalName().equals("item")) {
				Item item;
				if (MusicTrack.CLASS.getValue().equals(cls)) {
					MusicTrack t = new MusicTrack(id, parent, title, creator, v.get("album"), art,
							v.get("artist") == null ? null : new PersonWithRole(v.get("artist"), role), resArray);
					if (v.get("originalTrackNumber") != null)
						t.setOriginalTrackNumber(Integer.valueOf(v.get("originalTrackNumber")));
					item = t;
				} else {
					item = AudioBroadcast.CLASS.getValue().equals(cls)
							? new AudioBroadcast(id, parent, title, creator, v.get("region"))
							: new Item(id, parent, title, creator, new DIDLObject.Class(cls));
					item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(art));
					for (Res r : resArray)
						item.addResource(r);
				}
				content.addItem(item);
			}
		}
		return content;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static Long number(Element e, String name) {
		String s = attr(e, name);
		return s == null || s.isEmpty() ? null : Long.valueOf(s);
	}

	private static void common(StringBuilder sb, DIDLObject o) {
		element(sb, "dc:title", o.getTitle());
		element(sb, "dc:creator", o.getCreator());
		element(sb, "upnp:class", o.getClazz() == null ? null : o.getClazz().getValue());
		element(sb, "upnp:albumArtURI", o.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class));
	}

	private static void attr(StringBuilder sb, String name, Object value) {
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(esc(value.toString())).append('"');
	}

	private static void element(StringBuilder sb, String name, Object value) {
		if (value != null)
			sb.append('<').append(name).append('>').append(esc(value.toString())).append("</").append(name).append('>');
	}

	private static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
