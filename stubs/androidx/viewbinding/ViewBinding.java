/*
 * Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves. It holds only
 * what the generated binding classes use.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
