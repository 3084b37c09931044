/*
 * Loads the schema bundled with the app and checks its root order and version, and how array
 * entries get an index on a clone while the schema's own elements keep their paths. It also checks
 * element types, fuzzy value matching through POPMatchingManager, and that a schema file saved in
 * the app's files folder replaces the bundled one unless it fails to parse. Every test builds its
 * own Schema through shipped(). The last test therefore sees the file it writes just before
 * calling it.
 */
package net.nordedex.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.core.FillrSchemaConfig;

import net.nordedex.helper.matching.POPMatchingManager;
import net.nordedex.helper.matching.POPMatchingProviderFields;
import net.nordedex.schema.arrays.PopArrayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A new Schema is made and loaded on each call, so nothing loaded by an earlier call or test
     * carries over.
     */
    private Schema shipped() {
        Schema schema = new Schema();
        schema.forceLoadSchema(context);
        return schema;
    }

    @Test
    public void shippedSchemaLoadsInDocumentOrderWithItsVersion() {
        Schema schema = shipped();
        List<String> roots = new ArrayList<String>();
        for (Element root : schema.getRootElements()) {
            roots.add(root.getPathKey());
        }
        // Roots come back in the order the schema document lists them, not sorted.
        assertEquals("[PersonalDetails, ContactDetails, AddressDetails, CreditCards, IdentificationDetails, Passwords]",
                roots.toString());
        assertEquals("1.0", schema.getVersion());
        assertEquals("First name", schema.getElement("PersonalDetails.FirstName").getDisplayName());
        // A root has no parent, and its parent key is null rather than an empty string.
        assertNull(schema.getElement("PersonalDetails").getParentPathKey());
    }

    @Test
    public void arrayEntriesTakeTheirIndexAndKeepTheSchemaElementAsItWas() {
        Schema schema = shipped();
        Element cards = schema.getElement("CreditCards");
        assertTrue(cards.isArrayElement());
        // An array element's first child is its entry template, flagged as a field array.
        Element card = cards.getFirstChildElement();
        assertTrue(card.isFieldArray());

        // Indexing is done on a clone; the checks at the end of this test show the schema's
        // template keeps its plain paths.
        Element copy = card.clone();
        // Passing the copy as both arguments puts index 2 on the entry and on every leaf below it,
        // e.g. NameOnCard becomes CreditCards.CreditCard[2].NameOnCard.
        copy.alterPathForArrays(copy, 2);
        assertEquals("CreditCards.CreditCard[2]", copy.getPathKey());
        // The leaf is still found by its unindexed schema path after the renaming.
        Element name = Element.findLeafElement(copy, "CreditCards.CreditCard.NameOnCard");
        assertEquals("CreditCards.CreditCard[2].NameOnCard", name.getPathKey());
        assertEquals("CreditCards.CreditCard[2]", name.getParentPathKey());
        // The formatted key strips the index again, giving the plain path that getElement takes.
        assertEquals("CreditCards.CreditCard.NameOnCard", name.getFormattedPathKey());
        assertEquals(2, name.getIndex());
        // The primary key leaf of a card entry is Number, and it carries the entry's index as
        // well.
        assertEquals("CreditCards.CreditCard[2].Number", Element.findPrimaryKeyPath(copy).getPathKey());
        // replaceIndex swaps whatever number is in the brackets, even two digits: [12] with 3
        // gives [3].
        assertEquals("CreditCards.CreditCard[3].Number", PopArrayManager.replaceIndex("CreditCards.CreditCard[12].Number", 3));

        // A leaf inside an entry takes the index on the entry, and again on an indexed copy.
        Element nickName = schema.getElement("Passwords.Password.NickName").clone();
        nickName.alterPathForArrays(nickName, 1);
        // A second call replaces the index rather than adding another, so [1] followed by 4 gives
        // [4].
        nickName.alterPathForArrays(nickName, 4);
        assertEquals("Passwords.Password[4].NickName", nickName.getPathKey());
        // An index of -1 removes the brackets and restores the plain schema path.
        nickName.alterPathForArrays(nickName, -1);
        assertEquals("Passwords.Password.NickName", nickName.getPathKey());

        assertEquals("CreditCards.CreditCard", card.getPathKey());
        assertEquals("CreditCards.CreditCard.NameOnCard", card.getFirstChildElement().getPathKey());
        Element first = schema.getElement("PersonalDetails.FirstName").clone();
        // A field outside any array has no entry to take the index, so its path is left alone.
        first.alterPathForArrays(first, 3);
        assertEquals("PersonalDetails.FirstName", first.getPathKey());
        // isAddress also holds for a leaf nested inside an entry of the other-addresses array.
        assertTrue(schema.getElement("AddressDetails.OtherAddresses.Address.Suburb").isAddress());
    }

    @Test
    public void typesResolve() {
        Schema schema = shipped();
        assertTrue(schema.isDate("PersonalDetails.BirthDate"));
        assertTrue(schema.isMonthYear("CreditCards.CreditCard.Expiry"));
        // Gender resolves to a list with fixed items, and list fields are not edited inline.
        ElementType gender = schema.getElementType(schema.getElement("PersonalDetails.Gender"));
        assertEquals(ElementType.Type.LIST, gender.type);
        assertEquals("[Male, Female]", gender.getListItems().toString());
        assertFalse(ElementType.isInlineEditingField(gender));
        // Even a group such as PersonalDetails resolves to a TEXT type.
        assertEquals(ElementType.Type.TEXT, schema.getElementType(schema.getElement("PersonalDetails")).type);
        assertTrue(schema.getElement("ContactDetails.Emails.Email.Address").isEmail());
        assertEquals(-4, schema.getElement("CreditCards.CreditCard.Number").getMaskingValue());
    }

    @Test
    public void matchersAgreeOnOneValueWrittenTwoWays() {
        Schema schema = shipped();
        // The matcher gets a provider built on the test's context before any match is asked of it.
        POPMatchingManager manager = new POPMatchingManager();
        manager.setProvider(new POPMatchingProviderFields(context));
        // Two spellings of one card type must match, two different types must not, and Dr and
        // Doctor show the same for honorifics.
        assertTrue(manager.matchElement("CreditCards.CreditCard.Type", "MasterCard", "Master Card",
                schema.getElement("CreditCards.CreditCard.Type")));
        assertFalse(manager.matchElement("CreditCards.CreditCard.Type", "Visa", "Amex",
                schema.getElement("CreditCards.CreditCard.Type")));
        assertTrue(manager.matchElement("PersonalDetails.Honorific", "Dr", "Doctor",
                schema.getElement("PersonalDetails.Honorific")));
    }

    @Test
    public void downloadedCopyWinsAndABrokenOneFallsBack() throws Exception {
        // A minimal schema, version 2.5 with a single string root, is enough to tell a saved copy
        // from the bundled 1.0 one.
        String xsd = "<?xml version=\"1.0\"?>\n<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" version=\"2.5\">\n"
                + "  <xs:element name=\"Extra\" type=\"xs:string\"/>\n</xs:schema>\n";
        // The file has to be in place before shipped() is called, because loading happens there.
        write(xsd);
        Schema schema = shipped();
        assertEquals("2.5", schema.getVersion());
        assertEquals("Extra", schema.getRootElements().get(0).getPathKey());

        // Sixty characters cut the text off inside the opening schema tag, so parsing fails and
        // the bundled version comes back.
        write(xsd.substring(0, 60));
        assertEquals("1.0", shipped().getVersion());
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE overwrites the file, so the second write replaces the first rather than
        // appending to it.
        FileOutputStream out = context.openFileOutput(FillrSchemaConfig.schema.getFileName(), Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        // Closing the stream writes the bytes out before the next load reads the file.
        out.close();
    }
}
