/*
 * Plays whole games through Phone and checks the scenes a game passes: intro 16, loading 2, the
 * stage screens 9 and 11, play 10, fail 12, game menu 14, name entry 15 and ranking 7. Game state
 * is only rewritten while the game thread rests: the test pauses, sets fields, then resumes with
 * the star key. The players array is read as the music loop at index 0, the fail jingle at 1 and
 * the win jingle at 2.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A game from its start to its end: jobs 7 to 15. */
public class PlayTest {
    /** Clears the stage's faces while the game rests, as if the wave were caught. */
    static void clearWave(int stage) throws Exception {
        Phone.pause();
        GameCanvas.stage = stage;
        // A spawning stage with no faces left is the state the loop takes as a caught wave.
        Phone.set("stageSpawning", true);
        Phone.set("faces", new Enemy[10]);
        Phone.resume();
    }

    /** Takes the last life while the game rests and waits for the fail scene. */
    static void loseAllLives() throws Exception {
        Phone.pause();
        Phone.set("lives", 0);
        Phone.resume();
        Phone.awaitScene(12);
    }

    static Player player(int i) throws Exception {
        return ((Player[]) Phone.get("players"))[i];
    }

    /** A player that has been started reports STARTED, or CLOSED once a jingle has ended. */
    static boolean played(int i) throws Exception {
        int state = player(i).getState();
        return state == Player.STARTED || state == Player.CLOSED;
    }

