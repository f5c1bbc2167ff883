public final class InfoPanel extends Panel {
   public InfoPanel(int x, int y) {
      super(x, y, TextResources.pageIndex(-26), false);
   }

   public final short computeX() {
      return 416;
   }

   public final void refresh() {
      SaveReader data = this.transportStreamStyle;

      // Lists 11 to 15 take texts 4 to 8, one for each menu entry; handleKey relies on the same 11
      // + index mapping.
      for (int index = 0; index < 5; index++) {
         ScrollableItemList list = TextResources.getList(data, 11 + index);
         TextResources.setText(list, ActionRouter.textAt(data, 4 + index));
         list.alignScroll();
      }

      ScrollableItemList footer = TextResources.getList(data, 16);
      TextBuffer text = new TextBuffer(1);
      text.concatenate(ActionRouter.textAt(data, 9));
      text.concatenate(TextResources.toText("\n"));
      // The footer is text 9, a newline, the version, then text 10.
      text.concatenate(new TextBuffer(ActionRouter.versionText(), 1));
      text.concatenate(ActionRouter.textAt(data, 10));
      TextResources.setText(footer, text);
      footer.alignScroll();
      this.list.selectIndex(0);
      super.refresh();
   }

   public final void attachLayer(Slider slider) {
      // With nothing selected the index is -1, so it is raised to the first item.
      int index = ActionRouter.max(this.list.focusIndex, 0);
      slider.setParent(this.list.getItem2(index));
      slider.layout();
   }

   public final void setupSprites() {
      super.setupSprites();
   }

   public final boolean handleKey(Widget source, int i, int value) {
      boolean flag = false;
      int selected = this.list.focusIndex;
      // The selected list gets the key first, and the panel handles it only if the list did not.
      if (selected >= 0) {
         flag = TextResources.getList(this.transportStreamStyle, 11 + selected).handleEvent(source, i, value);
      }

      if (!flag) {
         flag = super.handleKey(source, i, value);
      }

      return flag;
   }
}
