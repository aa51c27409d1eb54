/*
 * Gives typed access to the views of the activity_domain_setup layout: a back and a continue
 * button, two text inputs, a mailbox preview, a status line and the layout root. Callers inflate
 * through an inflate overload, or wrap an existing tree with bind. bind looks up each child by id,
 * fails on the first one missing with a NullPointerException naming it, and otherwise builds the
 * binding through the private constructor.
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
import com.google.android.material.textfield.TextInputEditText;

import mail.shipbox.app.R;

/**
 * Created only by bind. Its fields are final and non-null once built, and domainRoot and getRoot()
 * refer to one object.
 */
public final class ActivityDomainSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnContinue;

  /**
   * Not found by id. bind uses the root view itself here, so it is identical to rootView.
   */
  @NonNull
  public final LinearLayout domainRoot;

  @NonNull
  public final TextInputEditText inputDomain;

  @NonNull
  public final TextInputEditText inputLocalPart;

  @NonNull
  public final TextView previewMailbox;

  @NonNull
  public final TextView status;

  private ActivityDomainSetupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnContinue,
      @NonNull LinearLayout domainRoot, @NonNull TextInputEditText inputDomain,
      @NonNull TextInputEditText inputLocalPart, @NonNull TextView previewMailbox,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnContinue = btnContinue;
    this.domainRoot = domainRoot;
    this.inputDomain = inputDomain;
    this.inputLocalPart = inputLocalPart;
    this.previewMailbox = previewMailbox;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDomainSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDomainSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other overload, inflating with the parent but without attaching lets the inflater
    // build the root's layout params while still returning the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_domain_setup, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView. Attachment
    // happens before bind, so a later bind failure leaves the view in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDomainSetupBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so at the throw below it identifies the first missing
    // view.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnContinue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      // Taken from rootView by cast instead of a lookup, so this step cannot break out of the
      // block. A root that is not a LinearLayout throws ClassCastException here instead.
      LinearLayout domainRoot = (LinearLayout) rootView;

      id = R.id.inputDomain;
      TextInputEditText inputDomain = ViewBindings.findChildViewById(rootView, id);
      if (inputDomain == null) {
        break missingId;
      }

      id = R.id.inputLocalPart;
      TextInputEditText inputLocalPart = ViewBindings.findChildViewById(rootView, id);
      if (inputLocalPart == null) {
        break missingId;
      }

      id = R.id.previewMailbox;
      TextView previewMailbox = ViewBindings.findChildViewById(rootView, id);
      if (previewMailbox == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as domainRoot, both the same
      // LinearLayout.
      return new ActivityDomainSetupBinding((LinearLayout) rootView, btnBack, btnContinue,
          domainRoot, inputDomain, inputLocalPart, previewMailbox, status);
    }
    // getResourceName yields a name of the form "package:id/entry". For example, a missing status
    // view gives "package:id/status" in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
