/*
 * Loads database connection settings from the server's XML configuration file once, during
 * construction, and exposes them through getters. The constructor picks an
 * operating-system-specific path and checks that the file is readable. It then parses the file
 * with DTD and external-entity loading turned off and hands the children of the first properties
 * element to parseSettings. That method fills the four fields from entry elements, matched by
 * their key attribute. Read and parse failures surface as unchecked exceptions carrying a
 * localized message.
 */
package cz.talretro.postgresupdater;

import cz.talretro.postgresupdater.wizard.Localization;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FlexiConfig {
    public static final String XML = "flexibee-server.xml";

    /**
     * Each field stays null when the file has no entry with the matching key.
     */
    private String host;
    private String port;
    private String user;
    private String password;

    public FlexiConfig() {
        File configFile = getFlexiConf();
        // canRead is also false when the file does not exist, so a missing file and an unreadable
        // one produce the same error.
        if (!configFile.canRead()) {
            throw new RuntimeException(Localization.get(Localization.ERROR_CONFIG_NOT_READABLE, configFile));
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // These settings stop the parser from loading the DTD or resolving external entities.
            // If the parser implementation does not recognise a feature, it throws
            // ParserConfigurationException, which is wrapped below.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(configFile);
            // Only the direct children of the first properties element are scanned, so entries
            // nested deeper are not read.
            NodeList nodes = document.getElementsByTagName("properties").item(0).getChildNodes();
            parseSettings(nodes);
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            throw new RuntimeException(Localization.get(Localization.ERROR_CONFIG_NOT_LOADED, configFile), ex);
        }
    }

    private void parseSettings(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node subnode = nodes.item(i);
            if (subnode.getNodeType() == Node.ELEMENT_NODE && "entry".equals(subnode.getNodeName())) {
                String value = subnode.getAttributes().getNamedItem("key").getNodeValue();
                // Unrecognised keys are ignored. A repeated key overwrites the earlier value, so
                // the last entry wins.
                switch (value) {
                    case "host":
                        host = subnode.getTextContent();
                        if (OS.isWindows()) {
                            host = host.replace("localhost", "127.0.0.1");
                        }
                        break;
                    case "port":
                        port = subnode.getTextContent();
                        break;
                    case "user":
                        user = subnode.getTextContent();
                        break;
                    case "password":
                        password = subnode.getTextContent();
                        break;
                }
            }
        }
    }

    private File getFlexiConf() {
        switch (OS.getOS()) {
            case LINUX:
                return new File("/etc/flexibee/", XML);
            case MACOS:
                return new File("/Library/Application Support/FlexiBee/Data/", XML);
            case WINDOWS:
                // If this variable is unset, the parent is null and the File resolves to
                // "TalreTro\flexibee-server.xml" relative to the working directory.
                String cmnFiles = System.getenv("CommonProgramFiles(x86)");
                return new File(cmnFiles, "TalreTro\\" + XML);
            default:
                throw OS.notSupportedException();
        }
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "Host: " + host + ", Port: " + port + ", User: " + user + ", Password: " + password;
    }
}
