/*
 * Serves as the MIDP entry point: it builds the game canvas once on first start, shows the same
 * canvas on each later start, passes pause to its hideNotify, and on quit drops it and tells the
 * platform the application has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameCanvas gameCanvas;
    private Display display;
    
    public GameMIDlet() {
        display = Display.getDisplay(this);
    }
    
    public void startApp() {
        showCanvas();
    }
    
    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void quit() {
        gameCanvas = null;
        System.gc();
        destroyApp(false);
        notifyDestroyed();
    }
    
    public void showCanvas() {
        if (gameCanvas == null) {
            try {
                gameCanvas = new GameCanvas(this);
            }
            catch (Exception e) {
                // If construction fails the error is printed and gameCanvas stays null.
                System.out.println(e);
            }
        }
        display.setCurrent(gameCanvas);
    }
}
