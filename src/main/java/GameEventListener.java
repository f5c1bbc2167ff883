/**
 * Adds itself to the shared clock list, removes itself from it and checks whether it is there;
 * onEvent and onChange are empty hooks for subclasses.
 */
public class GameEventListener {
   public final void register() {
      ActionRouter.clock().add(this);
   }

   public final void unregister() {
      ActionRouter.clock().remove(this);
   }

   public final boolean isRegistered() {
      return ActionRouter.clock().contains(this);
   }

   public void onEvent(int time, int delta) {}

   public void onChange(int id, boolean set, Sprite3 channel) {}
}
