/*
 * Abstract Nokia full-screen canvas, with no members, that GameScreen extends.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class GameCanvasBase extends FullCanvas {}
