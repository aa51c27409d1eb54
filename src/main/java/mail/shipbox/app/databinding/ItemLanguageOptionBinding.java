/*
 * Binds a layout whose root is itself a single TextView, so there are no children to look up and
 * getRoot is the only access. inflate loads R.layout.item_language_option, can attach it to a
 * parent, and passes the root to bind, which checks it and casts it.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import mail.shipbox.app.R;

public final class ItemLanguageOptionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemLanguageOptionBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLanguageOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The TextView root is returned to bind whether or
    // not it is later added to the parent.
    View root = inflater.inflate(R.layout.item_language_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLanguageOptionBinding bind(@NonNull View rootView) {
    // Despite the NonNull annotation, a null root is checked here and reported as
    // NullPointerException with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException, the only other way bind can fail.
    return new ItemLanguageOptionBinding((TextView) rootView);
  }
}
