/**
 * Subclasses supply the calculation, drawing and evaluation for one effect category and kind.
 */
public abstract class Effect {

	public abstract int calculate(Animation anim, TextBuffer params, int x, int y, boolean bMirror, boolean text_only);
	public abstract void apply(Animation anim, Sprite2 sprite, TextBuffer params, short frame, short horizontal, int mirror, int text_only);

	public abstract int evaluate(Animation anim, short state, boolean is_attacker, boolean npc_hp_wo_grow, boolean npc_supports_hp);


	public abstract byte getCategory();
	public abstract byte getKind();


}
