package sapp.pdr;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the building data comes from a download service that is not part of this code, and
 * nothing here reads that data. This registry only remembers each building asked for and answers
 * at once: 1 the first time (now ready), 0 after (already held), 0 for a null building id.
 */
public final class ProviderRegistry {

  private static final ProviderRegistry INSTANCE = new ProviderRegistry();
  private final Set<String> held = ConcurrentHashMap.newKeySet();

  public interface Callback {
    void onStatus(int status);
  }

  public static ProviderRegistry getInstance() {
    return INSTANCE;
  }

  public boolean request(Context context, String buildingId, Callback callback) {
    // add is atomic, so only one of two concurrent first requests gets 1.
    boolean loaded = buildingId != null && this.held.add(buildingId);
    // The callback runs on the caller's thread before request returns; a null callback throws.
    callback.onStatus(loaded ? 1 : 0);
    return loaded;
  }
}
