/*
 * Gives MIDlet subclasses empty startApp and destroyApp bodies; pauseApp is left abstract, so
 * subclasses must still supply it.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet {
    public void startApp() throws MIDletStateChangeException {}

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}
}
