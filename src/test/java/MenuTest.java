/*
 * Drives the splash and the title menu of a freshly launched game through Phone. Each test presses
 * keys and asserts the game's scene, selection, scroll and sound fields, read by reflection.
 * Screen checks paint the canvas into an off-screen image on the event thread and compare one
 * pixel with a known image's corner colour. Persistence tests write or read the GameRecord store,
 * where record 1 holds the sound flag and record 2 the ranking, then relaunch to see what the game
 * reads back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The splash, the title menu and what it opens: jobs 1 to 6. */
public class MenuTest {
    /** The colour the canvas paints at (x, y). */
    static int pixel(int x, int y) throws Exception {
        Image screen = Image.createImage(176, 220);
        // Painting on the event thread keeps it from running between a key's press and its
        // release.
        Phone.onEventThread(() -> Phone.canvas.paint(screen.getGraphics()));
        return colour(screen, x, y);
    }

    static int colour(Image image, int x, int y) {
        int[] rgb = new int[1];
        // A 1 by 1 region with scan length 1 reads only the ARGB value at (x, y).
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void launchShowsTwoLogosThenAKeyOpensTheTitleMenu() throws Exception {
        Phone.start();
        // Both logos are taken before any key is pressed, since leaving the splash clears the
        // field.
        Image first = (Image) Phone.get("logoImageA"), second = (Image) Phone.get("logoImageB");
        assertEquals(3, Phone.num("scene"));
        assertEquals(colour(first, 0, 0), pixel(88, 110));
        Phone.await("the second logo", () -> Phone.num("timer") >= 10);
        assertEquals(colour(second, 0, 0), pixel(88, 110));
        Phone.press(Phone.FIRE);
        // The key ends the splash at once, well before its 31 ticks run out.
        assertTrue(Phone.num("timer") >= 30 || Phone.num("scene") == 4);
        Phone.awaitScene(4);
        assertNull(Phone.get("logoImageA"));
    }

    @Test
    public void titleMenuWrapsThroughStartHelpSoundRankingExit() throws Exception {
        Phone.title();
        int[] items = new int[6];
        for (int i = 0; i < items.length; i++) {
            items[i] = Phone.num("selectedItem");
            Phone.press(Phone.DOWN);
        }
        assertArrayEquals(new int[] {0, 2, 4, 5, 6, 0}, items);
        // The loop left item 2 selected, so two ups go 2, 0, 6.
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(6, Phone.num("selectedItem"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num("selectedItem"));
        // LEFT steps back the way UP does, 0 then 6 then 5, and LEFT_SOFT opens item 5, the
        // ranking, as scene 7.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(5, Phone.num("selectedItem"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(7, Phone.num("scene"));
    }

    @Test
    public void helpScrollsWithinItsTextAndGoesBack() throws Exception {
        Phone.title();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(6, Phone.num("scene"));
        // UP at the top leaves the offset at its upper limit, 40.
        Phone.press(Phone.UP);
        assertEquals(40, Phone.num("scrollOffset"));
        for (int i = 0; i < 30; i++) Phone.press(Phone.DOWN);
        // 20 lines of 20 px stop once the last one is at the bottom line, 180.
        assertEquals(180 - 20 * 20, Phone.num("scrollOffset"));
        for (int i = 0; i < 30; i++) Phone.press(Phone.UP);
        assertEquals(40, Phone.num("scrollOffset"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.num("scene"));
    }

    @Test
    public void soundToggleIsSavedOnExitAndReadAtTheNextLaunch() throws Exception {
        Phone.title();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, Phone.num("scene"));
        Phone.press(Phone.FIRE);
        assertEquals(false, Phone.get("soundOn"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(true, Phone.get("soundOn"));
        Phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals(4, Phone.num("scene"));
        // The title still has item 4 selected, so two downs reach exit, 6, and its FIRE saves the
        // flag before the relaunch reads it.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.relaunch();
        assertEquals(false, Phone.get("soundOn"));
    }

    @Test
    public void rankingShowsTheTopFiveOfTheRecordStore() throws Exception {
        Phone.title();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] names = {"ZED", "AMY", "BOB", "CAT", "DAN"};
        for (int i = 0; i < 5; i++) {
            out.writeInt(500 - i * 100);
            out.writeUTF(names[i]);
        }
        // Opened with false, so the store made at launch must already exist; record 2 is
        // overwritten in place with five int and UTF pairs, best first.
        RecordStore rs = RecordStore.openRecordStore("GameRecord", false);
        rs.setRecord(2, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        // UP from item 0 selects exit, 6, so FIRE leaves the game and the relaunch reads the
        // written ranking.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.relaunch();
        Phone.press(Phone.FIRE);
        Phone.awaitScene(4);
        // Two ups reach the ranking: 0, 6, 5.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(7, Phone.num("scene"));
        assertArrayEquals(names, (String[]) Phone.get("rankNames"));
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, (int[]) Phone.get("rankScores"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.num("scene"));
    }

    @Test
    public void exitFromTheGameMenuSavesTheSoundFlagAndEndsTheMidlet() throws Exception {
        Phone.play();
        // LEFT_SOFT opens the game menu, and two downs from its first item reach sound.
        Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE); // sound off
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE); // exit
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        // Record 1 holds the sound flag as a single boolean.
        DataInputStream sound = Phone.record(1);
        assertFalse(sound.readBoolean());
    }
}
