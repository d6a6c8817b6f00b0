/*
 * MIDlet entry point: startApp launches the game host only while no canvas exists. exit tells the
 * platform the app is destroyed, and the pause and destroy callbacks do nothing.
 */
package GarraRia;

import javax.microedition.midlet.MIDlet;

/**
 * 应用程序控制。用于与java系统绑定，控制杀进程、切换等消息，如果需要做出相关反映，请在此类修改。
 */
public class ShiningOnlineMIDlet
    extends MIDlet {
  GameHost host = new GameHost();

  public ShiningOnlineMIDlet() {}

  public void destroyApp(boolean unconditional) {}

  public void pauseApp() {}

  public void exit() {
    destroyApp(true);
    notifyDestroyed();
  }

  public void startApp() {
    if (GameHost.gameCanvas == null) {
      host.launch(this);
    }
  }
}
