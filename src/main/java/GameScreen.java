/**
 * Runs the board's question card and info bar. A ListPanel's y position serves as its state: 62 is
 * open, 561 is the bar at the bottom, and 610 is parked below the 610-high screen. Three answer
 * slots sit under the panel, with a die and right/wrong marks beside them. The constructor builds
 * every part from resource 180246, then restoreQuestion rebuilds the saved question from
 * ActionRouter.match(). showQuestion fills the panel and slots, selectSlot toggles the chosen
 * slot, and markAnswers attaches the marks. openPopup, dismissPopup, showInfoBar and parkPopup
 * move the panel between its rest positions, and the static isAnimating and isReady query the
 * board's instance through TextResources.
 */
public class GameScreen extends Sprite
{
	/**
	 * Exactly three slots; loops hard-code indexes 0 to 2, and an index of 5 means that no slot is
	 * chosen.
	 */
	public DialogBox[] slots;
	
	/**
	 * Created by initDie as a child of the panel at (291, 6), so it moves with the panel.
	 */
	public Wheel die;

	public TextItem categoryBar;

	public Sprite wrongMark;

	public Sprite rightMark;

	public SaveReader resources;

	/**
	 * Category of the question last shown by showQuestion; parkPopup and openPopup pick image 68 +
	 * category for the category bar.
	 */
	public int category;

	public ListPanel panel;

	/**
	 * Sized to the panel's viewport in initPanel; refreshSlots attaches it to the scroller, and
	 * showQuestion and release detach it.
	 */
	public ProgressBar scrollView;

	public AnimatedScroll scroller;

	public GameScreen()
	{
		slots = TextResources.newSlotArray(3);
		panel = new ListPanel(2);
		scroller = new AnimatedScroll();
		scrollView = new ProgressBar();
		super.clipChildren = true;
		setBounds((short)0, (short)0, (short)360, (short)610);
		SaveReader reader = TextResources.openResource(180246);
		resources = reader;
		// resources must be assigned before initSlots, initPanel and initDie, because each reads
		// its art from it.
		initSlots();
		initPanel();
		initDie();
		rightMark = ActionRouter.spriteAt(reader, 57);
		wrongMark = ActionRouter.spriteAt(reader, 58);
		// clearMarks and bindButtons use the marks just loaded, and restoreQuestion runs last
		// because toggleFocus hides the die built by initDie.
		clearMarks();
		bindButtons();
		restoreQuestion();
	}
	
	public final void parkPopup()
	{
		// y 610 equals the screen height set in the constructor, so the bar sits just below view;
		// isAtEnd tests this value.
		panel.setBounds((short)4, (short)610, (short)353, (short)51);
		categoryBar = ActionRouter.imageAt(resources, 68 + category);
		categoryBar.setVisible(false);
		setSlotsEnabled(false);
	}

	public final void advance()
	{
		// Does nothing when the bar already rests at y 561; otherwise it shows the die, sets
		// padding through setHighlight and slides the bar in.
		if (!isAtStart())
		{
			setEnabled(true);
			showInfoBar(true);
		}
	}

	public final void retreat()
	{
		// Unless the panel is already parked at 610, the bar moves to 610 and is hidden.
		if (!isAtEnd())
		{
			showInfoBar(false);
		}
	}
	
	public final void restoreQuestion()
	{
		BattleState state = ActionRouter.match();
		PaletteState palette = state.getQuestion();
		History recorder = ActionRouter.historyStore();
		int levelValue = palette.category;
		// A won match puts the right mark at the fixed corner; otherwise the wrong mark goes
		// there. The die is hidden in both cases.
		toggleFocus(state.isWon());
		// The question of a saved game (loaded; a category of 6 is none drawn), answered or not, is
		// read again in its saved order.
		if (palette.loaded && levelValue != 6)
		{
			recorder.record(palette, levelValue);
		}
		// A category of 6 and a chosenAnswer of 5 are the values for which the question load and slot
		// selection are skipped.
		if (palette.category != 6)
		{
			showQuestion(palette);
		}
		int act = palette.chosenAnswer;
		if (act != 5)
		{
			selectSlot(act, palette);
			// An answered question's card stays parked: the resumed turn has gone past it. A
			// choice not yet taken stays on its card.
			if (state.isAnswered())
			{
				reset();
			}
		}
	}
	
	public static boolean isRelease()
	{
		return true;
	}

	public final void hidePanel()
	{
		setPanelVisible(false);
	}

	public final boolean isPopupOpen()
	{
		// Slot 2 is laid out at 296 + 2 * 82 = 460 by initSlots, and setPanelVisible puts the
		// panel at y 62; isDebug returns false, so its term always holds.
		return super.active && panel.active && slots[2].active && slots[2].y == 460 && panel.y == 62 && !isDebug();
	}
	
