package net.nordedex.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The kind of value a schema type holds, and the items of an enumeration.
 */
public class ElementType implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String DATE_TYPE = "DateType";
	static final String MONTH_YEAR_TYPE = "MonthYearType";
	static final String EMAIL_TYPE = "EmailType";
	static final String IMAGE_TYPE = "ImageType";

	public static enum Type {
		TEXT, NUMBER, EMAIL, DATE, MONTHYEAR, IMAGE, LIST
	}

	public Type type;
	private final List<String> listItems;

	ElementType(Type type, List<String> listItems) {
		this.type = type;
		// Never null: a missing list becomes an empty one, so callers can iterate without a check.
		this.listItems = listItems != null ? listItems : new ArrayList<String>();
	}

	public List<String> getListItems() {
		return listItems;
	}

	/** True for values typed in place; dates, month-years, images and lists open a picker. */
	public static boolean isInlineEditingField(ElementType elementType) {
		// A null type counts as inline, the same as text.
		return elementType == null || elementType.type == Type.TEXT || elementType.type == Type.NUMBER
				|| elementType.type == Type.EMAIL;
	}

	/** True for the types whose parts are shown and stored as one value. */
	public static boolean isNonRecursiveType(String typeName) {
		// Names are compared exactly; any other name, null included, gives false.
		return DATE_TYPE.equals(typeName) || MONTH_YEAR_TYPE.equals(typeName);
	}
}
