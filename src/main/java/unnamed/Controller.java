/*
 * Keeps one process-wide Controller, created on the first getInstance call under the class lock,
 * holding a BookSelection state and a GlobalState field.
 */
package unnamed;

public class Controller {
    private static volatile Controller instance;
    public BookSelection state = new AppLockState();
    public GlobalState gstate;

    public static Controller getInstance() {
    synchronized (Controller.class) {
        if (instance == null) {
            return instance = new Controller();
        }
        }
        return instance;
    }

    public final BookSelection getState() {
        return state;
    }

}
