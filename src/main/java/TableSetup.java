/**
 * Sets display slots 7 and 13 to 5 and slots 9, 10 and 14 to 6.
 */
public final class TableSetup {
   public TableSetup() {
      TextResources.getDisplay().setSlot(7, 5);
      TextResources.getDisplay().setSlot(13, 5);
      TextResources.getDisplay().setSlot(9, 6);
      TextResources.getDisplay().setSlot(10, 6);
      TextResources.getDisplay().setSlot(14, 6);
   }
}
