/**
 * Registration goes through the shared event bus, and both handlers do nothing by default.
 */
public class GameEventListener {
   public final void register() {
      GameHelper.getEventBus().add(this);
   }

   public final void unregister() {
      GameHelper.getEventBus().remove(this);
   }

   public final boolean isRegistered() {
      return GameHelper.getEventBus().contains(this);
   }

   public void onEvent(int type, int value) {}

   public void onChange(int type, boolean state, Popup popup) {}
}
