/*
 * MIDlet that builds and initialises one App canvas, shows it on start, forwards pauses to it, and
 * on destroy releases the static App instance before signalling termination.
 */
package yandexmaps;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.App;

public class YandexMapsMidlet extends MIDlet {
        private App mapCanvas;
	public static YandexMapsMidlet instance;


        public YandexMapsMidlet() {
		// Assigned first, so the static handle is already set while App is constructed and
		// initialised.
		instance = this;
                mapCanvas = new App();
                mapCanvas.init();
        }
	
	
        protected void startApp() {
		Display.getDisplay(this).setCurrent(mapCanvas);
        }


        protected void pauseApp() {
                mapCanvas.pause();
        }
        

        public synchronized void destroyApp(boolean unconditional) {
		App.instance.release();
                System.gc();
		// If the wait is interrupted, only a stack trace is printed and shutdown continues.
		try {Thread.sleep(200);}catch(InterruptedException ex){ex.printStackTrace();}
                notifyDestroyed();
        }
}
