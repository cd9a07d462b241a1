import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Drives a canvas frame by frame on MicroEmulator's headless device. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSOFT = -6, RSOFT = -7, FIRE = Canvas.KEY_NUM5;

    final TowerDefenseCanvas canvas;
    private final Graphics g;

    static TowerDefenseMidlet boot() {
        if (TowerDefenseMidlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "TowerDefenseMidlet"});
        }
        for (int i = 0; i < 200 && current() == null; i++) {
            sleep(20);
        }
        return TowerDefenseMidlet.instance;
    }

    static Object current() {
        return TowerDefenseMidlet.instance == null ? null : Display.getDisplay(TowerDefenseMidlet.instance).getCurrent();
    }

    Play() {
        canvas = make();
        g = Image.createImage(240, 320).getGraphics();
        frames(1);
    }

    /** A new canvas, once its own thread has begun its loop. */
    static TowerDefenseCanvas make() {
        boot();
        TowerDefenseCanvas c = new TowerDefenseCanvas();
        sleep(150);
        return c;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(g);
        }
    }

    void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    int state() {
        return get("gameState");
    }

    int page() {
        return get("pageAnimationCounter");
    }

    int get(String name) {
        return ((Number) field(canvas, name)).intValue();
    }

    Object field(String name) {
        return field(canvas, name);
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