    @Test
    public void firstStartShowsTheIntroThenLoadsTheStage() throws Exception {
        Phone.title();
        Phone.press(Phone.FIRE);
        // The first FIRE after a new launch shows the intro, scene 16, and FIRE again starts
        // loading, scene 2.
        assertEquals(16, Phone.num("scene"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("scene"));
        Phone.awaitScene(9);
        assertNotNull(Phone.get("roleImage"));
        assertNotNull(player(0));
        assertNotNull(player(1));
        assertNotNull(player(2));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, Phone.num("scene"));
        // LEFT_SOFT opens the game menu, and two ups from item 0 wrap to item 3, which goes back
        // to the title.
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(4, Phone.num("scene"));
        // A second start skips the intro and goes straight to loading.
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.num("scene"));
    }

    @Test
    public void playerWalksSwitchesLanesAndCatchesAFaceOfItsColour() throws Exception {
        Phone.play();
        // fixedY carries eight fraction bits, so >> 8 gives pixels; above 10 the first face has
        // begun to fall.
        Phone.await("a falling face", () -> RulesTest.faces()[0] != null && RulesTest.faces()[0].fixedY >> 8 > 10);
        // The HUD: the info bar, with the lives digits at x 70 to 92.
        assertEquals(MenuTest.colour((Image) Phone.get("infoImage"), 0, 0), MenuTest.pixel(2, 2));
        // With 3 lives, the first lives digit is drawn from num3Image.
        assertEquals(MenuTest.colour((Image) Phone.get("num3Image"), 0, 0), MenuTest.pixel(85, 8));
        int x = Phone.num("playerX");
        Phone.hold(Phone.LEFT);
        Phone.await("a step left", () -> Phone.num("playerX") < x);
        Phone.release(Phone.LEFT);
        int left = Phone.num("playerX");
        Phone.hold(Canvas.KEY_NUM6);
        Phone.await("a step right", () -> Phone.num("playerX") > left);
        Phone.release(Canvas.KEY_NUM6);
        // Lanes run from 0 to 3, where UP adds one and DOWN takes one away, wrapping: 1, then 0
        // and 3, then UP wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(1, Phone.num("lane"));
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(3, Phone.num("lane"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("lane"));
        Phone.press(Phone.UP); // lane 1 throws colour 1

        Phone.pause();
        Enemy[] faces = new Enemy[10];
        // A type 3 face in column 1, state 0, placed 7 px right of the player at y 100, where the
        // colour 1 shot can catch it.
        faces[0] = new Enemy(GameCanvas.faceImages[3], Phone.num("playerX") + 7, 100, 2, 1, 3, 0, (byte) 0);
        Phone.set("faces", faces);
        Phone.resume();
        Phone.press(Phone.FIRE);
        // Polled, since the shot needs game ticks to reach the face.
        Phone.await("the catch", () -> ((Number) Phone.get("caughtCount")).intValue() == 1);
        assertEquals(3, Phone.num("lives"));
    }

    @Test
    public void clearedWaveAdvancesTheStageWithTheBackgroundOfItsThree() throws Exception {
        Phone.play();
        Phone.pause();
        GameCanvas.stage = 2;
        Phone.set("caughtCount", 20);
        Phone.set("faces", new Enemy[10]);
        Phone.resume();
        // Stage 2 with 20 caught and no faces makes the loop begin spawning the wave, whose first
        // face bounces, state 1.
        Phone.await("the wave", () -> (Boolean) Phone.get("stageSpawning"));
        assertEquals(1, RulesTest.faces()[0].state);
        clearWave(2);
        Phone.awaitScene(11);
        Phone.awaitScene(9);
        // Stage 3 lies in the second group of three, which uses back1.png.
        assertEquals(3, GameCanvas.stage);
        Image back = (Image) Phone.get("backgroundImage");
        assertEquals(MenuTest.colour(Image.createImage("/back1.png"), 0, 0), MenuTest.colour(back, 0, 0));
    }

    @Test
    public void finalStageScrollsTheStoryThenAsksForAName() throws Exception {
        Phone.play();
        Phone.set("score", 500);
        // Score 500 earns a ranking place, and clearing stage 8 leads into the story on scene 11.
        clearWave(8);
        Phone.awaitScene(11);
        Phone.press(Phone.FIRE);
        // FIRE is ignored until the story has scrolled to its end.
        assertEquals(11, Phone.num("scene"));
        // The story's last line stops 30 px above the bottom: 7 lines of 20 px, plus 30.
        Phone.await("the story", () -> Phone.num("creditsScroll") >= 170);
        Phone.press(Phone.FIRE);
        assertEquals(15, Phone.num("scene"));
    }

    @Test
    public void lastLifeLostEndsTheGameWithTheFailAnimation() throws Exception {
        Phone.play();
        Phone.pause();
        Phone.set("lives", 1);
        Enemy[] faces = new Enemy[10];
        // Speed 0 keeps the face where it was put, on the player, so the loop counts a touch.
        faces[0] = new Enemy(GameCanvas.faceImages[3], Phone.num("playerX"), 190, 0, 1, 3, 0, (byte) 0);
        Phone.set("faces", faces);
        Phone.resume();
        Phone.awaitScene(12);
        assertEquals(0, Phone.num("lives"));
        assertNull("the touched face breaks", RulesTest.faces()[0]);
        Phone.press(Phone.FIRE);
        // FIRE is ignored until the fail animation has run its ticks.
        assertEquals(12, Phone.num("scene"));
        Phone.await("the fail animation", () -> Phone.num("tick") >= 10);
        assertTrue(played(1));
        Phone.press(Phone.FIRE);
        // With score 0 the game goes straight to the ranking, scene 7, not to name entry.
        assertEquals(7, Phone.num("scene"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, Phone.num("scene"));
    }

    @Test
    public void nameEntryPicksWrappingLettersAndSavesTheRanking() throws Exception {
        Phone.play();
        Phone.set("score", 120);
        loseAllLives();
        Phone.await("the fail animation", () -> Phone.num("tick") >= 10);
        // Score 120 earns a place, so FIRE after the animation opens name entry, 15.
        Phone.press(Phone.FIRE);
        assertEquals(15, Phone.num("scene"));
        // Letters are polled, since a change shows after the key returns. RIGHT steps A to B,
        // LEFT_SOFT moves to the next letter, LEFT wraps A to Z and RIGHT wraps Z to A.
        Phone.press(Phone.RIGHT);
        Phone.await("B", () -> (Character) Phone.get("nameChar0") == 'B');
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT);
        Phone.await("Z", () -> (Character) Phone.get("nameChar1") == 'Z');
        Phone.press(Phone.RIGHT);
        Phone.await("A", () -> (Character) Phone.get("nameChar1") == 'A');
        Phone.press(Phone.LEFT_SOFT, Phone.LEFT);
        Phone.await("Z", () -> (Character) Phone.get("nameChar2") == 'Z');
        // LEFT_SOFT on the third letter saves BAZ with 120, first both in the ranking and in
        // record 2.
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitScene(7);
        assertEquals("BAZ", ((String[]) Phone.get("rankNames"))[0]);
        java.io.DataInputStream ranking = Phone.record(2);
        assertEquals(120, ranking.readInt());
        assertEquals("BAZ", ranking.readUTF());
    }

    @Test
    public void gameMenuResumesShowsHelpTogglesSoundAndLeaves() throws Exception {
        Phone.play();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(14, Phone.num("scene"));
        // Menu items run resume 0, help 1, sound 2 and exit 4. Back from help returns with item 1
        // still selected, so one DOWN reaches sound.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(6, Phone.num("scene"));
        Phone.press(Phone.DOWN, Phone.RIGHT_SOFT);
        assertEquals(14, Phone.num("scene"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(false, Phone.get("soundOn"));
        Phone.press(Phone.FIRE);
        assertEquals(true, Phone.get("soundOn"));
        // From item 2, two ups reach resume, 0, which returns to play.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(10, Phone.num("scene"));
        // RIGHT_SOFT also closes the menu back to play.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(10, Phone.num("scene"));
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(4, Phone.num("scene"));
    }

    @Test
    public void pausedOrHiddenGameResumesOnlyOnStar() throws Exception {
        Phone.play();
        // pauseApp drops screenState to 0, and while it stays 0, FIRE and LEFT_SOFT neither act
        // nor open the menu.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(0, Phone.num("screenState"));
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(0, Phone.num("screenState"));
        assertEquals(10, Phone.num("scene"));
        Phone.resume();
        assertEquals(1, Phone.num("screenState"));
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another screen hides the canvas, which pauses the game; this is polled because
        // it lands after the event.
        Phone.onEventThread(() -> display.setCurrent(new Form("call")));
        Phone.await("the pause", () -> Phone.num("screenState") == 0);
        Phone.onEventThread(() -> display.setCurrent(Phone.canvas));
        Phone.await("the canvas", () -> Phone.canvas.isShown());
        // Being shown again doesn't resume the game; only the star key does.
        assertEquals(0, Phone.num("screenState"));
        Phone.resume();
        assertEquals(1, Phone.num("screenState"));
    }

    @Test
    public void musicLoopsInPlayJinglesPlayAndNothingPlaysWithSoundOff() throws Exception {
        Phone.play();
        assertEquals(Player.STARTED, player(0).getState());
        // Clearing stage 0 plays the win jingle, player 2.
        clearWave(0);
        Phone.awaitScene(11);
        Phone.await("the win jingle", () -> played(2));
        Phone.awaitScene(9);
        // FIRE begins play and LEFT_SOFT opens the game menu.
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT); // sound off, back to play
        assertEquals(10, Phone.num("scene"));
        // With sound off, the music loop is stopped and the fail jingle below never starts.
        assertFalse(played(0));
        loseAllLives();
        Phone.await("the fail animation", () -> Phone.num("tick") >= 1);
        assertFalse(played(1));
    }
}
