/*
 * Full-screen game canvas base that turns state requests into effects on the shared MainCanvas
 * singleton. A stop request goes straight to processState, which sets stopRequested, stops
 * backgroundScreen if there is one and destroys the midlet. Start and pause requests are only
 * stored as pendingState with a timestamp. Any other state goes directly to processState, where
 * state 0 forces a repaint, skips the sleep and clears key states. Once stopRequested is set,
 * requestState ignores every later request.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvasBase extends GameCanvas
{
	static public int screenWidth = 240;
	static public int screenHeight = 320;
	
	static public final int STATE_STOPPED = 3;
	static public final int STATE_STARTED = 2;
	/**
	 * Running is the same value as started, so requesting it is stored as pending rather than
	 * processed at once.
	 */
	static public final int STATE_RUNNING = STATE_STARTED;
	static public final int STATE_PAUSED = 1;
	
	static public byte softKeyLeft = -6,softKeyRight = -7;
		
	public GameCanvasBase()
	{
		// Passing false keeps key events flowing to the key callbacks.
		super(false);
		setFullScreenMode(true);
	}
	
	public void paint(Graphics g)
	{
		super.paint(g);
	}
	
	public void processState(int state)
	{
		if (state == STATE_STOPPED)
		{
			// Guard makes stopping run once, even when destroyApp also requests a stop.
			if (MainCanvas.getInstance().stopRequested)
				return;
			
			MainCanvas.getInstance().stopRequested = true;
		
			if ( MainCanvas.getInstance().backgroundScreen != null )
				MainCanvas.getInstance().backgroundScreen.stop();

			MainCanvas.midlet.notifyDestroyed();
		}
		
		// resume/start game
		if (state == 0 || state == STATE_PAUSED || state == STATE_STARTED)
		{
			MainCanvas.getInstance().needsRepaint = true;
			MainCanvas.getInstance().skipSleep = true;
			MainCanvas.getInstance().clearKeyStates();
		}
	}
	
	public final void requestState(int state)
	{	
		if (MainCanvas.getInstance().stopRequested)
			return;
		
		if (state == STATE_STOPPED)
		{
			processState(state);
			return;
		}
		
		if (state == STATE_STARTED || state == STATE_PAUSED)
		{
			// Records the request for later handling.
			MainCanvas.getInstance().pendingState = state;
            MainCanvas.getInstance().lastShownTime = System.currentTimeMillis();
			return;
		}
		
		processState(state);
	}
}
