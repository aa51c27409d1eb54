/*
 * Gives typed access to the domain list container and title of the sheet_pick_domain layout.
 * Inflation funnels into bind, which resolves domainsList and then sheetTitle, and builds an
 * immutable holder around the root LinearLayout only when both exist.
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

public final class SheetPickDomainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout domainsList;

  @NonNull
  public final TextView sheetTitle;

  private SheetPickDomainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout domainsList, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.domainsList = domainsList;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetPickDomainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetPickDomainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_pick_domain, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetPickDomainBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out skips the return and lands on the throw, with id left at the ID whose lookup
    // just failed.
    missingId: {
      id = R.id.domainsList;
      LinearLayout domainsList = ViewBindings.findChildViewById(rootView, id);
      if (domainsList == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The root cast happens only after both lookups succeed, so a missing child is reported
      // before a wrong root type would be.
      return new SheetPickDomainBinding((LinearLayout) rootView, domainsList, sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
