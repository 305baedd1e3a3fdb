/*
 * Shows the board's banner, slides it in, then reschedules itself on the shake timer so this
 * repeats every shake delay.
 */
import java.util.TimerTask;

final class ShakeTask extends TimerTask {
   private final BoardCanvas game;

   ShakeTask(BoardCanvas canvas) {
      this.game = canvas;
   }

   public final void run() {
      BoardCanvas.showBanner(this.game, true);
      BoardCanvas.scrollBanner(this.game);
      BoardCanvas.getShakeTimer(this.game).schedule(new ShakeTask(this.game), BoardCanvas.getShakeDelay(this.game));
   }
}
