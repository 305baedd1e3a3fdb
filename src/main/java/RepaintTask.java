/*
 * Repaints one board canvas and queues a new copy after the board's animation delay, so repaints
 * keep repeating on that timer.
 */
import java.util.TimerTask;

//界面重绘任务
final class RepaintTask extends TimerTask {
    private final BoardCanvas canvas;

    RepaintTask(BoardCanvas in_c) {
        canvas = in_c;
    }

    public final void run() {
        canvas.repaint();
        BoardCanvas.getAnimTimer(canvas).schedule(new RepaintTask(canvas), BoardCanvas.getAnimDelay(canvas));
    }
}
