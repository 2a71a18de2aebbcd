package oracle.sysman.da.model;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.sysman.da.common.Constants;

/**
 * One menu file: its title and its commands, each a table of the command's
 * element names to their text.
 */
public class DaCliMenuObj extends Constants {
	private String menuTitle = null;
	private ArrayList commands = new ArrayList();

	/**
	 * Reads and parses a menu file.
	 * 
	 * @param fileOrUrl
	 *            a file path, or an http(s) URL
	 * @return false when it cannot be read or parsed
	 */
	public boolean setupMenuFile(String fileOrUrl) {
		Debug("--BEGIN setupMenuFile file=" + fileOrUrl);
		Document doc;
		try {
			if (fileOrUrl.startsWith("http://") || fileOrUrl.startsWith("https://")) {
				try (InputStream in = new URL(fileOrUrl).openStream()) {
					doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				}
			} else {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileOrUrl));
			}
		} catch (Exception e) {
			System.out.println("ERROR: Cannot read the menu file " + fileOrUrl + ": " + e.getMessage());
			return false;
		}
		// Reset only after a good parse, so a second call replaces the commands, and a failed read
		// keeps the earlier ones.
		menuTitle = null;
		commands = new ArrayList();
		// Only direct children of the root element are read.
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			// The first menu_title is kept; later ones are ignored.
			if (n.getNodeName().equals("menu_title") && menuTitle == null) {
				menuTitle = n.getTextContent().trim();
			} else if (n.getNodeName().equals("command")) {
				Hashtable<String, String> command = new Hashtable<String, String>();
				NodeList fields = n.getChildNodes();
				for (int i = 0; i < fields.getLength(); i++) {
					// Text and whitespace nodes are skipped; a repeated element name keeps its
					// last value.
					if (fields.item(i) instanceof Element)
						command.put(fields.item(i).getNodeName(), fields.item(i).getTextContent().trim());
				}
				commands.add(command);
			}
		}
		Debug("Menu " + menuTitle + " has " + commands.size() + " commands");
		return true;
	}

	public String getMenuTitle() {
		return menuTitle;
	}

	/**
	 * The list itself is returned, so changes by the caller affect this menu.
	 */
	public ArrayList getCommands() {
		return commands;
	}

	/**
	 * @param commandMenu
	 * @return the command whose command_menu is commandMenu, else null
	 */
	public Hashtable<String, String> getCommand(String commandMenu) {
		for (Object command : commands) {
			// commandMenu must not be null; with duplicates, the first command in file order wins.
			if (commandMenu.equals(((Hashtable<String, String>) command).get("command_menu")))
				return (Hashtable<String, String>) command;
		}
		return null;
	}
}
