import java.util.TimerTask;

final class BlinkTask extends TimerTask {
   private final MainCanvas screen;

   BlinkTask(MainCanvas mainCanvas) {
      this.screen = mainCanvas;
   }

   /**
    * Alternates on each run between clearing the scroll flag with a repaint and setting it and
    * sliding the banner down. It then schedules itself again, so the task keeps repeating.
    */
   public final void run() {
      if(MainCanvas.isScrolling(this.screen)) {
         MainCanvas.setScrolling(this.screen, false);
         this.screen.repaint();
      } else {
         MainCanvas.setScrolling(this.screen, true);
         MainCanvas.scrollBanner(this.screen);
      }

      MainCanvas.getTimer(this.screen).schedule(new BlinkTask(this.screen), MainCanvas.getDelay(this.screen));
   }
}
