/*
 * Binds the composer layout's sixteen child views to typed final fields, from the recipient and
 * subject inputs to the quoted-message web view and status text. Each inflate overload builds the
 * tree from R.layout.activity_composer and ends in bind. bind looks the children up in field order
 * and constructs the binding only once all sixteen are found. A missing child aborts with
 * NullPointerException instead of yielding a partly filled object.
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
import mail.shipbox.app.ui.WrapContentWebView;

public final class ActivityComposerBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot as the concrete LinearLayout that bind cast it to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout attachmentsChips;

  @NonNull
  public final MaterialButton btnAttach;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnSendBottom;

  @NonNull
  public final TextView fromChevron;

  @NonNull
  public final TextView fromLabel;

  @NonNull
  public final TextInputEditText inputBcc;

  @NonNull
  public final TextInputEditText inputBody;

  @NonNull
  public final TextInputEditText inputCc;

  @NonNull
  public final TextInputEditText inputSubject;

  @NonNull
  public final TextInputEditText inputTo;

  @NonNull
  public final TextView quoteLabel;

  @NonNull
  public final LinearLayout quoteSection;

  /**
   * Declared as the app's own WrapContentWebView type rather than WebView, so callers get its
   * members directly.
   */
  @NonNull
  public final WrapContentWebView quoteWeb;

  @NonNull
  public final LinearLayout rowFrom;

  @NonNull
  public final TextView status;

  /**
   * Private so bind is the only way in; it runs only after every lookup succeeds, which is why
   * each argument can be annotated non-null.
   */
  private ActivityComposerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachmentsChips, @NonNull MaterialButton btnAttach,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnSendBottom,
      @NonNull TextView fromChevron, @NonNull TextView fromLabel, @NonNull TextInputEditText inputBcc,
      @NonNull TextInputEditText inputBody, @NonNull TextInputEditText inputCc,
      @NonNull TextInputEditText inputSubject, @NonNull TextInputEditText inputTo,
      @NonNull TextView quoteLabel, @NonNull LinearLayout quoteSection,
      @NonNull WrapContentWebView quoteWeb, @NonNull LinearLayout rowFrom,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.attachmentsChips = attachmentsChips;
    this.btnAttach = btnAttach;
    this.btnClose = btnClose;
    this.btnSendBottom = btnSendBottom;
    this.fromChevron = fromChevron;
    this.fromLabel = fromLabel;
    this.inputBcc = inputBcc;
    this.inputBody = inputBody;
    this.inputCc = inputCc;
    this.inputSubject = inputSubject;
    this.inputTo = inputTo;
    this.quoteLabel = quoteLabel;
    this.quoteSection = quoteSection;
    this.quoteWeb = quoteWeb;
    this.rowFrom = rowFrom;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityComposerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent, so the root is returned detached and without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityComposerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced false so the parent only supplies layout params; the addView below
    // attaches the root only when the caller asked, and bind still runs on the root either way.
    View root = inflater.inflate(R.layout.activity_composer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityComposerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // Lookups run in field order, so when several views are absent only the earliest, such as
    // attachmentsChips ahead of status, is named.
    missingId: {
      id = R.id.attachmentsChips;
      LinearLayout attachmentsChips = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsChips == null) {
        break missingId;
      }

      id = R.id.btnAttach;
      MaterialButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnSendBottom;
      MaterialButton btnSendBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnSendBottom == null) {
        break missingId;
      }

      id = R.id.fromChevron;
      TextView fromChevron = ViewBindings.findChildViewById(rootView, id);
      if (fromChevron == null) {
        break missingId;
      }

      id = R.id.fromLabel;
      TextView fromLabel = ViewBindings.findChildViewById(rootView, id);
      if (fromLabel == null) {
        break missingId;
      }

      id = R.id.inputBcc;
      TextInputEditText inputBcc = ViewBindings.findChildViewById(rootView, id);
      if (inputBcc == null) {
        break missingId;
      }

      id = R.id.inputBody;
      TextInputEditText inputBody = ViewBindings.findChildViewById(rootView, id);
      if (inputBody == null) {
        break missingId;
      }

      id = R.id.inputCc;
      TextInputEditText inputCc = ViewBindings.findChildViewById(rootView, id);
      if (inputCc == null) {
        break missingId;
      }

      id = R.id.inputSubject;
      TextInputEditText inputSubject = ViewBindings.findChildViewById(rootView, id);
      if (inputSubject == null) {
        break missingId;
      }

      id = R.id.inputTo;
      TextInputEditText inputTo = ViewBindings.findChildViewById(rootView, id);
      if (inputTo == null) {
        break missingId;
      }

      id = R.id.quoteLabel;
      TextView quoteLabel = ViewBindings.findChildViewById(rootView, id);
      if (quoteLabel == null) {
        break missingId;
      }

      id = R.id.quoteSection;
      LinearLayout quoteSection = ViewBindings.findChildViewById(rootView, id);
      if (quoteSection == null) {
        break missingId;
      }

      id = R.id.quoteWeb;
      // findChildViewById returns the view cast to the inferred type, so an id bound to a
      // different view class fails here with ClassCastException rather than returning null.
      WrapContentWebView quoteWeb = ViewBindings.findChildViewById(rootView, id);
      if (quoteWeb == null) {
        break missingId;
      }

      id = R.id.rowFrom;
      LinearLayout rowFrom = ViewBindings.findChildViewById(rootView, id);
      if (rowFrom == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // The root cast assumes the layout's top view is a LinearLayout; a different root type would
      // throw ClassCastException only after all sixteen lookups.
      return new ActivityComposerBinding((LinearLayout) rootView, attachmentsChips, btnAttach,
          btnClose, btnSendBottom, fromChevron, fromLabel, inputBcc, inputBody, inputCc,
          inputSubject, inputTo, quoteLabel, quoteSection, quoteWeb, rowFrom, status);
    }
    // id still holds the lookup that broke out, and getResourceName renders it as
    // package:type/entry, so a missing inputSubject ends the message with id/inputSubject.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown rather than returning null, so callers never receive a
    // binding with absent views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
