/*
 * Runs a tile-linking puzzle on a full-screen canvas. startGame sizes the grid from the screen,
 * fillBoard lays out pairs of tile ids, and shuffleBoard mixes them until at least one pair can be
 * linked. Key presses move a cursor and select two cells. canConnect decides whether equal tiles
 * can be joined by a path with at most two turns, through empty cells or around the outside, and
 * records that path for drawing. paint both draws and advances the game: it updates the countdown,
 * ends the game on timeout and steps the link animation through state, while score, result, icons
 * and the ad banner live in static LinkIt fields.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class BoardCanvas extends Canvas {
   /**
    * Drives the paint loop: paint schedules a RepaintTask on this timer after animDelay
    * milliseconds.
    */
   private Timer animTimer = new Timer();
   private int animDelay = 1000;
   private Font font;
   private MainCanvas screen;
   private boolean selecting;
   /**
    * Runs ShakeTask, which reschedules itself every shakeDelay milliseconds (10000 by default).
    */
   private Timer shakeTimer;
   /**
    * Cleared by any key press; ShakeTask sets it again before sliding the banner in.
    */
   private boolean bannerVisible;
   private int shakeDelay;
   /**
    * Vertical pixel position of the banner's top edge while it slides in.
    */
   private int shakeOffset;
   /**
    * Cell size in pixels, shared by all instances; icons are drawn at each cell's top-left corner
    * at their own size.
    */
   public static int cellWidth;
   public static int cellHeight;
   /**
    * Margins in pixels kept free on each side when startGame computes the grid; paddingY also
    * shifts the grid down.
    */
   private static int paddingX;
   private static int paddingY;
   // -1 marks an empty cell
   private int[][] board;
   /**
    * Grid size in cells; startGame keeps rows even so fillBoard can pair cells vertically.
    */
   private int cols;
   private int rows;
   /**
    * Pixel position of the grid's top-left corner.
    */
   private int originX;
   private int originY;
   /**
    * Cell under the keyboard cursor, kept inside the grid by the movement keys.
    */
   private int cursorX;
   private int cursorY;
   /**
    * First cell chosen with FIRE, or -1 when nothing is selected.
    */
   private int selectedX;
   private int selectedY;
   /**
    * Count of cleared cells; the round is won when it reaches cols * rows.
    */
   private int matchedCount;
   /**
    * Points of the last link: the turning corners added by canConnect first, then the selected
    * cell and the cursor cell. paint draws from it while state is not 0.
    */
   private Vector path;
   private long startTime;
   /**
    * Time of the last game-logic step in paint, used to keep steps at least 100 ms apart.
    */
   private long lastTick;
   /**
    * Seconds allowed for the round; timeLeft holds the remaining whole seconds shown in the status
    * line.
    */
   private long totalTime;
   private long timeLeft;
   /**
    * 0 when idle, 1 right after a link, 2 while the link is still shown; paint moves 1 to 2 to 0,
    * one step per tick.
    */
   private int state;
   // while set, connection checks do not record path points
   private boolean searching;
   private static boolean initialized;
   /**
    * Debug log shared by all instances; startGame and playSound append to it and the '#' key shows
    * it.
    */
   private static StringBuffer logBuffer;
   /**
    * Scratch lists refilled on each two-turn search in canConnect; each holds the empty columns
    * (left, right) or rows (up, down) reachable in a straight line from A or B.
    */
   private Vector leftOfA;
   private Vector rightOfA;
   private Vector upOfA;
   private Vector downOfA;
   private Vector leftOfB;
   private Vector rightOfB;
   private Vector upOfB;
   private Vector downOfB;

   public BoardCanvas(MainCanvas mainCanvas) {
      this.shakeTimer = new Timer();
      this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.selecting = false;
      this.bannerVisible = true;
      this.shakeOffset = 0;
      this.shakeDelay = 10000;
      this.path = new Vector();
      this.leftOfA = new Vector();
      this.rightOfA = new Vector();
      this.upOfA = new Vector();
      this.downOfA = new Vector();
      this.leftOfB = new Vector();
      this.rightOfB = new Vector();
      this.upOfB = new Vector();
      this.downOfB = new Vector();
      this.setFullScreenMode(true);
      this.screen = mainCanvas;
      // The ad banner is picked only while none is loaded, so later canvases reuse
      // LinkIt.adBanner.
      String status = AdManager.getLicenseStatus(false);
      if(LinkIt.adBanner == null && status != "OK") {
         LinkIt.adBanner = AdManager.selectAd(status, 0);
      }

   }

   /**
    * Example: a 176x208 screen gives cols (176-4)/20 = 8 and rows (208-12)/20 = 9, cut to 8.
    * originX = (176-160)/2 = 8 and originY = (208-160)/2 + 6 = 30, plus 10 for the odd row, so 40.
    * The cursor starts at cell (4, 4).
    */
   public final void startGame() {
      int screenWidth = this.getWidth();
      int height = this.getHeight();
      this.selectedX = -1;
      this.selectedY = -1;
      this.matchedCount = 0;
      this.cols = (screenWidth - (paddingX << 1)) / cellWidth;
      this.rows = (height - (paddingY << 1)) / cellHeight;
      // fillBoard pairs cells vertically, so an odd row count loses one row and half a cell of its
      // height is added to the top margin below.
      boolean oddRows = false;
      if(this.rows % 2 != 0) {
         --this.rows;
         oddRows = true;
      }

      this.cursorX = this.cols / 2;
      this.cursorY = this.rows / 2;
      this.originX = (screenWidth - cellWidth * this.cols) / 2;
      this.originY = (height - cellHeight * this.rows) / 2 + paddingY;
      if(oddRows) {
         this.originY += cellHeight / 2;
      }

      appendLog(screenWidth + "x" + height + " " + this.cols + "X" + this.rows + " (" + this.originX + "," + this.originY + ") " + this.cursorX + " " + this.cursorY + " " + cellWidth + "x" + cellHeight);
      this.fillBoard();
      // Starts the banner cycle; the first ShakeTask runs after shakeDelay and then reschedules
      // itself.
      this.shakeTimer.schedule(new ShakeTask(this), this.shakeDelay);
   }

   /**
    * Fills each column top to bottom with tile ids cycling through 0 to LinkIt.iconCount - 1, two
    * vertically adjacent cells per id, so each id occurs an even number of times and the board can
    * be cleared. It then shuffles and resets clock, state, score and result, which makes it the
    * restart path for key 7 as well.
    */
   private void fillBoard() {
      int tileId = 0;
      this.board = new int[this.cols][this.rows];

      for(int x = 0; x < this.cols; ++x) {
         for(int y = 0; y < this.rows; y += 2) {
            // each tile id fills two vertically adjacent cells so every tile has a partner
            this.board[x][y + 1] = tileId;
            this.board[x][y] = tileId;
            ++tileId;
            if(tileId == LinkIt.iconCount) {
               tileId = 0;
            }
         }
      }

      this.shuffleBoard();
      // Five seconds per cell: an 8 by 8 grid gets 320 seconds.
      this.totalTime = this.cols * this.rows * 5;
      this.state = 0;
      this.matchedCount = 0;
      LinkIt.score = 0L;
      this.startTime = System.currentTimeMillis();
      LinkIt.gameResult = 0;
   }

   /**
    * Swaps every cell with a randomly chosen cell, which keeps the number of cells holding each
    * tile id unchanged. The whole pass repeats recursively until needsShuffle finds at least one
    * linkable pair.
    */
   private void shuffleBoard() {
      for(int y = 0; y < this.rows; ++y) {
         for(int x = 0; x < this.cols; ++x) {
            int tile = this.board[x][y];
            int randX = AdManager.randomInt(0, this.cols - 1);
            int randY = AdManager.randomInt(0, this.rows - 1);
            this.board[x][y] = this.board[randX][randY];
            this.board[randX][randY] = tile;
         }
      }

      if(this.needsShuffle()) {
         this.shuffleBoard();
      }

   }

   /**
    * Returns false as soon as two equal non-empty cells can be linked, true when no such pair
    * exists. Each pair is tried once: later cells in the same row, then every cell of later rows.
    * It sets searching so canConnect records no path points; the flag stays set until the FIRE
    * handler clears it.
    */
   private boolean needsShuffle() {
      this.searching = true;

      for(int y = 0; y < this.rows; ++y) {
         for(int x = 0; x < this.cols; ++x) {
            if(this.board[x][y] != -1) {
               for(int y2 = y; y2 < this.rows; ++y2) {
                  int x2;
                  if(y2 == y) {
                     for(x2 = x + 1; x2 < this.cols; ++x2) {
                        if(this.board[x2][y2] == this.board[x][y] && this.canConnect(x, y, x2, y2)) {
                           return false;
                        }
                     }
                  } else {
                     for(x2 = 0; x2 < this.cols; ++x2) {
                        if(this.board[x2][y2] == this.board[x][y] && this.canConnect(x, y, x2, y2)) {
                           return false;
                        }
                     }
                  }
               }
            }
         }
      }

      return true;
   }

   // Checks for a connection with at most two turns, recording the turning points.
   private boolean canConnect(int x1, int y1, int x2, int y2) {
      if(x1 == x2 && y1 == y2) {
         return false;
      } else if(this.isLineClear(x1, y1, x2, y2)) {
         return true;
      } else if(this.board[x1][y2] == -1 && this.isLineClear(x1, y1, x1, y2) && this.isLineClear(x2, y2, x1, y2)) {
         this.addPathPoint(x1, y2);
         return true;
      } else if(this.board[x2][y1] == -1 && this.isLineClear(x1, y1, x2, y1) && this.isLineClear(x2, y2, x2, y1)) {
         this.addPathPoint(x2, y1);
         return true;
      } else {
         // Two turns: the lists are emptied first so entries from an earlier call cannot be
         // reused.
         this.leftOfA.removeAllElements();
         this.rightOfA.removeAllElements();
         this.upOfA.removeAllElements();
         this.downOfA.removeAllElements();
         this.leftOfB.removeAllElements();
         this.rightOfB.removeAllElements();
         this.upOfB.removeAllElements();
         this.downOfB.removeAllElements();

         // Each scan walks one direction from A or B and collects empty cells until the first
         // tile. Reaching the edge adds the index just outside the grid (-1, cols or rows), which
         // lets a path run around the outside. Example: A in column 1 with column 0 empty gives
         // leftOfA = [0, -1].
         int i;
         for(i = x1 - 1; i > -2; --i) {
            if(i == -1) {
               this.leftOfA.addElement(new Integer(-1));
               break;
            }

            if(this.board[i][y1] != -1) {
               break;
            }

            this.leftOfA.addElement(new Integer(i));
         }

         for(i = x1 + 1; i <= this.cols; ++i) {
            if(i == this.cols) {
               this.rightOfA.addElement(new Integer(this.cols));
               break;
            }

            if(this.board[i][y1] != -1) {
               break;
            }

            this.rightOfA.addElement(new Integer(i));
         }

         for(i = y1 - 1; i > -2; --i) {
            if(i == -1) {
               this.upOfA.addElement(new Integer(-1));
               break;
            }

            if(this.board[x1][i] != -1) {
               break;
            }

            this.upOfA.addElement(new Integer(i));
         }

         for(i = y1 + 1; i <= this.rows; ++i) {
            if(i == this.rows) {
               this.downOfA.addElement(new Integer(this.rows));
               break;
            }

            if(this.board[x1][i] != -1) {
               break;
            }

            this.downOfA.addElement(new Integer(i));
         }

         for(i = x2 - 1; i > -2; --i) {
            if(i == -1) {
               this.leftOfB.addElement(new Integer(-1));
               break;
            }

            if(this.board[i][y2] != -1) {
               break;
            }

            this.leftOfB.addElement(new Integer(i));
         }

         for(i = x2 + 1; i <= this.cols; ++i) {
            if(i == this.cols) {
               this.rightOfB.addElement(new Integer(this.cols));
               break;
            }

            if(this.board[i][y2] != -1) {
               break;
            }

            this.rightOfB.addElement(new Integer(i));
         }

         for(i = y2 - 1; i > -2; --i) {
            if(i == -1) {
               this.upOfB.addElement(new Integer(-1));
               break;
            }

            if(this.board[x2][i] != -1) {
               break;
            }

            this.upOfB.addElement(new Integer(i));
         }

         for(i = y2 + 1; i <= this.rows; ++i) {
            if(i == this.rows) {
               this.downOfB.addElement(new Integer(this.rows));
               break;
            }

            if(this.board[x2][i] != -1) {
               break;
            }

            this.downOfB.addElement(new Integer(i));
         }

         // Horizontal legs: A's row leg ends at column i, B's at column j, and the joining leg
         // from (i, y1) to (j, y2) must be a clear line, which isLineClear accepts only when i
         // equals j or both lie on the same outer border. The first pair in this fixed order
         // decides which path is recorded.
         int j;
         for(i = 0; i < this.leftOfA.size(); ++i) {
            for(j = 0; j < this.leftOfB.size(); ++j) {
               if(this.isLineClear(((Integer)this.leftOfA.elementAt(i)).intValue(), y1, ((Integer)this.leftOfB.elementAt(j)).intValue(), y2)) {
                  this.addPathPoint(((Integer)this.leftOfA.elementAt(i)).intValue(), y1);
                  this.addPathPoint(((Integer)this.leftOfB.elementAt(j)).intValue(), y2);
                  return true;
               }
            }
         }

         for(i = 0; i < this.leftOfA.size(); ++i) {
            for(j = 0; j < this.rightOfB.size(); ++j) {
               if(this.isLineClear(((Integer)this.leftOfA.elementAt(i)).intValue(), y1, ((Integer)this.rightOfB.elementAt(j)).intValue(), y2)) {
                  this.addPathPoint(((Integer)this.leftOfA.elementAt(i)).intValue(), y1);
                  this.addPathPoint(((Integer)this.rightOfB.elementAt(j)).intValue(), y2);
                  return true;
               }
            }
         }

         for(i = 0; i < this.rightOfA.size(); ++i) {
            for(j = 0; j < this.leftOfB.size(); ++j) {
               if(this.isLineClear(((Integer)this.rightOfA.elementAt(i)).intValue(), y1, ((Integer)this.leftOfB.elementAt(j)).intValue(), y2)) {
                  this.addPathPoint(((Integer)this.rightOfA.elementAt(i)).intValue(), y1);
                  this.addPathPoint(((Integer)this.leftOfB.elementAt(j)).intValue(), y2);
                  return true;
               }
            }
         }

         for(i = 0; i < this.rightOfA.size(); ++i) {
            for(j = 0; j < this.rightOfB.size(); ++j) {
               if(this.isLineClear(((Integer)this.rightOfA.elementAt(i)).intValue(), y1, ((Integer)this.rightOfB.elementAt(j)).intValue(), y2)) {
                  this.addPathPoint(((Integer)this.rightOfA.elementAt(i)).intValue(), y1);
                  this.addPathPoint(((Integer)this.rightOfB.elementAt(j)).intValue(), y2);
                  return true;
               }
            }
         }

         // Vertical legs work the same way, with A's column leg ending at row i and B's at row j
         // and a horizontal joining leg.
         for(i = 0; i < this.upOfA.size(); ++i) {
            for(j = 0; j < this.upOfB.size(); ++j) {
               if(this.isLineClear(x1, ((Integer)this.upOfA.elementAt(i)).intValue(), x2, ((Integer)this.upOfB.elementAt(j)).intValue())) {
                  this.addPathPoint(x1, ((Integer)this.upOfA.elementAt(i)).intValue());
                  this.addPathPoint(x2, ((Integer)this.upOfB.elementAt(j)).intValue());
                  return true;
               }
            }
         }

         for(i = 0; i < this.upOfA.size(); ++i) {
            for(j = 0; j < this.downOfB.size(); ++j) {
               if(this.isLineClear(x1, ((Integer)this.upOfA.elementAt(i)).intValue(), x2, ((Integer)this.downOfB.elementAt(j)).intValue())) {
                  this.addPathPoint(x1, ((Integer)this.upOfA.elementAt(i)).intValue());
                  this.addPathPoint(x2, ((Integer)this.downOfB.elementAt(j)).intValue());
                  return true;
               }
            }
         }

         for(i = 0; i < this.downOfA.size(); ++i) {
            for(j = 0; j < this.upOfB.size(); ++j) {
               if(this.isLineClear(x1, ((Integer)this.downOfA.elementAt(i)).intValue(), x2, ((Integer)this.upOfB.elementAt(j)).intValue())) {
                  this.addPathPoint(x1, ((Integer)this.downOfA.elementAt(i)).intValue());
                  this.addPathPoint(x2, ((Integer)this.upOfB.elementAt(j)).intValue());
                  return true;
               }
            }
         }

         for(i = 0; i < this.downOfA.size(); ++i) {
            for(j = 0; j < this.downOfB.size(); ++j) {
               if(this.isLineClear(x1, ((Integer)this.downOfA.elementAt(i)).intValue(), x2, ((Integer)this.downOfB.elementAt(j)).intValue())) {
                  this.addPathPoint(x1, ((Integer)this.downOfA.elementAt(i)).intValue());
                  this.addPathPoint(x2, ((Integer)this.downOfB.elementAt(j)).intValue());
                  return true;
               }
            }
         }

         return false;
      }
   }

   // True if the straight line between two cells is free of tiles; lines along the outer border are always free.
   private boolean isLineClear(int x1, int y1, int x2, int y2) {
      int step;
      int pos;
      // Both ends outside the grid on the same side: the line runs along the border, where no
      // tiles lie.
      if(x1 == -1 && x2 == -1 || x1 == this.cols && x2 == this.cols) {
         return true;
      } else if(y1 == -1 && y2 == -1 || y1 == this.rows && y2 == this.rows) {
         return true;
      } else if(x1 >= 0 && y1 >= 0 && x1 < this.cols && y1 < this.rows) {
         if(x2 >= 0 && y2 >= 0 && x2 < this.cols && y2 < this.rows) {
            if(x1 == x2) {
               step = y1 < y2?1:-1;

               // Only cells strictly between the ends are tested; for adjacent cells the loop body
               // never runs and the line counts as clear.
               for(pos = y1 + step; pos != y2; pos += step) {
                  if(this.board[x1][pos] != -1) {
                     return false;
                  }
               }

               return true;
            } else if(y1 == y2) {
               step = x1 < x2?1:-1;

               for(pos = x1 + step; pos != x2; pos += step) {
                  if(this.board[pos][y1] != -1) {
                     return false;
                  }
               }

               return true;
            } else {
               // A line that is neither vertical nor horizontal is never clear.
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Points are recorded only outside a search, so needsShuffle cannot alter the path being drawn.
    */
   private void addPathPoint(int x, int y) {
      if(!this.searching) {
         this.path.addElement(new Point(x, y));
      }

   }

   /**
    * Does nothing when no ad banner is loaded. Otherwise it resets the ad record, asks the
    * platform to open the banner's URL and ends the MIDlet; an exception from the first two steps
    * is ignored, so the MIDlet still ends.
    */
   private static void exitGame() {
      if(LinkIt.adBanner == null) {
         return;
      }

      try {
         AdManager.resetRecord();
         LinkIt.midlet.platformRequest(LinkIt.adBanner.url);
      } catch (Exception e) {
         ;
      }

      LinkIt.midlet.notifyDestroyed();
   }

   // A negative index counts from the end of the path.
   private int pathPixelX(int index) {
      int pixelX;
      if(index < 0) {
         index = this.path.size() + index;
         pixelX = ((Point)this.path.elementAt(index)).x * cellWidth + this.originX;
      } else {
         pixelX = ((Point)this.path.elementAt(index)).x * cellWidth + this.originX;
      }

      return pixelX;
   }

   /**
    * Same as pathPixelX for the vertical axis.
    */
   private int pathPixelY(int index) {
      int pixelY;
      if(index < 0) {
         index = this.path.size() + index;
         pixelY = ((Point)this.path.elementAt(index)).y * cellHeight + this.originY;
      } else {
         pixelY = ((Point)this.path.elementAt(index)).y * cellHeight + this.originY;
      }

      return pixelY;
   }

   /**
    * Draws the screen and, in the same call, advances game logic, so the countdown and the link
    * animation progress only while paint keeps being called.
    */
   protected final void paint(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      // Game logic only advances while LinkIt.gameResult is 0, and at most once every 100 ms. Each
      // step schedules another repaint, which keeps the clock running.
      if(LinkIt.gameResult == 0 && System.currentTimeMillis() - this.lastTick >= 100L) {
         // Whole seconds left: with totalTime 320 and 12.5 s elapsed, 320 - 12 = 308.
         this.timeLeft = this.totalTime - (System.currentTimeMillis() - this.startTime) / 1000L;
         // Result 2 marks a timeout; result 1 marks a cleared board.
         if(this.timeLeft <= 0L) {
            LinkIt.gameResult = 2;
            this.screen.setGameOver(true);
            LinkIt.display.setCurrent(this.screen);
         } else {
            // A link stays on screen for two logic steps before the path is cleared.
            if(this.state == 1) {
               this.state = 2;
            } else if(this.state == 2) {
               this.state = 0;
               // The path must be emptied before state returns to 0, since the next link appends
               // to it and paint reads its last two points as the endpoints. If the removed pair
               // left no linkable pair, the board is reshuffled here.
               this.path.removeAllElements();
               if(this.needsShuffle()) {
                  this.shuffleBoard();
               }
            }

            this.lastTick = System.currentTimeMillis();

            try {
               // Blocks the painting thread for 100 ms on each logic step.
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }

            this.animTimer.schedule(new RepaintTask(this), this.animDelay);
         }
      }

      int x;
      int y;
      for(x = 0; x < this.cols; ++x) {
         for(y = 0; y < this.rows; ++y) {
            if(this.board[x][y] > -1) {
               g.drawImage(LinkIt.icons[this.board[x][y]], this.originX + x * cellWidth, this.originY + y * cellHeight, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      g.setFont(this.font);
      g.setColor(128, 128, 128);
      g.drawString("Time Left:" + this.timeLeft + " Score:" + LinkIt.score, 0, 0, Graphics.TOP | Graphics.LEFT);

      // cols + 1 vertical and rows + 1 horizontal lines outline every cell.
      for(x = 0; x <= this.cols; ++x) {
         g.drawLine(this.originX + x * cellWidth, this.originY, this.originX + x * cellWidth, this.originY + this.rows * cellHeight);
      }

      for(y = 0; y <= this.rows; ++y) {
         g.drawLine(this.originX, this.originY + y * cellHeight, this.originX + this.cols * cellWidth, this.originY + y * cellHeight);
      }

      // The cursor gets a two-pixel blue outline from two nested rectangles.
      if(this.cursorX > -1 && this.cursorY > -1) {
         g.setColor(0x0000ff);
         g.drawRect(this.originX + cellWidth * this.cursorX, this.originY + cellHeight * this.cursorY, cellWidth, cellHeight);
         g.drawRect(this.originX + cellWidth * this.cursorX + 1, this.originY + cellHeight * this.cursorY + 1, cellWidth - 2, cellHeight - 2);
      }

      // The selection outline is drawn only while the selected cell still holds a tile.
      if(this.selectedX > -1 && this.selectedY > -1 && this.board[this.selectedX][this.selectedY] > -1) {
         g.setColor(0xff0000);
         g.drawRect(this.originX + cellWidth * this.selectedX, this.originY + cellHeight * this.selectedY, cellWidth, cellHeight);
         g.drawRect(this.originX + cellWidth * this.selectedX + 1, this.originY + cellHeight * this.selectedY + 1, cellWidth - 2, cellHeight - 2);
      }

      // Path layout by size: 2 is a direct link between the endpoints; 3 has the corner at 0 and
      // endpoints at 1 and 2, so both lines start at the corner; 4 has A's corner at 0, B's corner
      // at 1, the selected cell at 2 and the cursor cell at 3, because canConnect is called with
      // the cursor as A. Lines join cell centres.
      if(this.state != 0) {
         // The last two points are always the two matched cells, which get a box each.
         g.drawRect(this.pathPixelX(-1), this.pathPixelY(-1), cellWidth, cellHeight);
         g.drawRect(this.pathPixelX(-2), this.pathPixelY(-2), cellWidth, cellHeight);
         if(this.path.size() == 2) {
            g.drawLine(this.pathPixelX(0) + cellWidth / 2, this.pathPixelY(0) + cellHeight / 2, this.pathPixelX(1) + cellWidth / 2, this.pathPixelY(1) + cellHeight / 2);
         } else if(this.path.size() == 3) {
            g.drawLine(this.pathPixelX(0) + cellWidth / 2, this.pathPixelY(0) + cellHeight / 2, this.pathPixelX(1) + cellWidth / 2, this.pathPixelY(1) + cellHeight / 2);
            g.drawLine(this.pathPixelX(0) + cellWidth / 2, this.pathPixelY(0) + cellHeight / 2, this.pathPixelX(2) + cellWidth / 2, this.pathPixelY(2) + cellHeight / 2);
         } else if(this.path.size() == 4) {
            g.drawLine(this.pathPixelX(0) + cellWidth / 2, this.pathPixelY(0) + cellHeight / 2, this.pathPixelX(1) + cellWidth / 2, this.pathPixelY(1) + cellHeight / 2);
            g.drawLine(this.pathPixelX(1) + cellWidth / 2, this.pathPixelY(1) + cellHeight / 2, this.pathPixelX(2) + cellWidth / 2, this.pathPixelY(2) + cellHeight / 2);
            g.drawLine(this.pathPixelX(3) + cellWidth / 2, this.pathPixelY(3) + cellHeight / 2, this.pathPixelX(0) + cellWidth / 2, this.pathPixelY(0) + cellHeight / 2);
         }
      }

      // The banner is centred horizontally with its top edge at shakeOffset.
      if(LinkIt.adBanner != null && this.bannerVisible) {
         g.drawImage(LinkIt.adBanner.image, this.getWidth() / 2, this.shakeOffset, Graphics.TOP | Graphics.HCENTER);
      }

   }

   /**
    * Touch input is not handled; any tap shows an info alert for three seconds.
    */
   protected final void pointerPressed(int x, int y) {
      Alert alert = new Alert("Info:", "Let us know that you mobile support this event, so we can implement it!", null, AlertType.INFO);
      alert.setTimeout(3000);
      LinkIt.display.setCurrent(alert);
   }

   /**
    * Held keys repeat cursor movement only, with the same mapping as keyPressed (game action, key
    * name or keys 2, 8, 4, 6) and the same clamping to the grid; FIRE and the command keys do not
    * repeat.
    */
   protected final void keyRepeated(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      String keyName = this.getKeyName(keyCode);
      if(gameAction == Canvas.UP || keyName.equals("UP") || keyCode == Canvas.KEY_NUM2) {
         --this.cursorY;
         if(this.cursorY < 0) {
            this.cursorY = 0;
         }

         this.repaint();
      } else if(gameAction != Canvas.DOWN && !keyName.equals("DOWN") && keyCode != Canvas.KEY_NUM8) {
         if(gameAction != Canvas.LEFT && !keyName.equals("LEFT") && keyCode != Canvas.KEY_NUM4) {
            if(gameAction == Canvas.RIGHT || keyName.equals("RIGHT") || keyCode == Canvas.KEY_NUM6) {
               ++this.cursorX;
               if(this.cursorX > this.cols - 1) {
                  this.cursorX = this.cols - 1;
               }

               this.repaint();
            }
         } else {
            --this.cursorX;
            if(this.cursorX < 0) {
               this.cursorX = 0;
            }

            this.repaint();
         }
      } else {
         ++this.cursorY;
         if(this.cursorY > this.rows - 1) {
            this.cursorY = this.rows - 1;
         }

         this.repaint();
      }

   }

   protected final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      String keyName = this.getKeyName(keyCode);
      // Any key press hides the banner until the next ShakeTask run.
      bannerVisible = false;
      // FIRE toggles selecting while no link is shown. The first press stores the selection, and
      // the second either matches or costs 10 points and clears it.
      if(gameAction == Canvas.FIRE || keyName.equals("FIRE") || keyName.equals("SELECT") || keyCode == Canvas.KEY_NUM5) {
         // FIRE is ignored while a link is still shown (state 1 or 2), though it still repaints.
         if(this.state == 0) {
            this.selecting = !this.selecting;
            // Clears the flag left set by needsShuffle so canConnect records the corners of this
            // link.
            this.searching = false;
            // A match needs two different cells with the same non-empty tile and a path between
            // them. canConnect runs before the cells are emptied, and both endpoints are appended
            // after its corners.
            if(this.selectedX > -1 && this.selectedY > -1 && this.cursorX > -1 && this.cursorY > -1 && (this.selectedX != this.cursorX || this.selectedY != this.cursorY) && this.board[this.cursorX][this.cursorY] != -1 && this.board[this.cursorX][this.cursorY] == this.board[this.selectedX][this.selectedY] && this.canConnect(this.cursorX, this.cursorY, this.selectedX, this.selectedY)) {
               this.state = 1;
               this.playSound("/good.mid");
               this.addPathPoint(this.selectedX, this.selectedY);
               this.addPathPoint(this.cursorX, this.cursorY);
               this.board[this.cursorX][this.cursorY] = -1;
               this.board[this.selectedX][this.selectedY] = -1;
               this.selectedX = -1;
               this.selectedY = -1;
               // Each match scores 20. On a win the bonus is timeLeft plus the cell count: an 8 by
               // 8 board cleared with 100 s left adds 164.
               this.matchedCount += 2;
               LinkIt.score += 20L;
               if(this.matchedCount == this.cols * this.rows) {
                  LinkIt.gameResult = 1;
                  LinkIt.score += this.timeLeft + this.cols * this.rows;
                  this.screen.setGameOver(true);
                  LinkIt.display.setCurrent(this.screen);
               }
            } else if(!this.selecting) {
               LinkIt.score -= 10L;
               this.playSound("/bad.mid");
               this.selectedX = -1;
               this.selectedY = -1;
            } else {
               this.selectedX = this.cursorX;
               this.selectedY = this.cursorY;
            }
         }

         this.repaint();
      } else if(gameAction == Canvas.UP || keyName.equals("UP") || keyCode == Canvas.KEY_NUM2) {
         --this.cursorY;
         if(this.cursorY < 0) {
            this.cursorY = 0;
         }

         this.repaint();
      } else if(gameAction != Canvas.DOWN && !keyName.equals("DOWN") && keyCode != Canvas.KEY_NUM8) {
         if(gameAction != Canvas.LEFT && !keyName.equals("LEFT") && keyCode != Canvas.KEY_NUM4) {
            if(gameAction != Canvas.RIGHT && !keyName.equals("RIGHT") && keyCode != Canvas.KEY_NUM6) {
               // Remaining keys: END or 9 ends the MIDlet at once, '#' shows the log, 3
               // reshuffles, 7 restarts the board, and 1 or any other unmatched key calls
               // exitGame.
               if(!keyName.equals("END") && keyCode != Canvas.KEY_NUM9) {
                  if(!keyName.equals("#") && keyCode != Canvas.KEY_POUND) {
                     if(keyCode != Canvas.KEY_NUM1) {
                        if(keyCode == Canvas.KEY_NUM3) {
                           // Returns without a repaint; the change shows at the next paint.
                           this.shuffleBoard();
                           return;
                        }

                        if(keyCode == Canvas.KEY_NUM7) {
                           this.fillBoard();
                           return;
                        }
                     }

                     exitGame();
                     return;
                  }

                  LinkIt.showLog(logBuffer.toString());
                  return;
               }

               LinkIt.display = null;
               LinkIt.midlet.notifyDestroyed();
            } else {
               ++this.cursorX;
               if(this.cursorX > this.cols - 1) {
                  this.cursorX = this.cols - 1;
               }

               this.repaint();
            }
         } else {
            --this.cursorX;
            if(this.cursorX < 0) {
               this.cursorX = 0;
            }

            this.repaint();
         }
      } else {
         ++this.cursorY;
         if(this.cursorY > this.rows - 1) {
            this.cursorY = this.rows - 1;
         }

         this.repaint();
      }

   }

   /**
    * Appends one line to the shared log; it works before any canvas exists because the static
    * initializer creates logBuffer.
    */
   public static void appendLog(String message) {
      logBuffer.append(message + "\n");
   }

   /**
    * Closes the previous shared player before starting the MIDI resource, so a new sound replaces
    * the last one. Any failure is written to the log instead of being thrown.
    */
   private void playSound(String resource) {
      try {
         if(LinkIt.soundPlayer != null) {
            LinkIt.soundPlayer.close();
         }

         LinkIt.soundPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
         LinkIt.soundPlayer.start();
      } catch (Exception e) {
         appendLog("playSound:" + resource + " " + e.toString());
      }

   }

   /**
    * These static accessors let the timer tasks reach private fields.
    */
   static int getAnimDelay(BoardCanvas canvas) {
      return canvas.animDelay;
   }

   static Timer getAnimTimer(BoardCanvas canvas) {
      return canvas.animTimer;
   }

   static boolean showBanner(BoardCanvas canvas, boolean visible) {
      return canvas.bannerVisible = true;
   }

   // Slides the banner in from above the top edge.
   static void scrollBanner(BoardCanvas canvas) {
      if(LinkIt.adBanner != null && canvas.bannerVisible) {
         // Moves the banner down one pixel every 100 ms from fully above the screen to offset -1,
         // so a 20-pixel banner takes about 2 seconds. The sleep blocks the calling thread, which
         // is the shake timer's thread when ShakeTask calls it.
         for(int offset = -LinkIt.adBanner.image.getHeight(); offset < 0; ++offset) {
            canvas.shakeOffset = offset;
            canvas.repaint();

            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }
         }
      }

   }

   static int getShakeDelay(BoardCanvas canvas) {
      return canvas.shakeDelay;
   }

   static Timer getShakeTimer(BoardCanvas canvas) {
      return canvas.shakeTimer;
   }

   static {
      // Fixed 20 by 20 pixel cells; startGame derives cols and rows from these and the paddings.
      cellWidth = 20;
      cellHeight = 20;
      paddingX = 2;
      paddingY = 6;
      initialized = false;
      logBuffer = new StringBuffer();
   }
}
