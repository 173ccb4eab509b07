/*
 * MIDlet entry point that, on the first start, builds one GameCanvas2, shows it and runs it on its
 * own thread. Later starts and pauses only pass show and hide notifications to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Gamelet.java
 * 程序入口 MIDlet
 * 负责创建画布并启动其线程
 */
public class Gamelet extends MIDlet {

    private GameCanvas2 canvas;

    // 全局引用
    public static Gamelet instance;

    public void startApp() {
        // A non-null canvas means the MIDlet is resuming after pauseApp, so no second canvas or
        // thread is created.
        if (canvas != null) {
            canvas.showNotify();
        } else {
            instance = this;
            canvas = new GameCanvas2();
            Display display = Display.getDisplay(this);
            display.setCurrent(canvas);

            // 启动 GameCanvas2 的线程
            Thread game = new Thread(canvas);
            game.start();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }
}
