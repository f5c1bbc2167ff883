/**
 * A font's metrics: subclasses measure and draw text and give the line height and spacing.
 */
public abstract class Effect {

	public abstract int textWidth(Animation anim, TextBuffer text, int offset, int length, boolean glyphWidthAtEnd, boolean first);
	public abstract void drawText(Animation anim, Sprite2 sprite, TextBuffer text, short x, short y, int offset, int length);

	public abstract int charWidth(Animation anim, short ch, boolean skip, boolean last, boolean glyphWidthAtEnd);


	public abstract byte getLineHeight();
	public abstract byte getLineSpacing();


}
