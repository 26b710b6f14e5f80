/*
 * Reads JAD properties into static flags on the first startApp only. It then creates the
 * MainCanvas, requests the running state, starts the shared game thread if none is recorded and
 * shows the canvas. Later startApp calls just forward showNotify, pauseApp forwards hideNotify,
 * and destroyApp requests the stopped state. These callbacks depend on the gameScreen created by
 * that first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LocoRocoMIDlet extends MIDlet
{
	public static String upsellUrl;
	public static boolean upsellEnabled, softkeyReversed = false, doubleBuffer = false, ignoreNotify = false;
	/**
	 * Separates the first startApp, which does setup, from resumes, which only notify the canvas.
	 */
	private volatile boolean started;	
	private MainCanvas gameScreen;
	public static int idleThreshold = 0;														

	/** Creates a new instance of LocoRocoMIDlet */
	public LocoRocoMIDlet()
	{
	}

	public void startApp() {
		if (!started)
		{
			int wap_browser = 0;
			try
			{
				// get WAP type
				String wapType = getAppProperty("Glu-Wap-Type");
            	// A missing property yields null and parseInt throws, so an absent or bad value
            	// falls back to 0. Only the value 2 enables the upsell and softkey-reverse
            	// properties.
            	wap_browser = Integer.parseInt(wapType);
            }
            catch (java.lang.Exception e)
            {
                wap_browser = 0;
            }
            
            if (wap_browser == 2) {
            
            	// Get upsellEnabled and upsellURL
            	String glu_upsell;
            	glu_upsell = getAppProperty("Glu-Upsell-Enabled");
            	if ((glu_upsell != null) && (glu_upsell.equalsIgnoreCase("true"))) {
            		glu_upsell = getAppProperty("Glu-Upsell-URL");
            		// upsellEnabled is set only when the enabled flag is "true" and a URL exists;
            		// upsellUrl is assigned even when it is null.
            		if (glu_upsell != null)
            			upsellEnabled = true;
            		
            		upsellUrl = glu_upsell;
            	}
            	
            	// Get softkeyReverse
            	String glu_softkey_reverse;
            	glu_softkey_reverse = getAppProperty("Glu-Softkey-Reverse");
            	if ((glu_softkey_reverse != null) && (glu_softkey_reverse.equalsIgnoreCase("true"))) {
            		softkeyReversed = true;
            	} else {
            		softkeyReversed = false;
            	}
            } 
            
            // Get Canvas variance
            String glu_Variance;
            glu_Variance = getAppProperty("Glu-Canvas-Variance");
            if (glu_Variance != null) {
            	try {
            		// The variance is added to the current height, e.g. -20 turns the default 320
            		// into 300; a non-numeric value leaves the height unchanged.
            		GameCanvasBase.screenHeight += Integer.parseInt(glu_Variance);
            	} catch (Exception e) {
            	}
            }
            
            // Get double Buffer
            String glu_Double_Buffer;
            glu_Double_Buffer = getAppProperty("Glu-Use-Double-Buffer");
            if ((glu_Double_Buffer != null) && (glu_Double_Buffer.equalsIgnoreCase("true"))) {
            	doubleBuffer = true;
            } else {
            	doubleBuffer = false;
            }
            
            // Ignore notify
            String  glu_Ignore_Notify;
            glu_Ignore_Notify = getAppProperty("Glu-Ignore-Notify");
            if ((glu_Ignore_Notify != null) && (glu_Ignore_Notify.equalsIgnoreCase("true"))) {
            	ignoreNotify = true;
            } else {
            	ignoreNotify = false;
            }
            
            //Idle threshold
            String idleThreshold;
            if ((idleThreshold = getAppProperty("Glu-Idle-Threshold")) != null) {
            	try {
            		// The static field is written through this. A parse failure resets it to 0,
            		// while an absent property keeps its previous value.
            		this.idleThreshold = Integer.parseInt(idleThreshold);
            	} catch (Exception e) {
            		this.idleThreshold = 0;
            	}
            }
	
		    //Custom left/right key (parsed only, values are not applied)
		    try {
            	Byte.parseByte(getAppProperty("Glu-Left-Key-Code"));
            	Byte.parseByte(getAppProperty("Glu-Right-Key-Code"));
            } catch (Exception e) {
            }

            
            started = true;
			gameScreen = new MainCanvas(this);
			        
			gameScreen.requestState(GameCanvasBase.STATE_RUNNING);

			// The thread is only created when the static reference is null, so no second game
			// thread is started while one is recorded.
			if (MainCanvas.gameThread == null) {
				MainCanvas.gameThread = new Thread(gameScreen);
				MainCanvas.gameThread.start();
			}
			// The canvas is shown only after the running state has been requested and the thread
			// has started.
			Display.getDisplay(this).setCurrent(gameScreen);
		} else
			gameScreen.showNotify();
	}

	public void destroyApp(boolean _unconditional) 
	{
		// Goes through requestState, which ignores this if a stop was already requested.
		gameScreen.requestState(GameCanvasBase.STATE_STOPPED);
	}

	public void pauseApp() 
	{
		gameScreen.hideNotify();
	}
	


}
