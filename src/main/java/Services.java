/**
 * The running services (TextResources.services, made by createServices): shutdown saves the data
 * and stops the game when the MIDlet is destroyed or exits.
 */
public final class Services {
    public final void shutdown() {
        // Saving comes before stopping, so the saved state is the one the game had at shutdown.
        TextResources.save(ActionRouter.currentState());
        Game.stopGame();
    }
}
