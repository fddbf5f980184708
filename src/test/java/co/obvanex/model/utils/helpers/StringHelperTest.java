package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

	/** a screen line's {token,width} tag, as the stock-take device's screens use it */
	@Test
	public void aWidthTagWiderThanTheValueAndTwentyIsPaddedToItsWidth() {
		String line = StringHelper.replaceWidthSpecifiedToken("[{VADESCRIPTIONA,30}]", "VADESCRIPTIONA", "Blue Mug");

		assertEquals("[Blue Mug                      ]", line);
		assertEquals(32, line.length());
	}
}
