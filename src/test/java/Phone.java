/*
 * Runs the game in MicroEmulator's headless runner and gives tests one handle, the static canvas.
 * Every key, field and method helper acts on it, so start, relaunch or title must run first. Key
 * presses and paints go onto the emulator's event thread through callSerially and a latch, so the
 * test thread blocks until the game has handled them. Conditions on the game's state are polled
 * with a 30 second limit. Fields and methods are read, written and called by reflection, which
 * reaches private members.
 */
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does, in MicroEmulator's headless runner, presses keys on its canvas
 * on the emulator's event thread and reads or sets what the game holds.
 */
final class Phone {
    /**
     * Raw key codes handed straight to keyPressed; the tests rely on the game reading these
     * negative values as the soft keys, the arrows and fire.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Unlike BooleanSupplier, ok may throw, so await lambdas can call the reflective getters
     * directly.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    static GameCanvas canvas;

    /** Starts the MIDlet with a new, empty record store and waits for its canvas. */
    static GameCanvas start() throws Exception {
        // Field.set widens a boxed value but never narrows it, so the value is given as a Byte.
        if (canvas != null) set("screenState", (byte) 0); // the last test's game stays still
        // In-memory record storage gives each launch an empty store. The system class loader loads
        // GameMIDlet, so its classes are the ones this code casts to and whose statics it sets.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        return shown();
    }

    /** Starts the MIDlet again on the same host and record store, as its launcher does. */
    static GameCanvas relaunch() throws Exception {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return shown();
    }

    private static GameCanvas shown() throws Exception {
        GameCanvas last = canvas;
        // Waiting for a canvas other than the last one keeps a relaunch from returning the old
        // screen; on the first start last is null.
        await("the game canvas", () -> current() instanceof GameCanvas && current() != last);
        canvas = (GameCanvas) current();
        return canvas;
    }

    static Object current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null
                : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the MIDlet and skips the splash to the title menu. */
    static void title() throws Exception {
        start();
        press(FIRE);
        awaitScene(4);
    }

    /** Starts a new game from the title menu and waits for play. */
    static void play() throws Exception {
        title();
        // FIRE on the start item, then FIRE again, passes the intro, scene 16, into loading and
        // then scene 9; one more FIRE begins play, scene 10.
        press(FIRE, FIRE);
        awaitScene(9);
        press(FIRE);
        awaitScene(10);
    }

    /** Presses and releases each key in turn. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Press and release share one task, so the game handles both before the next key.
            onEventThread(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            });
        }
    }

    static void hold(int key) throws Exception {
        // Only the press is sent, so the key stays down across game ticks until release is called.
        onEventThread(() -> canvas.keyPressed(key));
    }

    static void release(int key) throws Exception {
        onEventThread(() -> canvas.keyReleased(key));
    }

    /** Runs on the emulator's event thread, where keys and paint are served one at a time. */
    static void onEventThread(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                r.run();
            } finally {
                // Counted down in finally, so a task that throws doesn't leave the caller waiting
                // the full 30 seconds.
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("the event thread did not answer");
    }

    /** Hides the canvas, as the phone does, and waits until the game thread rests. */
    static void pause() throws Exception {
        onEventThread(() -> canvas.hideNotify());
        Thread game = (Thread) get("thread");
        // TIMED_WAITING is taken as the loop sleeping between ticks, the point where its fields
        // are rewritten.
        await("the game thread to rest", () -> game.getState() == Thread.State.TIMED_WAITING);
    }

    static void resume() throws Exception {
        press(Canvas.KEY_STAR);
    }

    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static void awaitScene(int scene) throws Exception {
        await("scene " + scene, () -> num("scene") == scene);
    }

    static Object get(String name) throws Exception {
        return get(canvas, name);
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        return field(o.getClass(), name).get(o);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(GameCanvas.class, name).set(canvas, value);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Calls one of the game's own methods by name. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // The first method with that name and argument count is taken. invoke unboxes the
            // arguments, so a byte parameter needs a Byte, as fireShot is given.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a record of the game's record store. */
    static DataInputStream record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("GameRecord", false);
        try {
            // The stream holds getRecord's bytes, so the store can close before they are read.
            return new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(id)));
        } finally {
            rs.closeRecordStore();
        }
    }
}
