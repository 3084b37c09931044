/*
 * Builds a Schema from an XSD. create tries the schema file in the app's private files, named by
 * the config, and falls back to the raw resource. read parses the stream into a namespace-aware
 * DOM, hands it to Apache XmlSchema, then fills the schema's type table and root elements. Each
 * named schema type becomes an ElementType, either by fixed name or by its enumeration facets, and
 * "integer" is added as a number. Each top-level element becomes an Element tree built recursively
 * from its complex type's group, with flags taken from appinfo markup.
 */
package net.nordedex.schema;

import android.content.Context;
import android.util.Log;

import com.quatalor.core.FillrSchemaConfig;
import com.quatalor.core.R;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAppInfo;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the profile schema: the copy downloaded into the app's files when there is a readable
 * one, else the copy shipped with the app (res/raw/schema.xsd). Labels and flags come from the
 * element of each xs:appinfo, e.g. {@code <f:field default="Card number" primaryKey="true" mask="-4"/>}.
 */
class SchemaFactory {

	private static final String TAG = SchemaFactory.class.getSimpleName();

	static Schema create(Context context) {
		return create(context, FillrSchemaConfig.schema.getFileName());
	}

	/**
	 * Any exception from the downloaded copy, such as a missing file, bad XML or a non-numeric
	 * mask, drops to the shipped copy. Only a failure of the shipped copy reaches the caller, as
	 * IllegalStateException.
	 */
	static Schema create(Context context, String filename) {
		try {
			return read(context.openFileInput(filename));
		} catch (Exception e) {
			Log.i(TAG, "No readable downloaded schema, using the shipped one: " + e);
		}
		try {
			return read(context.getResources().openRawResource(R.raw.schema));
		} catch (Exception e) {
			throw new IllegalStateException("The shipped schema cannot be read", e);
		}
	}

