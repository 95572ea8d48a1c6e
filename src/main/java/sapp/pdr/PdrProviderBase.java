package sapp.pdr;

import android.content.Context;
import android.os.HandlerThread;

import java.util.function.Consumer;

/** Base of the PDR providers: each runs on its own handler thread and hands its fixes to the app's listener. */
public abstract class PdrProviderBase {

  protected HandlerThread handlerThread;
  private Consumer<PdrFix> listener;
  private volatile boolean running;

  protected PdrProviderBase(Context context) {
  }

  public final void start(Consumer<PdrFix> listener) {
    this.listener = listener;
    // A new handler thread on every start, named by getTag().
    this.handlerThread = new HandlerThread(getTag());
    this.handlerThread.start();
    // running is still false while onStart runs.
    onStart();
    this.running = true;
  }

  public final void stop() {
    // Cleared before onStop, so isRunning is already false inside it.
    this.running = false;
    onStop();
    // quitSafely lets messages already due finish, then ends the thread.
    this.handlerThread.quitSafely();
  }

  public final boolean isRunning() {
    return this.running;
  }

  protected final void publishFix(PdrFix fix) {
    // Runs on the publishing thread; throws if start was never called.
    this.listener.accept(fix);
  }

  protected abstract void onStart();

  protected abstract void onStop();

  protected abstract String getTag();
}
