/*
 * Keeps a NativeEditorSession alive across configuration changes and stops it when the view model
 * is cleared.
 */
package cc.dalretra.midiumeditor;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public final class NativeSessionModel extends AndroidViewModel {
  final NativeEditorSession session;

  public NativeSessionModel(Application application) {
    super(application);
    session = new NativeEditorSession(application);
  }

  @Override protected void onCleared() {
    // Replaced with an empty callback before stop, so stopping reports its changes to nobody.
    session.changed = () -> { };
    session.stop("");
    super.onCleared();
  }
}