	/**
	 * The stream is closed here whether or not parsing succeeds, so callers must not reuse it.
	 */
	static Schema read(InputStream in) throws Exception {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps each node's namespace URI, which XmlSchema needs in order
			// to recognise the xs: elements.
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		// XmlSchema does not keep the version attribute, so it is read from the document.
		String version = document.getDocumentElement().getAttribute("version");
		XmlSchema xmlSchema = new XmlSchemaCollection().read(document, null);

		Schema schema = new Schema();
		// DOM getAttribute returns an empty string for a missing attribute, so an absent version
		// is stored as null.
		schema.setVersion(version.length() > 0 ? version : null);
		Iterator types = xmlSchema.getSchemaTypes().getValues();
		while (types.hasNext()) {
			XmlSchemaType type = (XmlSchemaType) types.next();
			schema.elementTypes.put(type.getName(), toElementType(type));
		}
		// This is added after the loop, so "integer" maps to NUMBER even if the schema declares a
		// type of that name. Elements typed xs:integer look it up by that local part.
		schema.elementTypes.put("integer", new ElementType(ElementType.Type.NUMBER, null));
		// The items keep document order; the schema's element table does not.
		XmlSchemaObjectCollection items = xmlSchema.getItems();
		// Only top-level xs:element items become roots. Type definitions and other items are
		// skipped.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) instanceof org.apache.ws.commons.schema.XmlSchemaElement) {
				schema.rootElements.add(toElement((org.apache.ws.commons.schema.XmlSchemaElement) items.getItem(i)));
			}
		}
		return schema;
	}

	/**
	 * Fixed names are checked first. For example, a simple type restricting a string with
	 * enumerations "Visa" and "Amex" becomes a LIST of those two items, while a restriction with
	 * only pattern facets falls through to TEXT.
	 */
	private static ElementType toElementType(XmlSchemaType type) {
		String name = type.getName();
		if (ElementType.DATE_TYPE.equals(name)) {
			return new ElementType(ElementType.Type.DATE, null);
		} else if (ElementType.MONTH_YEAR_TYPE.equals(name)) {
			return new ElementType(ElementType.Type.MONTHYEAR, null);
		} else if (ElementType.EMAIL_TYPE.equals(name)) {
			return new ElementType(ElementType.Type.EMAIL, null);
		} else if (ElementType.IMAGE_TYPE.equals(name)) {
			return new ElementType(ElementType.Type.IMAGE, null);
		}
		if (type instanceof XmlSchemaSimpleType
				&& ((XmlSchemaSimpleType) type).getContent() instanceof XmlSchemaSimpleTypeRestriction) {
			XmlSchemaObjectCollection facets =
					((XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) type).getContent()).getFacets();
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < facets.getCount(); i++) {
				if (facets.getItem(i) instanceof XmlSchemaEnumerationFacet) {
					// getValue returns an Object, so each facet value is turned into its string
					// form.
					values.add(String.valueOf(((XmlSchemaEnumerationFacet) facets.getItem(i)).getValue()));
				}
			}
			if (!values.isEmpty()) {
				return new ElementType(ElementType.Type.LIST, values);
			}
		}
		return new ElementType(ElementType.Type.TEXT, null);
	}

	private static Element toElement(org.apache.ws.commons.schema.XmlSchemaElement xmlElement) {
		// An element with an anonymous type has no type name. Its typeName is then null, which
		// Element.getElementType resolves to TEXT.
		String typeName = xmlElement.getSchemaTypeName() != null ? xmlElement.getSchemaTypeName().getLocalPart() : null;
		Element element = new Element(xmlElement.getName(), typeName, new Annotation(xmlElement));
		readFlags(element, xmlElement);
		XmlSchemaType type = xmlElement.getSchemaType();
		// Only complex types whose particle is a group, such as a sequence or choice, give
		// children; every other element is built as a leaf.
		if (type instanceof XmlSchemaComplexType
				&& ((XmlSchemaComplexType) type).getParticle() instanceof XmlSchemaGroupBase) {
			XmlSchemaObjectCollection children = ((XmlSchemaGroupBase) ((XmlSchemaComplexType) type).getParticle()).getItems();
			for (int i = 0; i < children.getCount(); i++) {
				if (children.getItem(i) instanceof org.apache.ws.commons.schema.XmlSchemaElement) {
					org.apache.ws.commons.schema.XmlSchemaElement child =
							(org.apache.ws.commons.schema.XmlSchemaElement) children.getItem(i);
					// An element whose child repeats is an array; the child is its entry.
					if (child.getMaxOccurs() > 1) {
						element.arrayElement = true;
					}
					// Recursion follows declaration order, so children keep their document order.
					element.addChildElement(toElement(child));
				}
			}
		}
		return element;
	}

	/**
	 * Every element in every appinfo is read in turn, so the last one wins. A flag missing from it
	 * returns to its default, even if an earlier element had set that flag.
	 */
	private static void readFlags(Element element, org.apache.ws.commons.schema.XmlSchemaElement xmlElement) {
		if (xmlElement.getAnnotation() == null) {
			return;
		}
		XmlSchemaObjectCollection items = xmlElement.getAnnotation().getItems();
		for (int i = 0; i < items.getCount(); i++) {
			if (!(items.getItem(i) instanceof XmlSchemaAppInfo)) {
				continue;
			}
			NodeList markup = ((XmlSchemaAppInfo) items.getItem(i)).getMarkup();
			for (int j = 0; j < markup.getLength(); j++) {
				if (markup.item(j) instanceof org.w3c.dom.Element) {
					org.w3c.dom.Element field = (org.w3c.dom.Element) markup.item(j);
					// The defaults passed here match the initial values of the same fields in
					// Element.
					element.primaryKey = flag(field, "primaryKey", false);
					element.mutableKey = flag(field, "mutableKey", false);
					element.password = flag(field, "password", false);
					element.hiddenInCategory = flag(field, "hidden", false);
					element.dashboardStat = flag(field, "dashboard", true);
					element.storeInHistory = flag(field, "history", true);
					element.showIncompleteField = flag(field, "incomplete", true);
					if (field.hasAttribute("mask")) {
						// A mask such as "-4" is parsed as an int. A non-integer value throws
						// NumberFormatException out of read.
						element.maskingValue = Integer.parseInt(field.getAttribute("mask"));
					}
					if (field.hasAttribute("maxLength")) {
						element.maxLength = Integer.parseInt(field.getAttribute("maxLength"));
					}
				}
			}
		}
	}

	private static boolean flag(org.w3c.dom.Element field, String name, boolean defaultValue) {
		// Boolean.parseBoolean gives true only for "true" in any case. Values like "yes" or "1"
		// give false, even where the default is true.
		return field.hasAttribute(name) ? Boolean.parseBoolean(field.getAttribute(name)) : defaultValue;
	}
}
