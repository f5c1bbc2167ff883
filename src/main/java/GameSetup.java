/**
 * Holds the game-wide services. The constructor builds only the input dispatcher, navigator and
 * settings, and initialize creates the rest, so shutdown needs initialize to have run first.
 * registerAnimations builds fifteen slots, each with an id, a move list, a move count and a fourth
 * argument, and registers each one into the animations table created in initialize.
 */
public final class GameSetup {
	public GameScene          pendingScene;
	public ValueTable           languages;
	public LinkedChain             screens;
	public EventDispatcher                 gameEvents;
	public EventDispatcher                 inputEvents;
	public CheatCodeHandler              codeHandler;
	public Slot[]          animations;
	public Navigator                 navigator;
	public TileRenderer        tileRenderer;
	public SlotManager       slotManager;
	/**
	 * Built when the field is initialized, before the constructor body runs.
	 */
	public Cycle             hud             = new Cycle(12);
	public int[] pendingDialog;
	public boolean              paused;
	public SoundPlayer           soundPlayer;
	public EventDispatcher                 softKeyEvents;
	public PurchaseState             textStore;
	public GameProgress                     progress;
	public PlayerState             profile;
	public Settings       settings;
	public SaveStore                 saveStore;

	public final void shutdown() {
		// saveStore, profile and gameEvents exist only after initialize.
		saveStore.stop();
		profile.resetAllState();
		gameEvents.release();
	}

	public GameSetup() {
		inputEvents = new EventDispatcher(2);
		navigator = new Navigator(1, 8);
		settings = new Settings();
	}

	/**
	 * Order matters: navigator.attach needs screens, and registerAnimations needs animations to
	 * exist.
	 */
	public final void initialize() {
		languages = new ValueTable();
		soundPlayer = new SoundPlayer();
		progress = new GameProgress();
		tileRenderer = new TileRenderer();
		saveStore = new SaveStore(3);
		pendingDialog = TextResources.initialDialog();
		screens = TextResources.newScreenStack();
				navigator.attach(settings, screens);
		animations = ActionRouter.newPatterns();
		codeHandler = new CheatCodeHandler();
		int codeValues[] = { 17, 24, 25, 26 };
		// The count passed is the array length, so all four values form the sequence.
		codeHandler.setSequence(codeValues, codeValues.length);
		registerAnimations();
		// The instance is not kept, so only its constructor's effects remain.
		new NetworkTypeDetector();
		textStore = new PurchaseState();
		gameEvents = new EventDispatcher(10);
		slotManager = new SlotManager();
		profile = new PlayerState(0);
		softKeyEvents = new EventDispatcher(0);
	}

	private void registerAnimations() {
		Slot slot = new Slot(4);
		int moves0[] = { 22, 21, 22, 22 };
		// In every call the third argument equals the length of the move array. Here id 19 gets
		// four moves.
		slot.copyMoves(19, moves0, 4, 0);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(4);
		int moves1[] = { 17 };
		slot.copyMoves(20, moves1, 1, 0);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(4);
		int moves2[] = { 21 };
		slot.copyMoves(21, moves2, 1, 1);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(4);
		int moves3[] = { 23 };
		slot.copyMoves(22, moves3, 1, 4);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(4);
		int moves4[] = { 24 };
		slot.copyMoves(23, moves4, 1, 0);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(4);
		int moves5[] = { 26 };
		slot.copyMoves(24, moves5, 1, 0);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(4);
		int moves6[] = { 18, 19 };
		slot.copyMoves(25, moves6, 2, 1);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(4);
		int moves7[] = { 18, 20 };
		slot.copyMoves(26, moves7, 2, 1);
		TextResources.registerSlot(slot, animations);
		// This slot and the next are of kinds 1 and 3 rather than 4.
		slot = new Slot(1);
		int moves8[] = { 25, 23, 22 };
		slot.copyMoves(27, moves8, 3, 0);
		TextResources.registerSlot(slot, animations);
		slot = new Slot(3);
		int moves9[] = { 25, 24, 25, 26 };
		slot.copyMoves(0, moves9, 4, 2);
		TextResources.registerSlot(slot, animations);
		// ActionHandler is stored as a Slot, and it is used for the last five registrations (ids
		// 14 to 18).
		slot = new ActionHandler();
		int moves10[] = { 25, 24, 25, 21 };
		slot.copyMoves(14, moves10, 4, 1);
		TextResources.registerSlot(slot, animations);
		slot = new ActionHandler();
		int moves11[] = { 25, 24, 25, 22 };
		slot.copyMoves(15, moves11, 4, 1);
		TextResources.registerSlot(slot, animations);
		slot = new ActionHandler();
		int moves12[] = { 25, 24, 25, 23 };
		slot.copyMoves(16, moves12, 4, 1);
		TextResources.registerSlot(slot, animations);
		slot = new ActionHandler();
		int moves13[] = { 25, 24, 25, 24 };
		slot.copyMoves(17, moves13, 4, 1);
		TextResources.registerSlot(slot, animations);
		slot = new ActionHandler();
		int moves14[] = { 25, 24, 26, 19 };
		slot.copyMoves(18, moves14, 4, 0);
		TextResources.registerSlot(slot, animations);
	}

}
