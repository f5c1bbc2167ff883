import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The classic board of 73 squares (0 the hub, 1..30 six spokes of five, 31..72 the ring with the
 * headquarters at 31 + 7c): the moves a die allows, and the wedge and game rules.
 */
public class BoardRulesTest {

    private BattleState match;
    private PlayerState player;

    @Before
    public void setUp() {
        // currentMode is static and picks the wedge rule, so tearDown puts it back to 0.
        TextResources.currentMode = 0;
        match = new BattleState(0);
        match.setMap(new MapData(0, 1));
        match.resetPlayers(1);
        player = new PlayerState(6, 0, 3, 2);
        match.setPlayer(player, 0);
        // The TextResources helpers read the match from this static field.
        TextResources.lastMatch = match;
    }

    @After
    public void tearDown() {
        TextResources.currentMode = 0;
    }

    /**
     * The path's squares from its start, joined by spaces.
     */
    private static String squares(TextBuffer path) {
        StringBuffer s = new StringBuffer();
        for (int k = 0; k < ActionRouter.fieldCount(path); k++) {
            s.append(k == 0 ? "" : " ").append(TextResources.squareAt(k, path));
        }
        return s.toString();
    }

    /**
     * The end squares of the first n paths in ascending order; it fails if two paths end on the
     * same square.
     */
    private static String ends(TextBuffer[] paths, int n) {
        boolean[] seen = new boolean[73];
        for (int k = 0; k < n; k++) {
            short end = TextResources.squareOf(paths[k]);
            assertFalse("two paths end on " + end, seen[end]);
            seen[end] = true;
        }
        StringBuffer s = new StringBuffer();
        for (int q = 0; q < 73; q++) {
            if (seen[q]) {
                s.append(s.length() == 0 ? "" : " ").append(q);
            }
        }
        return s.toString();
    }

    @Test
    public void aRollOfFourOnASpokeGoesOnToTheRingBothWays() {
        // previousSquare bars the step back to 2, so the path runs outward, with the roll of 4
        // held in bits.
        player.square = 3;
        player.previousSquare = 2;
        player.bits = 4;
        match.updatePaths();
        assertEquals(2, match.getPathCount());
        TextBuffer[] paths = match.getSequences();
        // Square 5 ends the spoke and leads to 31, from which the ring runs to 32 one way and
        // wraps to 72 the other.
        assertEquals("32 72", ends(paths, 2));
        String route = squares(paths[0]);
        assertTrue(route, route.equals("3 4 5 31 32") || route.equals("3 4 5 31 72"));
        // the next roll starts from empty paths
        player.bits = 1;
        match.updatePaths();
        assertEquals(1, match.getPathCount());
        // The same array is reused, and each roll rebuilds its paths from empty.
        assertEquals("3 4", squares(paths[0]));
    }

    @Test
    public void pathsRunOutFromTheHubPassThroughItAndEndOnDifferentSquares() {
        MapData board = match.getMap();
        TextBuffer[] paths = TextResources.newTextArray(14);
        // Spoke c holds squares 1 + 5c..5 + 5c, so three steps from the hub end on 3 + 5c.
        assertEquals(6, ActionRouter.findPaths(board, (short) 0, (short) 0, paths, 3));
        assertEquals("3 8 13 18 23 28", ends(paths, 6));
        for (int k = 0; k < 6; k++) {
            short end = TextResources.squareOf(paths[k]);
            assertEquals("0 " + (end - 2) + " " + (end - 1) + " " + end, squares(paths[k]));
        }

        paths = TextResources.newTextArray(14);
        // From 2 heading inward: 1, the hub, then two squares out along each of the other five
        // spokes, 2 + 5c.
        assertEquals(5, ActionRouter.findPaths(board, (short) 2, (short) 3, paths, 4));
        assertEquals("7 12 17 22 27", ends(paths, 5));

        // 13 steps from the hub: out along a spoke and round the ring to the next headquarters,
        // each reached both ways, is kept once
        paths = TextResources.newTextArray(14);
        // The array of 14 has room for each end being reached twice.
        assertEquals(6, ActionRouter.findPaths(board, (short) 0, (short) 0, paths, 13));
        assertEquals("31 38 45 52 59 66", ends(paths, 6));
    }

    @Test
    public void aWedgeIsAtStakeOnTheHeadquartersOfItsCategoryAndCountsOnce() {
        MapData board = match.getMap();
        // 38 is the headquarters 31 + 7 of category 1.
        assertTrue(board.isWedgeSquare((short) 38));
        assertFalse(board.isWedgeSquare((short) 39));
        assertFalse(board.isWedgeSquare((short) 7));
        assertFalse(board.isWedgeSquare((short) 0));
        player.square = 38;
        assertEquals(1, match.getCategory());

        player.winWedge(1);
        player.winWedge(1);
        assertTrue(player.hasWedge(1));
        // count holds the wedges still missing, and a repeated wedge does not lower it.
        assertEquals(5, player.count);
        for (int c = 0; c < 6; c++) {
            player.winWedge(c);
        }
        assertTrue(player.hasAllWedges());

        // with the other rule every coloured square has its wedge
        TextResources.currentMode = 1;
        assertTrue(board.isWedgeSquare((short) 7));
        assertFalse(board.isWedgeSquare((short) 33));
    }

    @Test
    public void theGameIsWonByARightAnswerOnTheHubWithAllWedges() {
        player.count = 0;
        player.square = 0;
        player.nextSquare = 0;
        match.turnState = 1;
        // isWon needs turnState 1, the hub and a count of 0; each case below breaks one of these.
        assertTrue(match.isFinalSquare((short) 0));
        assertTrue(match.isWon());

        match.turnState = 2;
        assertFalse(match.isWon());
        match.turnState = 1;
        player.square = 38;
        assertFalse(match.isWon());
        player.square = 0;
        player.count = 1;
        assertFalse(match.isWon());
        // with wedges missing the hub is a free choice of category instead
        assertTrue(match.isChoiceSquare((short) 0));
    }

    @Test
    public void everySquareIsProjectedWhereTheCameraCanShowIt() {
        MapData map = match.getMap();
        for (short i = 0; i < 73; i++) {
            int p = ActionRouter.projectPoint(TextResources.thousandthsToFixed(map.getRawIndex(i)),
                    TextResources.thousandthsToFixed(map.getIndex(i)), 0);
            // the camera's top left stays in -540..182 x -406..-150 (BoardView), and the board is
            // seen between the scene's top margin (30) and its bottom bar (51)
            short x = ActionRouter.highShort(p), y = TextResources.lowShort(p);
            // 360 x 610 is the screen size; x may run from the camera's left edge to its right
            // edge plus the width.
            assertTrue("square " + i + " at " + x + "," + y, x >= -540 && x <= 182 + 360 && y >= -406 + 30 && y <= -150 + 610 - 51);
        }
    }
}
