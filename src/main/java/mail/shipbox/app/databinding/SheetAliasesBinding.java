/*
 * Gives typed access to the alias count label, the alias list container and the create button in
 * the sheet_aliases layout. Inflation and binding share one path: inflate builds the view tree,
 * then bind resolves the three children in a fixed order and returns an instance only when every
 * one is found, otherwise throwing with the missing ID.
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

public final class SheetAliasesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView aliasesCount;

  @NonNull
  public final LinearLayout aliasesList;

  @NonNull
  public final MaterialButton btnCreateAlias;

  private SheetAliasesBinding(@NonNull LinearLayout rootView, @NonNull TextView aliasesCount,
      @NonNull LinearLayout aliasesList, @NonNull MaterialButton btnCreateAlias) {
    this.rootView = rootView;
    this.aliasesCount = aliasesCount;
    this.aliasesList = aliasesList;
    this.btnCreateAlias = btnCreateAlias;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAliasesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAliasesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; adding to it happens separately and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_aliases, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAliasesBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run aliasesCount, aliasesList, btnCreateAlias; if both the count and the button are
    // absent, the error reports aliasesCount because the block exits at the first failure.
    missingId: {
      id = R.id.aliasesCount;
      TextView aliasesCount = ViewBindings.findChildViewById(rootView, id);
      if (aliasesCount == null) {
        break missingId;
      }

      id = R.id.aliasesList;
      LinearLayout aliasesList = ViewBindings.findChildViewById(rootView, id);
      if (aliasesList == null) {
        break missingId;
      }

      id = R.id.btnCreateAlias;
      MaterialButton btnCreateAlias = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateAlias == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type fails here with
      // ClassCastException, after all lookups have succeeded.
      return new SheetAliasesBinding((LinearLayout) rootView, aliasesCount, aliasesList,
          btnCreateAlias);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
