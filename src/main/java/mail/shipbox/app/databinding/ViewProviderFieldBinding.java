/*
 * Gives typed access to a provider row from the view_provider_field layout: its logo, its name
 * label and a plain View named providerOkDot. bind treats the root LinearLayout as providerField
 * and finds the other three beneath it, so getRoot and providerField return the same view. Any
 * missing child stops binding with a NullPointerException naming its ID.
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

public final class ViewProviderFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout providerField;

  @NonNull
  public final ImageView providerFieldLogo;

  @NonNull
  public final TextView providerFieldName;

  /**
   * Typed as plain View, so bind accepts any view class with this ID and callers get no
   * widget-specific methods.
   */
  @NonNull
  public final View providerOkDot;

  private ViewProviderFieldBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout providerField, @NonNull ImageView providerFieldLogo,
      @NonNull TextView providerFieldName, @NonNull View providerOkDot) {
    this.rootView = rootView;
    this.providerField = providerField;
    this.providerFieldLogo = providerFieldLogo;
    this.providerFieldName = providerFieldName;
    this.providerOkDot = providerOkDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewProviderFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewProviderFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_provider_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewProviderFieldBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root view itself is the provider field.
      LinearLayout providerField = (LinearLayout) rootView;

      // The cast above runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException even if all children exist.
      id = R.id.providerFieldLogo;
      ImageView providerFieldLogo = ViewBindings.findChildViewById(rootView, id);
      if (providerFieldLogo == null) {
        break missingId;
      }

      id = R.id.providerFieldName;
      TextView providerFieldName = ViewBindings.findChildViewById(rootView, id);
      if (providerFieldName == null) {
        break missingId;
      }

      id = R.id.providerOkDot;
      View providerOkDot = ViewBindings.findChildViewById(rootView, id);
      if (providerOkDot == null) {
        break missingId;
      }

      // rootView and providerField are the same object cast twice, so both fields point to one
      // LinearLayout.
      return new ViewProviderFieldBinding((LinearLayout) rootView, providerField, providerFieldLogo,
          providerFieldName, providerOkDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
