/*
 * Drives BoardCanvas through the menu's Start command and through boards laid out by hand,
 * checking the timer, the keys, the rules for joining equal tiles, and the win and loss paths back
 * to the menu. The helper lay replaces the dealt board by reflection, pair moves the cursor with
 * keys and presses FIRE, and join combines the two with a score check. The tiles helper checks
 * that every tile occurs in pairs. Boards from lay are never made current, so the only paint one
 * of them gets is the explicit paint in the timeout case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Play and game end: jobs 5 and 6, with the joining and scoring rules they rest on. */
public class BoardCanvasTest {

    @Test
    public void startShowsRunningBoardAndKeysPlayIt() throws Exception {
        Phone.start(MainCanvas.class);
        java.lang.reflect.Field log = BoardCanvas.class.getDeclaredField("logBuffer");
        log.setAccessible(true);
        Thread press = new Thread() {
            public void run() {
                Phone.press("Start");
            }
        };
        // Holds startGame at its first log line for a while, so that a board made current before
        // it is dealt gets painted, as a slow phone would.
        synchronized (log.get(null)) {
            // The press thread blocks at the same lock while the test holds it for half a second.
            press.start();
            Thread.sleep(500);
        }
        press.join();
        BoardCanvas board = (BoardCanvas) Phone.shown(BoardCanvas.class);
        // A second and a half of paint ticks must neither leave the board nor end the game.
        Thread.sleep(1500);
        assertSame(board, LinkIt.display.getCurrent());
        assertEquals(0, LinkIt.gameResult);
        int cells = ((Integer) Phone.field(board, "cols")).intValue() * ((Integer) Phone.field(board, "rows")).intValue();
        long timeLeft = ((Long) Phone.field(board, "timeLeft")).longValue();
        // The time limit is five per cell, so with 80 cells the value must lie between 398 and 400
        // after the wait.
        assertTrue("time left " + timeLeft, timeLeft <= cells * 5 && timeLeft > cells * 5 - 3);
        String dealt = Arrays.deepToString((int[][]) Phone.field(board, "board"));
        int[] tiles = tiles(board);
        // KEY_NUM3 must change the layout while the sorted tiles stay the same, so it rearranges
        // without adding or removing tiles.
        board.keyPressed(Canvas.KEY_NUM3);
        assertFalse(dealt.equals(Arrays.deepToString((int[][]) Phone.field(board, "board"))));
        assertArrayEquals(tiles, tiles(board));
        LinkIt.score = 55;
        // KEY_NUM7 drops the score from 55 to 0.
        board.keyPressed(Canvas.KEY_NUM7);
        assertEquals(0, LinkIt.score);
        // A tap near the top-left corner opens the Info alert.
        board.pointerPressed(10, 10);
        assertEquals("Info:", ((Alert) Phone.shown(Alert.class)).getTitle());
        board.keyPressed(Canvas.KEY_NUM9);
        assertFalse(Phone.running());
    }

    @Test
    public void bannerSlidesInOverTheBoard() throws Exception {
        BoardCanvas board = new BoardCanvas((MainCanvas) Phone.start(MainCanvas.class));
        Phone.set(board, "shakeDelay", Integer.valueOf(200));
        // startGame runs with a shakeDelay of 200, and the later key press runs with 10000.
        board.startGame();
        Phone.set(board, "shakeDelay", Integer.valueOf(10000));
        board.keyPressed(Canvas.KEY_NUM6);
        Thread.sleep(3000);
        Image screen = Image.createImage(board.getWidth(), board.getHeight());
        board.paint(screen.getGraphics());
        // A banner 120 wide centred on the screen spans the centre plus or minus 60, so the centre
        // plus 50 lies inside it.
        assertEquals(0xFFCC00, Phone.pixel(screen, board.getWidth() / 2 + 50, 2));
        assertEquals("slid in to one pixel above the top", 0xFFFFFF, Phone.pixel(screen, board.getWidth() / 2 + 50, 19));
    }

    @Test
    public void tilesJoinByLinesOfAtMostTwoTurns() throws Exception {
        Phone.start(MainCanvas.class);
        // The first argument is the expected score change: +20 when a pair is removed and -10 when
        // it is refused.
        assertTrue("straight", join(20, new String[] {"XXXXX", "XA.AX", "XXXXX"}, 1, 1, 3, 1));
        assertTrue("one turn", join(20, new String[] {"XXXX", "XA.X", "XXAX", "XXXX"}, 1, 1, 2, 2));
        assertTrue("one turn, other corner", join(20, new String[] {"XXXX", "XAXX", "X.AX", "XXXX"}, 1, 1, 2, 2));
        // The path runs down from each A, then along the empty row between them.
        assertTrue("two turns", join(20, new String[] {"XXXXX", "XAXAX", "X...X", "XXXXX"}, 1, 1, 3, 1));
        // The two A's sit on the top row with X between them, so the only path runs outside the
        // board's edge.
        assertTrue("round the edge", join(20, new String[] {"AXA", "XXX"}, 0, 0, 2, 0));
        assertFalse("blocked", join(-10, new String[] {"XXXXX", "XAXAX", "X.X.X", "XXXXX"}, 1, 1, 3, 1));
        assertFalse("unequal", join(-10, new String[] {"XXXX", "XABX", "XXXX"}, 1, 1, 2, 1));
    }

