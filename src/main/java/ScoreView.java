/**
 * A badge that shows a score; subclasses pick what it shows in updateLevel.
 */
public class ScoreView extends Sprite
{
	public int score;

	public int level;

	public ScoreView(int x, int y, int score)
	{
		setPosition((short)x, (short)y);
		this.score = score;
	}

	public void updateLevel(int score, int level)
	{
		this.score = score;
		this.level = level;
		// Both values change before the redraw is asked for.
		invalidate();
	}
}
