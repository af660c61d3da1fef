import static org.junit.Assert.*;

import org.junit.Test;

/** With the application property HTTP: OFF the online item is gone from the main menu. */
public class OnlineOffTest extends Phone {
    @Test
    public void httpOffHidesTheOnlineItem() throws Exception {
        // The property is appended to the JAD; five items remain, none of them string 53.
        toMainMenu("HTTP: OFF");
        assertEquals(5, GameManager.itemLabels.length);
        for (int i = 0; i < GameManager.itemLabels.length; i++)
            assertNotEquals(GameResources.getString(53), GameManager.itemLabels[i]);
        // DOWN 2 now reaches Help, which is menu 6.
        press(DOWN, 2);
        press(FIRE);
        scene(2);
        assertEquals("the third item is Help now", 6, GameManager.menuIndex);
    }
}
