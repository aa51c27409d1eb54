/*
 * Gives typed access to the four row containers of the sheet_inbox_menu layout, named for copilot,
 * empty trash, settings and subscription. Callers inflate or bind, and bind checks the rows one by
 * one, so an instance exists only when all four were found beneath the root; the root itself must
 * be a LinearLayout for the final cast.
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

public final class SheetInboxMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowCopilot;

  @NonNull
  public final LinearLayout rowEmptyTrash;

  @NonNull
  public final LinearLayout rowSettings;

  @NonNull
  public final LinearLayout rowSubscription;

  private SheetInboxMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rowCopilot,
      @NonNull LinearLayout rowEmptyTrash, @NonNull LinearLayout rowSettings,
      @NonNull LinearLayout rowSubscription) {
    this.rootView = rootView;
    this.rowCopilot = rowCopilot;
    this.rowEmptyTrash = rowEmptyTrash;
    this.rowSettings = rowSettings;
    this.rowSubscription = rowSubscription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetInboxMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root is left detached and gets no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetInboxMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_inbox_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetInboxMenuBinding bind(@NonNull View rootView) {
    int id;
    // Order matters only for error reporting: id is overwritten before each lookup, so after a
    // break it identifies the row that was not found.
    missingId: {
      id = R.id.rowCopilot;
      LinearLayout rowCopilot = ViewBindings.findChildViewById(rootView, id);
      if (rowCopilot == null) {
        break missingId;
      }

      id = R.id.rowEmptyTrash;
      LinearLayout rowEmptyTrash = ViewBindings.findChildViewById(rootView, id);
      if (rowEmptyTrash == null) {
        break missingId;
      }

      id = R.id.rowSettings;
      LinearLayout rowSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowSettings == null) {
        break missingId;
      }

      id = R.id.rowSubscription;
      LinearLayout rowSubscription = ViewBindings.findChildViewById(rootView, id);
      if (rowSubscription == null) {
        break missingId;
      }

      return new SheetInboxMenuBinding((LinearLayout) rootView, rowCopilot, rowEmptyTrash,
          rowSettings, rowSubscription);
    }
    // getResourceName turns the numeric ID into package:type/entry form, e.g.
    // mail.shipbox.app:id/rowSettings, which reads more clearly in the crash than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
