/**
 * A Sprite whose onChoice hook does nothing until a subclass overrides it.
 */
public class ChoiceCallback extends Sprite {
   public void onChoice(boolean accepted, Container cell) {}
}
