/**
 * Abstract MIDlet that adds nothing to BaseMidlet's empty startApp and destroyApp handlers.
 */
public abstract class AppMidlet extends BaseMidlet {}