    @Test
    public void clearedBoardWinsWithBonusAndTimeOutLoses() throws Exception {
        MainCanvas menu = (MainCanvas) Phone.start(MainCanvas.class);
        // Only the A's are paired, so the B's keep the board from being won.
        BoardCanvas board = lay(menu, new String[] {"AA", "BB"});
        pair(board, 0, 0, 1, 0);
        board.keyPressed(Canvas.KEY_NUM7);
        // cells are indexed [x][y], so this is again A's on the top row and B's below.
        Phone.set(board, "board", new int[][] {{0, 1}, {0, 1}});
        pair(board, 0, 0, 1, 0);
        assertEquals("a board dealt again is cleared only when empty", 0, LinkIt.gameResult);
        LinkIt.score = 0;
        board = lay(menu, new String[] {"AA"});
        Phone.set(board, "timeLeft", Long.valueOf(100));
        pair(board, 0, 0, 1, 0);
        assertEquals(1, LinkIt.gameResult);
        // The score is 20 for the pair, plus the 100 of time left, plus 2, giving 122.
        assertEquals(20 + 100 + 2, LinkIt.score);
        assertGameOverShown(menu);

        board = lay(menu, new String[] {"AB", "BA"});
        // Moving startTime an hour back makes one paint pass find the time spent and end the game
        // with result 2.
        Phone.set(board, "startTime", Long.valueOf(System.currentTimeMillis() - 3600000));
        board.paint(Image.createImage(board.getWidth(), board.getHeight()).getGraphics());
        assertEquals(2, LinkIt.gameResult);
        assertGameOverShown(menu);
    }

    /**
     * Waits for the menu and paints it twice; the second paint must keep the same soundPlayer. The
     * menu must show the board colour at its bottom-left corner and more than 20 pure-blue pixels
     * in rows 30 to 49.
     */
    private static void assertGameOverShown(MainCanvas menu) throws Exception {
        Phone.shown(MainCanvas.class);
        assertSame(menu, LinkIt.display.getCurrent());
        Image screen = Image.createImage(menu.getWidth(), menu.getHeight());
        menu.paint(screen.getGraphics());
        Object tune = LinkIt.soundPlayer;
        menu.paint(screen.getGraphics());
        assertSame("a repaint leaves the tune playing", tune, LinkIt.soundPlayer);
        assertEquals("board picture", 0xFFEEDD, Phone.pixel(screen, 2, menu.getHeight() - 2));
        int title = 0;
        for (int x = 0; x < menu.getWidth(); x++) {
            for (int y = 30; y < 50; y++) {
                title += Phone.pixel(screen, x, y) == 0x0000FF ? 1 : 0;
            }
        }
        assertTrue("result drawn", title > 20);
    }

    /** Lays out a fresh board that is not shown, so no paint tick reshuffles it; '.' is empty. */
    private static BoardCanvas lay(MainCanvas menu, String[] rows) throws Exception {
        BoardCanvas board = new BoardCanvas(menu);
        board.startGame();
        // Cells are column-major: the first index is x and runs along a row string, so its length
        // gives the width.
        int[][] cells = new int[rows[0].length()][rows.length];
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < rows.length; y++) {
                cells[x][y] = rows[y].charAt(x) == '.' ? -1 : rows[y].charAt(x) - 'A';
            }
        }
        Phone.set(board, "board", cells);
        // cols and rows are set to match the laid board, since the dealt board's sizes would
        // differ.
        Phone.set(board, "cols", Integer.valueOf(cells.length));
        Phone.set(board, "rows", Integer.valueOf(rows.length));
        return board;
    }

    /** Pairs two cells on a laid-out board; true when both were removed, checking the score. */
    private static boolean join(int score, String[] rows, int x1, int y1, int x2, int y2) throws Exception {
        // Needs a MainCanvas to be current, which is why the caller starts LinkIt first.
        BoardCanvas board = lay((MainCanvas) LinkIt.display.getCurrent(), rows);
        long before = LinkIt.score;
        pair(board, x1, y1, x2, y2);
        // The score must change by exactly the expected amount.
        assertEquals(before + score, LinkIt.score);
        int[][] cells = (int[][]) Phone.field(board, "board");
        return cells[x1][y1] == -1 && cells[x2][y2] == -1;
    }

    /** Moves the cursor with the keys, held or pressed, and presses FIRE on each cell. */
    private static void pair(BoardCanvas board, int x1, int y1, int x2, int y2) {
        int[][] at = {{x1, y1}, {x2, y2}};
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 5; k++) {
                // Presses and repeats are mixed so that both key paths move the cursor, five steps
                // left and up before counting from the top-left.
                board.keyPressed(Canvas.KEY_NUM4);
                board.keyRepeated(Canvas.KEY_NUM2);
            }
            for (int k = 0; k < at[i][0]; k++) {
                board.keyRepeated(Canvas.KEY_NUM6);
            }
            for (int k = 0; k < at[i][1]; k++) {
                board.keyPressed(Canvas.KEY_NUM8);
            }
            board.keyPressed(Canvas.KEY_NUM5);
        }
    }

    private static int[] tiles(BoardCanvas board) throws Exception {
        int[][] cells = (int[][]) Phone.field(board, "board");
        // Flattening assumes every column is as tall as the first, and the pair check needs an
        // even cell count.
        int[] all = new int[cells.length * cells[0].length];
        for (int x = 0; x < cells.length; x++) {
            System.arraycopy(cells[x], 0, all, x * cells[0].length, cells[0].length);
        }
        Arrays.sort(all);
        for (int i = 0; i < all.length; i += 2) {
            // After sorting, equal tiles sit side by side, so each even slot must match the next
            // and no cell may be empty.
            assertTrue("paired tile", all[i] > -1 && all[i] == all[i + 1]);
        }
        return all;
    }
}