	public final void selectSlot(int index, PaletteState palette)
	{
		// Only the first palette.count slots are switched off before the slot at index is toggled
		// on.
		int count = palette.count;
		for (int i = 0; i < count; i++)
		{
			DialogBox btn = slots[i];
			if (btn.isOn())
			{
				btn.setToggled(false);
			}
		}
		slots[index].setToggled(true);
	}

	public final void setDieValue(int index)
	{
		die.setPoints(index);
	}

	public final void setEnabled(boolean flag)
	{
		die.setVisible(flag);
		setHighlight(flag);
	}

	public final void showCategory(int category)
	{
		// Sets only the panel's type, icon and title; the body keeps its earlier text.
		panel.setType(category);
		TextBuffer value = ActionRouter.categoryName(category);
		panel.setIcon(TextResources.getImage(category));
		panel.setTitle(value);
	}
	
	public final void showQuestion(PaletteState palette)
	{
		SaveReader reader = resources;
		int index = palette.category;
		category = index;
		ListPanel pnl = panel;
		pnl.setType(index);
		TextBuffer text = ActionRouter.categoryName(index);
		pnl.setIcon(TextResources.getImage(palette.category));
		pnl.setTitle(text);
		TextBuffer value = new TextBuffer(1);
		value.concatenate(palette.getQuestionText());
		// The scroller is detached while the body is swapped; refreshSlots attaches scrollView
		// again.
		scroller.attach(null);
		pnl.setBody(value);
		DialogBox[] arr = slots;
		// The marks of the last answer go with it.
		clearMarks();
		// All three slots are removed first, so when palette.count is below 3 the unused slots
		// stay off the screen.
		for (int i = 0; i < 3; i++)
		{
			arr[i].setParent(null);
		}
		// Text items 51 + index and 60 + index select per-category art, so category must stay within
		// the resource table.
		for (int i = 0; i < palette.count; i++)
		{
			DialogBox btn = arr[i];
			btn.setBackground(ActionRouter.framesAt(reader, 51 + index));
			btn.setIcon(ActionRouter.framesAt(reader, 60 + index), i);
			btn.setOnFont(TextResources.getFont());
			TextBuffer answer = new TextBuffer(palette.getAnswer(i), 1);
			btn.setValue(answer);
			btn.setToggled(false);
			btn.setParent(this);
			addFirst(btn);
		}
		// A chosenAnswer of 5 is no answer chosen yet, as in restoreQuestion.
		if (palette.chosenAnswer != 5)
		{
			selectSlot(palette.chosenAnswer, palette);
		}
	}

	public final void refreshSlots()
	{
		scroller.attach(scrollView);
		for (int i = 0; i < 3; i++)
		{
			slots[i].refresh();
		}
	}
	
	public final void openPopup(boolean flag)
	{
		categoryBar = ActionRouter.imageAt(resources, 68 + category);
		ListPanel pnl = panel;
		categoryBar.setParent(pnl.content);
		categoryBar.setVisible(true);
		// Centres the bar in the panel: for example, a panel width of 353 and a bar width of 153
		// give px = 100.
		short px = (short)((pnl.width - categoryBar.width) / 2);
		categoryBar.setPosition(px, (short)0);
		// The panel moves to its open bounds only when it is not already open; the padding then
		// follows whether the match is a challenge.
		if (!isPopupOpen())
		{
			setPanelVisible(true);
			setSlotsEnabled(true);
		}
		setBonus(ActionRouter.match().isChallenge());
		playSound();
	}

	public final void dismissPopup()
	{
		if (isPopupOpen())
		{
			hidePanel();
			setSlotsEnabled(false);
		}
	}
	
	public final boolean needsRedraw()
	{
		// Each int is 0 when its condition favours no redraw. Because isDebug is false, debug is
		// 1, so false comes back only for an active screen with slot 0 or the panel active and the
		// panel at y 62; at y 561 the result is true.
		int inactive = super.active ? 0 : 1;
		int rightPanelNotActive = panel.y != 62 ? 1 : 0;
		int debug = isDebug() ? 0 : 1;
		int slotActive = slots[0].active ? 0 : 1;
		int liveActive = panel.active ? 0 : 1;
		if (inactive == 0 && (slotActive == 0 || liveActive == 0) && (rightPanelNotActive == 0 || debug == 0))
		{
			return false;
		}
		return true;
	}
		
	public final boolean isAtEnd()
	{
		if (panel.y == 610)
		{
			return true;
		}
		return false;
	}

	public void setHighlight(boolean flag)
	{
		setBonus(flag);
	}

