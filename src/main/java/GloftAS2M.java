/*
 * Entry point of the MIDlet: it keeps a static reference to itself and builds and initializes one
 * GameScreen on the first start. It forwards resume and pause to that screen, and on destroy it
 * saves the game when the state is 16 before shutting drawing down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftAS2M extends MIDlet
{
    public static GloftAS2M instance;
    private static GameScreen engine;

    public GloftAS2M()
    {
        instance = this;
    }

    public final void startApp()
    {
        if(engine == null)
        {
        	engine = new GameScreen(this, Display.getDisplay(this));
            engine.initialize();
        }
        engine.onResume();
    }

    public final void pauseApp()
    {
        engine.onPause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (GameScreen.currentState == 16)
            RmsSaveManager.saveGameState(true);
        if (engine != null)
            Draw.shutdown();
    }
}
