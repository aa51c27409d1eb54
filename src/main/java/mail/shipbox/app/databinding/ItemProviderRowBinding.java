/*
 * Binds the provider list row: a logo ImageView and a name TextView inside a LinearLayout root.
 * inflate loads R.layout.item_provider_row, can attach it to a parent, and passes the root to
 * bind. bind looks up both children by id and fails with a named error if either is missing.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mail.shipbox.app.R;

public final class ItemProviderRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView providerLogo;

  @NonNull
  public final TextView providerName;

  private ItemProviderRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView providerLogo, @NonNull TextView providerName) {
    this.rootView = rootView;
    this.providerLogo = providerLogo;
    this.providerName = providerName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProviderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProviderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent only to size layout params. Attaching is done below, so bind
    // always receives the row root.
    View root = inflater.inflate(R.layout.item_provider_row, parent, false);
    // Needs a non-null parent when true, because addView is called on it with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProviderRowBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    missingId: {
      // providerLogo is searched first, so if both children are missing the error names
      // providerLogo.
      id = R.id.providerLogo;
      ImageView providerLogo = ViewBindings.findChildViewById(rootView, id);
      if (providerLogo == null) {
        break missingId;
      }

      id = R.id.providerName;
      TextView providerName = ViewBindings.findChildViewById(rootView, id);
      if (providerName == null) {
        break missingId;
      }

      // The cast happens after both lookups succeed. A root that is not a LinearLayout fails here
      // with ClassCastException.
      return new ItemProviderRowBinding((LinearLayout) rootView, providerLogo, providerName);
    }
    // id keeps the value set just before the failed lookup, which getResourceName turns into a
    // readable name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
