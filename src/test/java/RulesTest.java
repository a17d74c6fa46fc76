/*
 * Calls the game's own rule methods by reflection on one game, started and paused for the whole
 * class, so its thread never moves faces or shots while a test sets them up. Before each test the
 * stage is reset and lives and score go back to 3 and 0. Other fields, such as hurtFlash and the
 * ranking arrays, carry over from test to test. faces and shots return the live arrays, so writes
 * into them change the game directly.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run on a paused game through its own methods. */
public class RulesTest {
    @BeforeClass
    public static void paused() throws Exception {
        Phone.play();
        Phone.pause();
    }

    @Before
    public void newStage() throws Exception {
        Phone.call("resetStage");
        Phone.set("lives", 3);
        Phone.set("score", 0);
    }

    static Enemy[] faces() throws Exception {
        return (Enemy[]) Phone.get("faces");
    }

    static Object[] shots() throws Exception {
        return (Object[]) Phone.get("shots");
    }

    /** Fires a shot of the colour into a face of the given kind placed where the shot starts. */
    static Enemy shootAt(int colour, int column, int type, int state) throws Exception {
        // The colour goes in as a Byte to match fireShot's byte parameter, and after resetStage
        // the new shot lands in slot 0.
        Phone.call("fireShot", (byte) colour);
        Object shot = shots()[0];
        // The face sits exactly on the shot's x and y, so the two overlap and the shot must be
        // used up.
        Enemy face = new Enemy(GameCanvas.faceImages[type], (Integer) Phone.get(shot, "x"),
                (Integer) Phone.get(shot, "y"), 2, column, type, 0, (byte) state);
        faces()[0] = face;
        Phone.call("checkCollisions");
        assertNull(shots()[0]);
        return face;
    }

    static int caught() throws Exception {
        return ((Number) Phone.get("caughtCount")).intValue();
    }

    @Test
    public void circlesOverlapBelowTheSumOfTheSquaredRadii() {
        // A 19x23 shot has radius 12 and a 38x43 face radius 22: 144 + 484 = 628.
        assertTrue(GameCanvas.circlesOverlap(0, 0, 19, 23, 15, 20, 38, 43));
        // 26 apart gives 676, above 628, so no overlap; the pair above, 15 and 20 apart, gives
        // 625.
        assertFalse(GameCanvas.circlesOverlap(0, 0, 19, 23, 26, 0, 38, 43));
    }

