package co.obvanex.model.datanavigation;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class EditElementDatetimeTest {

	/** a datetime field shown and read back in its element's pattern, as an edit form does, keeps its time */
	@Test
	public void theTimeOfADatetimeValueSurvivesItsPattern() throws Exception {
		Timestamp offerStart = Timestamp.valueOf("2024-03-05 14:30:00");
		EditElementDatetime element = new EditElementDatetime(null, "offer_start", offerStart);

		SimpleDateFormat shown = new SimpleDateFormat(element.getPattern());

		assertEquals(offerStart.getTime(), shown.parse(shown.format(element.getValue())).getTime());
	}
}
