package GarraRia;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's headless host, in this JVM, and reaches the game through the
 * MIDlet's own class loader: the classes a test sees are the ones the program runs.
 */
public abstract class GameHarness {
    static ClassLoader loader;

    static synchronized void boot() throws Exception {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"GarraRia.ShiningOnlineMIDlet"});
        until(5000, new Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != null; } });
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        until(30000, new Check() { public boolean ok() throws Exception { return isScreen("TitleScreen"); } });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; current screen: " + name(screen()));
            }
            Thread.sleep(50);
        }
    }

    static Class<?> cls(String name) throws Exception {
        return Class.forName("GarraRia." + name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object stat(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    static void setStat(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    /** Calls the public or declared method with that name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Object self = target instanceof Class ? null : target;
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object player() throws Exception {
        return stat("GameHost", "player");
    }

    static Object canvas() throws Exception {
        return stat("GameHost", "gameCanvas");
    }

    static Object screen() throws Exception {
        return loader == null || canvas() == null ? null : get(canvas(), "currentScreen");
    }

    static String name(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    static boolean isScreen(String simpleName) throws Exception {
        return name(screen()).equals(simpleName);
    }

    static void waitScreen(final String simpleName) throws Exception {
        until(15000, new Check() { public boolean ok() throws Exception { return isScreen(simpleName); } });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Title menu, first entry, the opening text, then map 1's info panel and the map. */
    static Object newGame() throws Exception {
        boot();
        key(-2);
        key(-6);
        until(5000, new Check() { public boolean ok() throws Exception { return num(screen(), "state") == 3; } });
        Thread.sleep(500);
        key(-6);
        waitScreen("TextPanel");
        key(-6);
        waitScreen("MapScreen");
        return screen();
    }

    /** One press of a raw key code, then the canvas's 400 ms guard between presses. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(30);
        display().keyReleased(code);
        Thread.sleep(450);
    }

    /** Holds a key down for ms, so that the map's key poll sees it. */
    static void hold(int code, long ms) throws Exception {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        Thread.sleep(450);
    }

    /** One quick arrow press: the map's key poll takes it as one (now and then two) 4 px steps. */
    static void tap(int code) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Thread.sleep(70);
    }

    /** Walks along one axis until the hero's foot is exactly on that column (across) or row. */
    static void go(boolean across, int tile) throws Exception {
        Object s = get(get(stat("GameHost", "gameScene"), "heroSprite"), "sprite");
        for (int i = 0; i < 80; i++) {
            int p = across ? num(s, "x") : num(s, "y") + 16;
            if (p == tile * 16) {
                Thread.sleep(450);
                return;
            }
            tap(across ? (p < tile * 16 ? -4 : -3) : (p < tile * 16 ? -2 : -1));
        }
        fail("hero stuck");
    }

    /** Pushes an arrow until another screen takes over (an NPC's script). */
    static void push(int code) throws Exception {
        for (int i = 0; i < 60 && isScreen("MapScreen"); i++) {
            tap(code);
        }
        Thread.sleep(450);
    }

    /** Confirms (dialog pages, panels) until the screen is that class. */
    static void confirmUntil(String screen) throws Exception {
        for (int i = 0; i < 12 && !isScreen(screen); i++) {
            key(-6);
        }
        waitScreen(screen);
    }
}
