/**
 * The canvas size that the display root must take when the MIDlet resumes
 * (TextResources.getCanvasSize(); GameView2.resumeTimer/resize).
 */
public final class CanvasSize {
    public final int getWidth() {
        return TextResources.canvas.getScreenWidth();
    }

    public final int getHeight() {
        return TextResources.canvas.getScreenHeight();
    }

    /**
     * The root has taken the size: the design area is centred again and the whole screen is
     * painted again, background first.
     */
    public final void commit() {
        // The area is centred first, so that the invalidated paint uses the new offset.
        ActionRouter.refreshArea();
        TextResources.getDisplay().invalidate();
        // The next paint fills the background once before the views.
        TextResources.canvas.renderer.pendingBackgroundFills = 1;
    }
}
