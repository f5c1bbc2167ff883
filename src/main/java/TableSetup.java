public final class TableSetup {
   public TableSetup() {
      // Actions 7 and 13 bind to 5; actions 9, 10 and 14 bind to 6.
      TextResources.getDisplay().bindAction(7, 5);
      TextResources.getDisplay().bindAction(13, 5);
      TextResources.getDisplay().bindAction(9, 6);
      TextResources.getDisplay().bindAction(10, 6);
      TextResources.getDisplay().bindAction(14, 6);
   }
}