    @Test
    public void rankingKeepsBestScoresInOrderAndIsSaved() throws Exception {
        String[] names = {"AAA", "BBB", "CCC", "DDD", "EEE"};
        int[] scores = {500, 400, 300, 200, 100};
        Phone.set("rankNames", names);
        Phone.set("rankScores", scores);
        // The arrays are changed in place; CCC's new 250 is below its own 300, so nothing moves.
        Phone.call("addRankEntry", 250, "CCC");
        assertEquals(300, scores[2]);
        // 450 beats CCC's own 300, so that entry moves up to second instead of a second CCC being
        // added.
        Phone.call("addRankEntry", 450, "CCC");
        assertArrayEquals(new String[] {"AAA", "CCC", "BBB", "DDD", "EEE"}, names);
        assertArrayEquals(new int[] {500, 450, 400, 200, 100}, scores);
        // A tie with BBB's 400 goes ahead of it, and EEE drops off the end.
        Phone.call("addRankEntry", 400, "NEW");
        assertArrayEquals(new String[] {"AAA", "CCC", "NEW", "BBB", "DDD"}, names);
        assertArrayEquals(new int[] {500, 450, 400, 400, 200}, scores);
        // 100 is below the last score, 200, so it is not entered.
        Phone.call("addRankEntry", 100, "LOW");
        assertEquals("DDD", names[4]);
        DataInputStream saved = Phone.record(2);
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], saved.readInt());
            assertEquals(names[i], saved.readUTF());
        }
    }

    @Test
    public void scoresArePaddedWithZerosOrCappedAtNines() throws Exception {
        assertEquals("001234", Phone.call("formatScore", 1234, 6));
        // 1234567 has more digits than the width of 6, so it is capped at all nines.
        assertEquals("999999", Phone.call("formatScore", 1234567, 6));
    }

    @Test
    public void aNewShotWaitsUntilTheLastIsFiftyPixelsUp() throws Exception {
        Phone.call("fireShot", (byte) 2);
        // The second shot comes too soon and takes no slot.
        Phone.call("fireShot", (byte) 1);
        assertNull(shots()[1]);
        // 51 px above playerY is past the 50 px gap, so the next shot fills slot 1.
        Phone.set(shots()[0], "y", Phone.num("playerY") - 51);
        Phone.call("fireShot", (byte) 1);
        assertEquals((byte) 1, Phone.get(shots()[1], "colorType"));
    }

    @Test
    public void matchingColourCatchesALockedFaceIsRepaintedABouncingOneGrows() throws Exception {
        shootAt(1, 1, 3, 0);
        assertNull(faces()[0]);
        assertEquals(1, caught());
        // Colour 1 on a column 3 face leaves the face in place but moves it to a column from 0 to
        // 2.
        Enemy locked = shootAt(1, 3, 3, 0);
        assertSame(locked, faces()[0]);
        assertTrue(locked.column >= 0 && locked.column <= 2);
        Phone.call("resetStage");
        // A bouncing face, state 1 and type 0, hit by colour 4 becomes type 1 with that type's
        // image, costing no life and catching nothing.
        Enemy bouncing = shootAt(4, 4, 0, 1);
        assertEquals(1, bouncing.type);
        assertSame(GameCanvas.faceImages[1], bouncing.image);
        assertEquals(3, Phone.num("lives"));
        assertEquals(0, caught());
    }

    @Test
    public void wrongColourLandingOrTouchCostALifeAndNoneLeftEndsTheGame() throws Exception {
        // Colour 0 on a column 2 face breaks it and costs a life: 3 to 2.
        shootAt(0, 2, 3, 0);
        assertNull(faces()[0]);
        assertEquals(2, Phone.num("lives"));
        Phone.set("hurtFlash", false);
        // The face at y 206 lands and costs a life, while the one at y 60 ends up with direction
        // 1.
        faces()[0] = new Enemy(GameCanvas.faceImages[3], 50, 206, 2, 1, 3, 0, (byte) 0);
        faces()[1] = new Enemy(GameCanvas.faceImages[3], 90, 60, 2, 1, 3, 0, (byte) 0);
        Phone.call("moveFaces");
        assertNull(faces()[0]);
        assertEquals(1, Phone.num("lives"));
        assertEquals(1, faces()[1].direction);
        faces()[0] = new Enemy(GameCanvas.faceImages[3], Phone.num("playerX"), Phone.num("playerY"), 0, 1, 3, 0, (byte) 0);
        Phone.call("checkPlayerHit");
        // Lives reach 0 without ending the game; the next loss, with none left, sets gameOver.
        assertEquals(0, Phone.num("lives"));
        assertEquals(false, Phone.get("gameOver"));
        Phone.set("hurtFlash", false);
        shootAt(0, 2, 3, 0);
        assertEquals(true, Phone.get("gameOver"));
    }

    @Test
    public void itemsGiveScoreAndALifePerHundredALifeOrClearTheFallingFaces() throws Exception {
        Falling[] items = (Falling[]) Phone.get("fallings");
        int x = Phone.num("playerX") + 2, y = Phone.num("playerY") + 6;
        // Starting at 90, the item's 10 points bring the bonus progress to 100, which adds a life.
        Phone.set("lifeBonusProgress", 90);
        // The image can be null here because only hits are checked; x and y put the item on the
        // player.
        items[0] = new Falling(null, x, y, 6, 0);
        Phone.call("checkFallingHits");
        assertEquals(10, Phone.num("score"));
        assertEquals(4, Phone.num("lives"));
        assertNull(items[0]);
        items[0] = new Falling(null, x, y, 6, 1);
        Phone.call("checkFallingHits");
        assertEquals(5, Phone.num("lives"));
        faces()[0] = new Enemy(GameCanvas.faceImages[3], 30, 40, 2, 1, 3, 0, (byte) 0);
        faces()[1] = new Enemy(GameCanvas.faceImages[5], 90, 40, 2, 1, 4, 0, (byte) 0);
        faces()[2] = new Enemy(GameCanvas.faceImages[0], 150, 40, 2, 1, 0, 1, (byte) 1);
        // Type 2 removes the falling faces, state 0, counting each one as caught, and leaves the
        // bouncing face, state 1.
        items[0] = new Falling(null, x, y, 6, 2);
        Phone.call("checkFallingHits");
        assertNull(faces()[0]);
        assertNull(faces()[1]);
        assertNotNull(faces()[2]);
        assertEquals(2, caught());
    }
}
