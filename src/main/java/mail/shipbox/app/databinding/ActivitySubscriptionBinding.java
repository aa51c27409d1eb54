/*
 * Binds the four child views of the subscription layout to typed fields. Inflating through either
 * inflate method, or calling bind on an existing view, always ends in bind. bind finds each
 * required id below the root and throws NullPointerException naming the first one missing.
 * Otherwise it passes the views to the private constructor, so every field of a returned object is
 * non-null.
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

public final class ActivitySubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnStartTrial;

  @NonNull
  public final TextView subscriptionPrice;

  @NonNull
  public final TextView subscriptionStatus;

  /**
   * Private, so only bind creates instances, after all four views have been found.
   */
  private ActivitySubscriptionBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnStartTrial, @NonNull TextView subscriptionPrice,
      @NonNull TextView subscriptionStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnStartTrial = btnStartTrial;
    this.subscriptionPrice = subscriptionPrice;
    this.subscriptionStatus = subscriptionStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the call returns the layout root itself. Attaching is then
    // done by hand when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it names the view that was missing. The
    // checks run in field order and stop at the first miss.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnStartTrial;
      MaterialButton btnStartTrial = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTrial == null) {
        break missingId;
      }

      id = R.id.subscriptionPrice;
      TextView subscriptionPrice = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionPrice == null) {
        break missingId;
      }

      id = R.id.subscriptionStatus;
      TextView subscriptionStatus = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionStatus == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException once every lookup
      // has passed.
      return new ActivitySubscriptionBinding((LinearLayout) rootView, btnBack, btnStartTrial,
          subscriptionPrice, subscriptionStatus);
    }
    // Converts the missing id to its resource name for the message. getResourceName throws
    // Resources.NotFoundException for an unknown id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
