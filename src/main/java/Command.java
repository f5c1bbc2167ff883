/**
 * One entry of the kernel's command stack (ActionRouter.pushCommand). A command that does not handle
 * an event passes it on to the next one.
 */
public class Command {
    public Command next;

    /**
     * By default the event goes down the stack unchanged; the last command drops it.
     */
    public void run(Command head, int event, int mode) {
        if (next != null) {
            next.run(head, event, mode);
        }
    }
}
