/*
 * Turns a base64 SAMLResponse form value into XML text and takes a username from the first element
 * with a given tag name. One path reads that tag name from DAO configuration; the Azure path
 * always uses "NameID". Both parsers refuse documents that carry a DOCTYPE. Parse and
 * configuration errors are logged and give null, so callers only need a null check.
 */
package de.landevex.apps.bitbucket.ium.saml;

import de.landevex.apps.bitbucket.ium.config.DAO;

import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SAMLHelper {
	private static final Logger log 				= LoggerFactory.getLogger(SAMLHelper.class);

	/**
	 * The MIME decoder skips line breaks and other characters outside the base64 alphabet. Input
	 * that is still malformed throws IllegalArgumentException, which is not caught here. The bytes
	 * are turned into a String with the platform default charset. A null argument yields a
	 * placeholder document that contains no user element.
	 */
	public static String decodeBase64b(String b64Data)
	{
		if (b64Data == null)
		{
			return "<Error></Error>";
		}
	    byte[] dmessage = Base64.getMimeDecoder().decode(b64Data.getBytes());
	    return new String(dmessage);
	}

	public static String getUserFromSAMLResponse(String response)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// The whole response is logged only at debug level, so the string is not built otherwise.
		if (log.isDebugEnabled()) {
			log.debug("UserFromSAMLResponse=" + response);
		}

		try {
			// Reject DOCTYPE declarations to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(response)));

			// The factory is not namespace-aware, so the match is on the element name exactly as
			// written in the XML, including any prefix. If the configured mapping and the document
			// differ in prefix, nothing matches.
			NodeList resUser = document.getElementsByTagName(DAO.getSamlMapping());
			if (resUser.getLength()>0 && resUser.item(0)!=null) {
				// Only the first match in document order counts. getTextContent joins the text of
				// all its descendants.
				return resUser.item(0).getTextContent();
			}

		} catch (ParserConfigurationException e) {
			log.error("ParserConfigurationException:"+e.getMessage(),e);
		} catch (SAXException | IOException e) {
			log.error("SAXException|IOException:"+e.getMessage(),e);
		}

		// Reached when no element matches or parsing failed.
		return null;
	}

	public static String getUserFromSAMLAzureResponse(String response)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		if (log.isDebugEnabled()) {
			log.debug("UserFromSAMLAzureResponse=" + response);
		}

		try {
			// Reject DOCTYPE declarations to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(response)));

			NodeList resUser = document.getElementsByTagName("NameID");
			if (resUser.getLength()>0 && resUser.item(0)!=null) {
				return resUser.item(0).getTextContent();
			}

		} catch (ParserConfigurationException e) {
			log.error("ParserConfigurationException:"+e.getMessage(),e);
		} catch (SAXException | IOException e) {
			log.error("SAXException|IOException:"+e.getMessage(),e);
		}

		return null;
	}



	/**
	 * A null parameter short-circuits to null; otherwise the value is decoded and then parsed. For
	 * example, a missing SAMLResponse form field gives null without any parsing.
	 */
	public static String getSAMLUserFromSAMLResponse(String samlPar)
	{
		if (samlPar == null) {
			return null;
		}
		String samlXML = decodeBase64b(samlPar);
		final String user = SAMLHelper.getUserFromSAMLResponse(samlXML);
		return user;
	}


	/**
	 * Same decode-then-parse chain as above, but the user is read from the NameID element.
	 */
	public static String getSAMLUserFromSAMLAzureResponse(String samlPar)
	{
		if (samlPar == null) {
			return null;
		}
		String samlXML = decodeBase64b(samlPar);
		final String user = SAMLHelper.getUserFromSAMLAzureResponse(samlXML);
		return user;
	}

}
