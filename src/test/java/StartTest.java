import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void soundQuestionThenMenu() {
		Phone.start();
		assertEquals("TitleScreen", Phone.access().getDisplayAccess().getCurrent().getClass().getName());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitForMode(0);
	}
}
