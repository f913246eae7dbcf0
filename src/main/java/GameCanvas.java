/*
 * Runs a game loop on a full-screen canvas: run asks the engine to update, forces a synchronous
 * repaint that draws through the engine, then sleeps to pad each pass to about 100 ms. Key events
 * go to three engine handlers. Hiding the canvas banks elapsed time and pauses, and showing it
 * resets the timer.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable{

    private MemEngine engine;
    public static Thread thread = null;
    public static boolean running = true;
    private static long frameTime;
    private static long lastFrameStart;

    public GameCanvas(MemEngine game) {
        engine = game; 
    }
    
    public void paint(Graphics g){

        synchronized (this) {
            engine.paintFrame(g);
        }
    }

    public void run() {
        while (running) {   

            engine.updateFrame();
            repaint(); 
            serviceRepaints();
            
            // lastFrameStart is set after the sleep, so this measures only the update and paint:
            // 30 ms of work gives a 70 ms sleep. On the first pass it is still 0, so there is no
            // sleep.
            frameTime = System.currentTimeMillis() - lastFrameStart;
            if (frameTime < 100) {
                try {
                    Thread.sleep(100 - frameTime);
                } catch (Exception e) {
                }
            }
            
            lastFrameStart = System.currentTimeMillis();
        }
    }
    
    protected void keyPressed(int keyCode) {
        engine.handleKey(keyCode);        
    }
    
    protected void keyReleased(int keyCode) {
        engine.checkCommand(keyCode);
    }
    
    protected void keyRepeated(int keyCode) {
        engine.handleNonPlayKey(keyCode);        
    }
    
    public void hideNotify() {
        // Elapsed time is added to the total before stopping the timer, so it is not lost.
        MemEngine.playTime += MemEngine.elapsedTime;
        engine.stopTimer();
        MemEngine.paused = true;
    }  
        
    public void showNotify() {
        engine.resetTimer();
    }
    
}
