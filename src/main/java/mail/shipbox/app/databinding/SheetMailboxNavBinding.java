/*
 * Gives typed access to the folder list container of the sheet_mailbox_nav layout. With only one
 * required child, bind checks it directly without a labeled block, throwing when it is absent and
 * otherwise wrapping the root LinearLayout and that container.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mail.shipbox.app.R;

public final class SheetMailboxNavBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout navFolderList;

  private SheetMailboxNavBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout navFolderList) {
    this.rootView = rootView;
    this.navFolderList = navFolderList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetMailboxNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetMailboxNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params only; attaching is done by addView when requested.
    View root = inflater.inflate(R.layout.sheet_mailbox_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetMailboxNavBinding bind(@NonNull View rootView) {
    int id = R.id.navFolderList;
    LinearLayout navFolderList = ViewBindings.findChildViewById(rootView, id);
    // A null result means no view with this ID sits beneath the root, so the resource name is
    // resolved and reported in a NullPointerException.
    if (navFolderList == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new SheetMailboxNavBinding((LinearLayout) rootView, navFolderList);
  }
}
