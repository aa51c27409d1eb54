/*
 * Wraps one inflated account-switcher row so callers reach its root and child views as typed
 * fields instead of searching for them each time. inflate builds the view tree from
 * R.layout.item_account_switcher_row, can add it to a parent, and then passes it to bind. bind
 * looks up each child by id and creates the object, and it can also be called on its own for a
 * view inflated elsewhere. All fields are final, so a binding always points at the same views it
 * was built with.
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

import mail.shipbox.app.R;

public final class ItemAccountSwitcherRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: bind passes the root LinearLayout for both arguments, so the row
   * container is also exposed under this public name.
   */
  @NonNull
  public final LinearLayout accountRow;

  @NonNull
  public final TextView rowEmail;

  @NonNull
  public final TextView rowInitial;

  @NonNull
  public final TextView rowMeta;

  /**
   * Typed only as View, so bind accepts any view class with this id and callers get no
   * widget-specific methods through this field.
   */
  @NonNull
  public final View rowStatusDot;

  private ItemAccountSwitcherRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountRow, @NonNull TextView rowEmail, @NonNull TextView rowInitial,
      @NonNull TextView rowMeta, @NonNull View rowStatusDot) {
    this.rootView = rootView;
    this.accountRow = accountRow;
    this.rowEmail = rowEmail;
    this.rowInitial = rowInitial;
    this.rowMeta = rowMeta;
    this.rowStatusDot = rowStatusDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccountSwitcherRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container until someone adds it
    // to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccountSwitcherRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params that fit it. Attaching is
    // false here because inflating with attach set returns the parent instead of the row, and bind
    // needs the row's own root.
    View root = inflater.inflate(R.layout.item_account_switcher_row, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccountSwitcherRowBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException even when every child is present.
      LinearLayout rootView_ = (LinearLayout) rootView;

      id = R.id.rowEmail;
      TextView rowEmail = ViewBindings.findChildViewById(rootView, id);
      if (rowEmail == null) {
        break missingId;
      }

      id = R.id.rowInitial;
      TextView rowInitial = ViewBindings.findChildViewById(rootView, id);
      if (rowInitial == null) {
        break missingId;
      }

      id = R.id.rowMeta;
      TextView rowMeta = ViewBindings.findChildViewById(rootView, id);
      if (rowMeta == null) {
        break missingId;
      }

      id = R.id.rowStatusDot;
      View rowStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (rowStatusDot == null) {
        break missingId;
      }

      return new ItemAccountSwitcherRowBinding((LinearLayout) rootView, rootView_, rowEmail,
          rowInitial, rowMeta, rowStatusDot);
    }
    // Reached only through a break. id then holds the first missing view in lookup order: if
    // rowMeta and rowStatusDot are both absent, id is still R.id.rowMeta and only that name is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