	// returns 5 when no slot is toggled on
	public final int findActiveSlot()
	{
		// Returns the first toggled slot in index order, or 5, the same marker that chosenAnswer
		// uses for no answer.
		for (int i = 0; i < 3; i++)
		{
			if (slots[i].isOn())
			{
				return i;
			}
		}
		return 5;
	}

	public final void markAnswers(int right)
	{
		// right must be 0 to 2. For example, with active 1 and right 2, the wrong mark and image
		// 81 go on slot 1 and the hidden right mark goes on slot 2.
		int active = findActiveSlot();
		// Confirmed with no answer chosen (5): only the right one is marked.
		if (active != right && active != 5)
		{
			wrongMark.setPosition((short)0, (short)0);
			wrongMark.setParent(slots[active]);
		}
		if (active != 5)
		{
			ActionRouter.imageAt(resources, 81).setParent(slots[active]);
		}
		Widget mark = rightMark;
		mark.setVisible(false);
		mark.setPosition((short)0, (short)0);
		mark.setParent(slots[right]);
		Widget marker = TextResources.getWidget(resources, 173);
		marker.setParent(this);
		// Places the marker relative to the right mark's bottom-right corner.
		marker.setPosition((short)(mark.x + mark.width - 29), (short)(mark.y + mark.height - 26));
	}

	public final void toggleFocus(boolean flag)
	{
		Widget bounds;
		if (flag)
		{
			Widget mark = rightMark;
			mark.setVisible(true);
			bounds = mark;
		}
		else
		{
			bounds = wrongMark;
		}
		die.setVisible(false);
		bounds.setParent(this);
		// The same fixed spot is used for either mark, in this screen's coordinates.
		bounds.setPosition((short)282, (short)534);
	}

	public final void clearMarks()
	{
		rightMark.setParent(null);
		wrongMark.setParent(null);
		// Image 81 is the same object that markAnswers and bindHandlers parent to a slot, so it is
		// detached here as well.
		ActionRouter.imageAt(resources, 81).setParent(null);
	}
	
	public static boolean isDebug()
	{
		return false;
	}
	
	/**
	 * An action of 5 means no bonus applies, so the category of kind (default 6) is shown
	 * instead.
	 */
	public final void showSquare(MapData map, short square, BattleState state)
	{
		int kind = 6;
		int action = 5;
		// A state square with code 6 or more becomes bonus 0 when it is the final square or bonus
		// 3 when it is a choice square; codes below 6 show that category. With no items, a square
		// of stateType 2 gives bonus 1, and the goal square gives bonus 2, so showBonus reads text
		// 149.
		if (map.isAtState(square))
		{
			kind = map.getStateCode(square);
			if (kind >= 6)
			{
				if (state.isFinalSquare(square))
				{
					action = 0;
				}
				else if (state.isChoiceSquare(square))
				{
					action = 3;
				}
			}
		}
		else if (map.getItemCount() == 0)
		{
			if (TextResources.stateType(square) == 2)
			{
				action = 1;
			}
		}
		else if (map.getGoal() == square)
		{
			action = 2;
		}
		if (action == 5)
		{
			showCategory(kind);
		}
		else
		{
			showBonus(action);
		}
	}

	public static void playSound()
	{
		TextResources.getFont();
	}

	public final void setSlotsEnabled(boolean flag)
	{
		for (int i = 0; i < 3; i++)
		{
			slots[i].setVisible(flag);
		}
	}

	public final void bindButtons()
	{
		bindHandlers();
	}

	public final void bindHandlers()
	{
		SaveReader reader = resources;
		ButtonBinder binder = TextResources.getBinder();
		// Images 77 and 78 ride on the right mark, and image 81 starts on slot 0, since
		// bindButtons runs after the constructor's clearMarks.
		ActionRouter.imageAt(reader, 78).setParent(rightMark);
		ActionRouter.imageAt(reader, 77).setParent(rightMark);
		binder.bind(reader, 5, 75);
		binder.bind(reader, 6, 79);
		ActionRouter.imageAt(reader, 81).setParent(slots[0]);
	}

	public final void dispose()
	{
		release();
	}

	public final void release()
	{
		rightMark.setParent(null);
		wrongMark.setParent(null);
		// categoryBar stays null until parkPopup or openPopup sets it.
		if (categoryBar != null)
		{
			categoryBar.setParent(null);
		}
		scroller.attach(null);
		panel.clear();
		panel.setParent(null);
		scrollView.setParent(null);
		for (int i = 0; i < 3; i++)
		{
			DialogBox btn = slots[i];
			btn.release();
			btn.setParent(null);
		}
		die.reset();
		die.setParent(null);
	}

	public final void setBonus(boolean flag)
	{
		// Padding slot 5 is set to 62 or 0; setEnabled and openPopup both reach it.
		int offset = flag ? 62 : 0;
		panel.setPadding(5, (short)offset);
	}
	
