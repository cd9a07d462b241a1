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
    private final Image screen = Image.createImage(240, 320);
    private final Graphics g = screen.getGraphics();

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
        this(make());
    }

    private Play(TowerDefenseCanvas c) {
        canvas = c;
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

    /** Start Game, then Continue; on the activation screen the stand-in is set to paid. Ends in the shop. */
    void toShop() {
        press(FIRE);
        press(LSOFT);
        if (state() == 100) {
            sendPaid();
            // back on the level list, where the Continue still held goes on to the shop
            frames(3);
        }
    }

    /** On the activation screen, with the stand-in set to paid: the left soft key, then the sends to their end. */
    void sendPaid() {
        Loader.answer = 0;
        canvas.keyPressed(LSOFT);
        frames(1);
        canvas.keyReleased(LSOFT);
        for (int i = 0; i < 200 && (get("roleLevel") < 2 || get("markerFlag") != 1); i++) {
            sleep(5);
        }
        sleep(50);
    }

    /** From the shop into the map, past its opening transition. */
    void toMap() {
        toShop();
        press(LSOFT);
        frames(12);
    }

    /** Where a wave has ended meanwhile, the between-wave shop's left soft key starts the next. */
    void onMap() {
        for (int i = 0; i < 20 && page() == 9; i++) {
            press(LSOFT);
        }
    }

    void move(int key) {
        onMap();
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(2);
    }

    void goTo(int x, int y) {
        while (get("characterX") != x) {
            move(get("characterX") < x ? RIGHT : LEFT);
        }
        while (get("characterY") != y) {
            move(get("characterY") < y ? DOWN : UP);
        }
    }

    /** Builds a tower of the type at the cursor; false, back on the map, when refused. */
    boolean build(int type) {
        onMap();
        press(LSOFT);
        while (get("buildMenuIndex") != 0) {
            press(LEFT);
        }
        press(LSOFT);
        while (get("selectedTowerType") != type) {
            press(DOWN);
        }
        return confirm();
    }

    boolean upgrade() {
        press(LSOFT);
        press(LSOFT);
        return confirm();
    }

    private boolean confirm() {
        press(LSOFT);
        if (!((Boolean) field("showCannotFinish")).booleanValue()) {
            return true;
        }
        press(RSOFT);
        press(RSOFT);
        return false;
    }

    /** Surrounds the exit point (15, 2) of map01 with towers, so each wave stays there until killed. */
    void trapExit(int type) {
        int[][] cells = {{16, 2}, {15, 3}, {14, 2}, {15, 1}};
        for (int i = 0; i < cells.length; i++) {
            goTo(cells[i][0], cells[i][1]);
            build(type);
        }
    }

    /** Plays on until the wave ends in the between-wave shop, the failure or the victory screen. */
    void playWave() {
        for (int i = 0; i < 100000 && page() != 9 && page() != 13 && page() != 14; i++) {
            frames(1);
        }
        frames(12);
    }

    /** The colour the last frame shows at a point, without alpha. */
    int rgb(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    /** True once the MIDlet is destroyed and no canvas loop runs any more. */
    static boolean gameEnded() {
        for (int i = 0; i < 100; i++) {
            boolean looping = false;
            java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
            while (it.hasNext()) {
                StackTraceElement[] st = (StackTraceElement[]) it.next();
                for (int k = 0; k < st.length; k++) {
                    looping |= st[k].getClassName().equals("TowerDefenseCanvas") && st[k].getMethodName().equals("run");
                }
            }
            if (!looping && TowerDefenseMidlet.instance == null) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    int[][] enemies() {
        return (int[][]) field("enemyInfo");
    }

    int[][][] towers() {
        return (int[][][]) field("towerGrid");
    }

    int state() {
        return get("gameState");
    }

    int page() {
        return get("subState");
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
