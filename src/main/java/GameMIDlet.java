import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the frame loop: after initGame starts the thread, run() repaints the canvas every
 * frameDelay milliseconds until initGame starts another thread in its place.
 */
public class GameMIDlet extends MIDlet implements Runnable {
	static short frameDelay = 100;
	GameState canvas;
	static GameMIDlet instance;
	Thread thread;
	public static int startCount=0;

	public void startApp() {
		// The first start builds the game through GameCanvas; later calls, such as resuming after
		// a pause, only show the existing canvas again.
		if (startCount==0){
			new GameCanvas(this).start();
			startCount++;
		}
		else showCanvas();		
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void run() {
		// The loop ends once a later initGame replaces thread, and swallows every exception, so a
		// failed repaint only skips that frame.
		while (thread == Thread.currentThread()) {
			try {
				Thread.sleep(frameDelay);
				canvas.repaint();
			} catch (Exception ex) {
			}
		}
	}

	public void initGame() {
		canvas = new GameState();
		instance = this;
		thread = new Thread(this);
		thread.start();
	}

	public void showCanvas() {
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void restartGame(){		
		initGame();
	}
	
	public void resumeCanvas(){
		showCanvas();
	}	

	
}
