/*
 * MIDlet entry point. The constructor publishes the instance statically, and the first startApp
 * shows the GameMain singleton and runs it on a new thread; later startApp calls, after a pause,
 * do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {

	public static Midlet instance;
	private static GameMain loopTask;
	

	public Midlet(){
		Midlet.instance = this;
	}

    @Override
    protected final void pauseApp(){
    	notifyPaused();
    }

    @Override
    protected final void startApp(){
    	if( Midlet.loopTask == null ){
    		Midlet.loopTask = GameMain.getInstance();
            Display.getDisplay(this).setCurrent(Midlet.loopTask);
            new Thread(Midlet.loopTask).start();
    	}
    }

    @Override
    protected final void destroyApp(boolean flag){
    	Display.getDisplay(this).setCurrent(null);
    	notifyDestroyed();
    }
}