	public final void setPanelVisible(boolean flag)
	{
		// These are the open bounds that isPopupOpen checks for (y 62, height 222).
		panel.setBounds((short)4, (short)62, (short)353, (short)222);
		panel.setVisible(flag);
	}

	public final void initDie()
	{
		SaveReader reader = resources;
		Animation style = ActionRouter.framesAt(reader, 66);
		Animation icon = ActionRouter.framesAt(reader, 67);
		Wheel pt = new Wheel(style, icon);
		die = pt;
		pt.setBounds((short)291, (short)6, (short)38, (short)38);
		pt.setParent(panel);
	}

	public final void initSlots()
	{
		SaveReader reader = resources;
		Animation anim = ActionRouter.framesAt(reader, 49);
		Animation icon2 = ActionRouter.framesAt(reader, 50);
		Animation icon1 = ActionRouter.framesAt(reader, 59);
		int n = 2;
		while (n >= 0)
		{
			DialogBox btn = slots[n];
			// The value is cast through byte, so a tag above 127 wraps to a negative short.
			btn.tag = (short)(byte)TextResources.slotTags[n];
			// Slots are stacked 82 apart at y 296, 378 and 460; each is 76 high, which leaves a
			// 6-pixel gap.
			btn.setBounds((short)28, (short)(296 + n * 82), (short)304, (short)76);
			btn.build(304, 76, 22, 2000, TextResources.toAxis(0), anim, icon2, icon1, n, TextResources.getBoldFont(), TextResources.getFont());
			n--;
		}
	}
	
	public final void showInfoBar(boolean flag)
	{
		int topY = 561;
		int bottomY = 610;
		// y 561 shows the 51-high bar at the bottom, and y 610 puts it below the screen; in both
		// cases the answer slots are hidden.
		int y = flag ? topY : bottomY;
		panel.setBounds((short)4, (short)y, (short)353, (short)51);
		panel.setVisible(flag);
		setSlotsEnabled(false);
	}

	public final boolean isAtStart()
	{
		if (panel.y == 561)
		{
			return true;
		}
		return false;
	}

	public final void initPanel()
	{
		scroller.configure(TextResources.toAxis(1), 1, 32, 1500, 45);
		ListPanel pnl = panel;
		pnl.setScrollable(false);
		pnl.setPadding(3, pnl.getPadding(3));
		// The panel starts open at y 62 with the same bounds as setPanelVisible.
		pnl.setBounds((short)4, (short)62, (short)353, (short)222, 0);
		pnl.setVisible(true);
		Sprite viewport = pnl.viewport;
		viewport.clipChildren = true;
		pnl.setParent(this);
		ProgressBar bar = scrollView;
		bar.configure(false, false, (short)0, (short)45);
		bar.clipChildren = true;
		// The scroll view covers the whole viewport, is bound to it as its scroll bar, and is then
		// parented inside it.
		bar.setSize(viewport.width, viewport.height);
		TextResources.bindScrollBar(viewport, bar);
		bar.setParent(viewport);
	}
	
	public final void showBonus(int index)
	{
		panel.setType(6);
		// Text 147 + index is read from resource 180246, which is opened again here; showSquare
		// passes 0 to 3.
		TextBuffer message = TextResources.toText(TextResources.openResource(180246).getValueAt(147 + index));
		SaveReader reader = TextResources.openResource(114702);
		MediaPlayer sound = ActionRouter.soundAt(reader, 5);
		sound.attachChild(ActionRouter.soundAt(reader, 26));
		panel.setSound(sound);
		panel.setTitle(message);
	}

	/** Empties the info bar before it shows a square. */
	public final void clear()
	{
		panel.clear();
	}

	/**
	 * Shows or hides the die; hiding it opens the question card (answers and their buttons).
	 */
	public final void setDieVisible(boolean flag)
	{
		die.setVisible(flag);
		if (!flag && !isPopupOpen())
		{
			openPopup(false);
		}
	}

	/** Slides the info bar in at the bottom. */
	public final void update()
	{
		showInfoBar(true);
	}

	/** Parks the card off screen again, its answers hidden. */
	public final void reset()
	{
		parkPopup();
	}

	/** The card or bar is at rest: parked, shown at the bottom or open. */
	public final boolean isIdle()
	{
		return isAtEnd() || isAtStart() || isPopupOpen();
	}

	/** The board's card is between its rest positions. */
	public static boolean isAnimating()
	{
		return !TextResources.getGameScreen().hud.isIdle();
	}

	/** The board's question card is open, so an answer can be chosen. */
	public static boolean isReady()
	{
		return TextResources.getGameScreen().hud.isPopupOpen();
	}
}
