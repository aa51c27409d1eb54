/*
 * Gives typed access to the title and action container in the sheet_action_list layout. Both
 * inflate overloads end in bind, which finds each required child by ID, throws if one is absent,
 * and otherwise wraps the root LinearLayout and the found views in an immutable instance.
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

public final class SheetActionListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionsList;

  @NonNull
  public final TextView sheetTitle;

  private SheetActionListBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionsList,
      @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.actionsList = actionsList;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetActionListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetActionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout params from parent while
    // attaching is left to the addView below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.sheet_action_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetActionListBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still holding that view's ID, so the exception names the
    // first missing view in lookup order, for example actionsList before sheetTitle.
    missingId: {
      id = R.id.actionsList;
      LinearLayout actionsList = ViewBindings.findChildViewById(rootView, id);
      if (actionsList == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      return new SheetActionListBinding((LinearLayout) rootView, actionsList, sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
