/**
 * Keeps a stack of screens chained backward through each screen's parent field: append pushes at
 * the tail, removeLast pops it by stepping tail back to its parent, and size counts the entries.
 */
public final class LinkedChain {
    public BaseScreen head;
    public BaseScreen tail;
    public int size;

    public final void append(BaseScreen screen) {
        if (this.head == null) {
            this.head = screen;
            this.tail = screen;
        } else {
            screen.parent = this.tail;
            this.tail = screen;
        }
        this.size++;
    }

    public final void removeLast() {
        if (this.tail != null) {
            if (this.tail == this.head) {
                this.head = null;
                this.tail = null;
            } else {
                BaseScreen last = this.tail;
                this.tail = last.parent;
                last.parent = null;
            }
            this.size--;
        }
    }
}
