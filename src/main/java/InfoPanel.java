/**
 * Information page whose five item lists, taken from the panel's transportStreamStyle reader at 11
 * to 15, get texts 4 to 8, while list 16 gets text 9, a newline, the version text and text 10. Key
 * events go first to the list of the focused item and reach the base panel only when that list
 * does not handle them.
 */
public final class InfoPanel extends Panel {
   public InfoPanel(int screenId, int layoutKey) {
      super(screenId, layoutKey, TextResources.pageIndex(-26), false);
   }

   public final short getAreaHeight() {
      return 416;
   }

   public final void refresh() {
      SaveReader reader = this.transportStreamStyle;

      for (int index = 0; index < 5; index++) {
         ScrollableItemList list = TextResources.getList(reader, 11 + index);
         TextResources.setText(list, ActionRouter.textAt(reader, 4 + index));
         list.alignScroll();
      }

      ScrollableItemList footer = TextResources.getList(reader, 16);
      TextBuffer text = new TextBuffer(1);
      text.concatenate(ActionRouter.textAt(reader, 9));
      text.concatenate(TextResources.toText("\n"));
      text.concatenate(new TextBuffer(ActionRouter.versionText(), 1));
      text.concatenate(ActionRouter.textAt(reader, 10));
      TextResources.setText(footer, text);
      footer.alignScroll();
      // Selection goes back to the first item before the base refresh.
      this.list.selectIndex(0);
      super.refresh();
   }

   public final void attachLayer(Slider slider) {
      // With no focus (a negative index) the slider is attached to item 0.
      int index = ActionRouter.max(this.list.focusIndex, 0);
      slider.setParent(this.list.getSelectable(index));
      slider.layout();
   }

   public final void setupSprites() {
      super.setupSprites();
   }

   public final boolean handleKey(Widget source, int event, int value) {
      boolean handled = false;
      int selected = this.list.focusIndex;
      if (selected >= 0) {
         handled = TextResources.getList(this.transportStreamStyle, 11 + selected).handleEvent(source, event, value);
      }

      if (!handled) {
         handled = super.handleKey(source, event, value);
      }

      return handled;
   }
}
