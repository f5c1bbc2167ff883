/**
 * The parts of the in-game screen that the turn states drive: the board (world and tokens, with
 * its camera), the question card or, in a challenge, the timed card with its die, the player tabs,
 * the die box, the banner, the category chooser, the message popup and the scene's menu. They are
 * built for the current match when the game scene makes its state machine, and hung on the
 * scene's sprite from bottom to top.
 */
public final class BoardScreen {
    public static BoardScreen current;

    public GameRoot board;
    public GameScreen hud;
    public TabPanel tabs;
    public InfoBox infoBox;
    public Banner banner;
    public MainScreen choicePanel;
    public MenuScreen4 popup;
    public GameMenu menu;
    /** The results panel that the end of the game shows with the end menu. */
    public CombatPanel results;

    public BoardScreen() {
        // The scene's layout holds the animation slots of the turn states (values 3.., a timeline
        // and its length each); the info box and the tabs bind their own slots over them below.
        Game.getSlotManager().loadSlotRange(Game.getGameScene().transportStreamStyle, 0, 3, 24);
        BattleState match = ActionRouter.match();
        MapData map = match.getMap();
        BitGrid world;
        if (match.isChallenge()) {
            // The board of the challenge level in play: the level's entry, which the scene has
            // loaded (GameScene.levelEntry), also after a next level or a retry from the end menu.
            map.data = ActionRouter.asBytes(Game.getGameScene().levelEntry.stream.getValueAt(0));
            // A challenge draws the level's bytes, a classic game the fixed board view; the card
            // type follows the same split.
            world = new MapRenderer(map);
            hud = new TitleScreen();
        } else {
            world = new BoardView();
            hud = new GameScreen();
        }
        board = new GameRoot(world, new SceneView(map));
        // The tokens and the cursor of the active one are hung on the token layer.
        ((SceneView) board.getTokenLayer()).onStart();
        tabs = new TabPanel();
        infoBox = new InfoBox();
        ActionRouter.setupInfoBox(infoBox);
        banner = new Banner();
        choicePanel = new MainScreen();
        popup = new MenuScreen4();
        GameScene scene = Game.getGameScene();
        menu = scene.getGameMenu();
        Sprite root = scene.sprite;
        // The parts are hung in this order, so each later one paints above the earlier ones: board
        // lowest, results highest before the soft keys.
        board.setParent(root);
        tabs.setParent(root);
        hud.setParent(root);
        infoBox.setParent(root);
        banner.setParent(root);
        choicePanel.setParent(root);
        popup.setParent(root);
        results = new CombatPanel();
        results.setParent(root);
        // The results panel stays hidden until the end of the game shows it.
        results.setVisible(false);
        // The soft keys that the question card binds (GameScreen.bindHandlers) are shown on top.
        scene.leftSoftKey.selectable.setParent(root);
        scene.rightSoftKey.selectable.setParent(root);
        // The info box and the category chooser start hidden; the turn states show them.
        infoBox.setVisible(false);
        choicePanel.setVisible(false);
    }

    /** The player tabs, with each player's wedges; in a challenge they also show the square. */
    public final TabPanel sidebar() {
        return tabs;
    }

    /** A challenge's question card, whose die counts the answer time down. */
    public final TitleScreen timedCard() {
        // Valid only in a challenge: otherwise hud is a plain GameScreen and this cast throws
        // ClassCastException.
        return (TitleScreen) hud;
    }
}
