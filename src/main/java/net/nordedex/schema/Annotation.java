/*
 * Pulls a label and documentation text out of an XML Schema annotation. The constructor walks each
 * annotation item once. App-info markup supplies the label from an element's "default" attribute,
 * and documentation markup adds the values of its nodes in order. With no annotation or no items,
 * the label stays null and the documentation stays empty.
 */
package net.nordedex.schema;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaAppInfo;
import org.apache.ws.commons.schema.XmlSchemaDocumentation;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Annotation
	implements Serializable {
	private final boolean	doNotRecurse	=	false;
	private String		label;
	private String	documentation			= "";

	public Annotation(XmlSchemaAnnotated element) {
		XmlSchemaAnnotation annotation = element.getAnnotation();
		if (annotation != null) {
			XmlSchemaObjectCollection items = annotation.getItems();
			if (items != null) {
				Iterator iterator = items.getIterator();
				while (iterator.hasNext()) {
					Object item = iterator.next();
					if (item instanceof XmlSchemaAppInfo) {
						XmlSchemaAppInfo appInfo = (XmlSchemaAppInfo) item;
						NodeList nodeList = appInfo.getMarkup();
						for (int i = 0; i < nodeList.getLength(); i++) {
							Node node = nodeList.item(i);
							if (node instanceof org.w3c.dom.Element) {
								// Each element overwrites the label, so the last element wins;
								// under DOM a missing attribute comes back as an empty string,
								// which hasLabel treats as no label.
								String labelStr = ((org.w3c.dom.Element) node).getAttribute("default");
								if (labelStr != null) {
									this.label = labelStr;
								}
							}
						}
					}
					if (item instanceof XmlSchemaDocumentation) {
						XmlSchemaDocumentation doc = (XmlSchemaDocumentation) item;
						NodeList nodeList = doc.getMarkup();
						for (int i = 0; i < nodeList.getLength(); i++) {
							Node node = nodeList.item(i);
							String value = node.getNodeValue();
							if ((value != null) && (value.length() > 0)) {
								// Text is joined without separators, so nodes "Full " and "name"
								// give "Full name".
								this.documentation = (this.documentation + node.getNodeValue());
							}
						}
					}
				}
			}
		}
	}

	public boolean doNotRecurse() {
		return doNotRecurse;
	}

	public String getLabel() {
		return this.label;
	}

	public String getDocumentation() {
		return this.documentation;
	}

	public boolean hasLabel() {
		return (this.label != null) && (this.label.trim().length() > 0);
	}
}
