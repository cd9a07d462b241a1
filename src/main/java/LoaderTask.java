/**
 * Raises the canvas's roleLevel one step per successful Loader call until it reaches
 * requiredRoleLevel, saving after each step; nothing runs unless markerFlag starts nonzero.
 */
final class LoaderTask implements Runnable {
    private final TowerDefenseCanvas canvas;

    LoaderTask(TowerDefenseCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (canvas.markerFlag != 0) {
            Loader loader = new Loader();
            while (canvas.roleLevel < canvas.requiredRoleLevel) {
                canvas.markerFlag = loader.load((byte) 14);
                // A nonzero result is kept in markerFlag, isLoader becomes 2, and loading stops.
                if (canvas.markerFlag != 0) {
                    canvas.isLoader = 2;
                    return;
                }
                canvas.roleLevel++;
                canvas.markerFlag = 1;
                canvas.saveRole();
            }
        }
    }
}
