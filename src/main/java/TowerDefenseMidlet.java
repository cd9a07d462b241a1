/*
 * Shows a new TowerDefenseCanvas on first start and keeps a static reference to the MIDlet;
 * pausing remembers the current screen so a later startApp restores it instead of creating another
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TowerDefenseMidlet extends MIDlet {
    public static TowerDefenseMidlet instance;
    private Displayable savedDisplayable = null;

    public TowerDefenseMidlet() {
        instance = this;
    }

    public void startApp() {
        // This is set only by pauseApp, so the first start always builds the canvas.
        if (savedDisplayable != null) {
            Display.getDisplay(this).setCurrent(savedDisplayable);
            return;
        }
        instance = this;
        TowerDefenseCanvas gameCanvas = new TowerDefenseCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
        savedDisplayable = Display.getDisplay(this).getCurrent();
    }

    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
    }
}
