package co.obvanex.model.website.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import co.obvanex.model.website.test.SmartGWTDataSourceGenerator.FBFieldType;

public class SmartGWTDataSourceGeneratorTest {

	/** a DATE column (RDB$FIELD_TYPE 12), which has no type of its own in the generator */
	@Test
	public void aColumnOfATypeWithNoConstantGetsATextField() {
		assertEquals(" <field name=\"opened_on\" type=\"text\" />", FBFieldType.getSmartGwtFieldXmlLine("opened_on", 12, 4, 0, true));
	}
}
