/*
 * Binds a trashed-message row: sender and subject texts and a restore button in a LinearLayout
 * root. inflate creates the views from R.layout.item_trash_message, can attach them to a parent,
 * and calls bind. bind finds each child by id, stopping at the first missing one with a
 * NullPointerException that names it.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import mail.shipbox.app.R;

public final class ItemTrashMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A MaterialButton, so a view with this id of any other class fails when bind assigns it.
   */
  @NonNull
  public final MaterialButton btnRestore;

  @NonNull
  public final TextView sender;

  @NonNull
  public final TextView subject;

  private ItemTrashMessageBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnRestore, @NonNull TextView sender, @NonNull TextView subject) {
    this.rootView = rootView;
    this.btnRestore = btnRestore;
    this.sender = sender;
    this.subject = subject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrashMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrashMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent shapes the layout params only. Attaching separately keeps the returned root as
    // this row rather than the parent.
    View root = inflater.inflate(R.layout.item_trash_message, parent, false);
    // A null parent with attachToParent true throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrashMessageBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    // Lookup order is btnRestore, sender, subject. A layout that lacks the button is reported as
    // missing btnRestore before the text views are checked.
    missingId: {
      id = R.id.btnRestore;
      MaterialButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.sender;
      TextView sender = ViewBindings.findChildViewById(rootView, id);
      if (sender == null) {
        break missingId;
      }

      id = R.id.subject;
      TextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      // Arguments follow the constructor's order; sender and subject are both TextViews, so
      // swapping them would still compile.
      return new ItemTrashMessageBinding((LinearLayout) rootView, btnRestore, sender, subject);
    }
    // The resource name comes from the root's Resources, so the message names the id as the app's
    // resources define it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
