/*
 * Ties the game screen to the MIDlet lifecycle: start shows it and runs its thread, pause hides
 * it, destroy also stops the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
    private static GameScreen screen;
    private static Display    display;

    public void startApp(){
        // The screen is built only once, because startApp also runs when resuming from a pause.
        if (screen == null) {
            screen = new GameScreen();
            screen.midlet = this;
            display = Display.getDisplay(this);
            display.setCurrent(screen);
        }
        screen.startGameThread();
        screen.showNotify();
    }

    public void pauseApp() {
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        screen.hideNotify();
        GameScreen.stopGameThread();
        // The field is static, so clearing it makes any later startApp build a fresh screen.
        screen = null;
        notifyDestroyed();
    }
}
