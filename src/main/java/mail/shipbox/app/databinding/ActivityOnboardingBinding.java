/*
 * Gives typed, final references to the eighteen views of the activity_onboarding layout, resolved
 * beneath a LinearLayout root. Both inflate overloads build the tree and pass its root to bind.
 * bind looks each id up in a fixed order: the six MaterialButton fields first, then the dns views,
 * then onboardingSubtitle. It is the only caller of the private constructor, and on the first id
 * it cannot find it throws a NullPointerException naming that id, so no instance ever exists with
 * a field missing.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import mail.shipbox.app.R;

/** ViewBinding class for {@code R.layout.activity_onboarding}. */
public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * Top view of the layout, exposed through getRoot; bind casts to LinearLayout only after all
   * eighteen lookups succeed.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * First of the six MaterialButton fields; each is found by id beneath the root, and bind
   * configures none of them.
   */
  @NonNull
  public final MaterialButton btnCloudflare;

  @NonNull
  public final MaterialButton btnGodaddy;

  @NonNull
  public final MaterialButton btnHostinger;

  @NonNull
  public final MaterialButton btnOtherDns;

  @NonNull
  public final MaterialButton btnSkipOnboarding;

  @NonNull
  public final MaterialButton btnVerify;

  @NonNull
  public final LinearLayout dnsCards;

  @NonNull
  public final TextView dnsNote;

  /**
   * Platform ProgressBar, kept apart from dnsVerifySpinner, which is a Material
   * CircularProgressIndicator under its own id, so each is updated through its own field.
   */
  @NonNull
  public final ProgressBar dnsProgress;

  @NonNull
  public final TextView dnsProgressLabel;

  @NonNull
  public final LinearLayout dnsProviderBlock;

  @NonNull
  public final TextView dnsProviderHint;

  /**
   * Typed as HorizontalScrollView, so its scroll methods are reachable without a cast.
   */
  @NonNull
  public final HorizontalScrollView dnsProviderScroll;

  @NonNull
  public final TextView dnsProviderTitle;

  @NonNull
  public final TextView dnsStateLabel;

  @NonNull
  public final TextView dnsVerificationTimer;

  @NonNull
  public final CircularProgressIndicator dnsVerifySpinner;

  @NonNull
  public final TextView onboardingSubtitle;

  /**
   * Private, called only from bind. Several parameters share a type, the six buttons in a row
   * above all, so the order here and in bind's call must stay aligned; a swap would compile and
   * bind the wrong view.
   */
  private ActivityOnboardingBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCloudflare, @NonNull MaterialButton btnGodaddy,
      @NonNull MaterialButton btnHostinger, @NonNull MaterialButton btnOtherDns,
      @NonNull MaterialButton btnSkipOnboarding, @NonNull MaterialButton btnVerify,
      @NonNull LinearLayout dnsCards, @NonNull TextView dnsNote, @NonNull ProgressBar dnsProgress,
      @NonNull TextView dnsProgressLabel, @NonNull LinearLayout dnsProviderBlock,
      @NonNull TextView dnsProviderHint, @NonNull HorizontalScrollView dnsProviderScroll,
      @NonNull TextView dnsProviderTitle, @NonNull TextView dnsStateLabel,
      @NonNull TextView dnsVerificationTimer, @NonNull CircularProgressIndicator dnsVerifySpinner,
      @NonNull TextView onboardingSubtitle) {
    this.rootView = rootView;
    this.btnCloudflare = btnCloudflare;
    this.btnGodaddy = btnGodaddy;
    this.btnHostinger = btnHostinger;
    this.btnOtherDns = btnOtherDns;
    this.btnSkipOnboarding = btnSkipOnboarding;
    this.btnVerify = btnVerify;
    this.dnsCards = dnsCards;
    this.dnsNote = dnsNote;
    this.dnsProgress = dnsProgress;
    this.dnsProgressLabel = dnsProgressLabel;
    this.dnsProviderBlock = dnsProviderBlock;
    this.dnsProviderHint = dnsProviderHint;
    this.dnsProviderScroll = dnsProviderScroll;
    this.dnsProviderTitle = dnsProviderTitle;
    this.dnsStateLabel = dnsStateLabel;
    this.dnsVerificationTimer = dnsVerificationTimer;
    this.dnsVerifySpinner = dnsVerifySpinner;
    this.onboardingSubtitle = onboardingSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so LayoutInflater makes no layout parameters from
   * the root's layout_ attributes.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. Inflation itself never attaches, and any
   * attachment is done afterwards by addView.
   */
  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, LayoutInflater returns the layout's own root, not parent, and that root is what
    // bind expects.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break leaves the block with id holding the lookup that returned null. For example, if
    // the first five buttons resolve but btnVerify does not, id is R.id.btnVerify and the twelve
    // later ids are never tried.
    missingId: {
      id = R.id.btnCloudflare;
      MaterialButton btnCloudflare = ViewBindings.findChildViewById(rootView, id);
      if (btnCloudflare == null) {
        break missingId;
      }

      id = R.id.btnGodaddy;
      MaterialButton btnGodaddy = ViewBindings.findChildViewById(rootView, id);
      if (btnGodaddy == null) {
        break missingId;
      }

      id = R.id.btnHostinger;
      MaterialButton btnHostinger = ViewBindings.findChildViewById(rootView, id);
      if (btnHostinger == null) {
        break missingId;
      }

      id = R.id.btnOtherDns;
      MaterialButton btnOtherDns = ViewBindings.findChildViewById(rootView, id);
      if (btnOtherDns == null) {
        break missingId;
      }

      id = R.id.btnSkipOnboarding;
      MaterialButton btnSkipOnboarding = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipOnboarding == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.dnsCards;
      LinearLayout dnsCards = ViewBindings.findChildViewById(rootView, id);
      if (dnsCards == null) {
        break missingId;
      }

      id = R.id.dnsNote;
      TextView dnsNote = ViewBindings.findChildViewById(rootView, id);
      if (dnsNote == null) {
        break missingId;
      }

      id = R.id.dnsProgress;
      ProgressBar dnsProgress = ViewBindings.findChildViewById(rootView, id);
      if (dnsProgress == null) {
        break missingId;
      }

      id = R.id.dnsProgressLabel;
      TextView dnsProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (dnsProgressLabel == null) {
        break missingId;
      }

      id = R.id.dnsProviderBlock;
      LinearLayout dnsProviderBlock = ViewBindings.findChildViewById(rootView, id);
      if (dnsProviderBlock == null) {
        break missingId;
      }

      id = R.id.dnsProviderHint;
      TextView dnsProviderHint = ViewBindings.findChildViewById(rootView, id);
      if (dnsProviderHint == null) {
        break missingId;
      }

      id = R.id.dnsProviderScroll;
      HorizontalScrollView dnsProviderScroll = ViewBindings.findChildViewById(rootView, id);
      if (dnsProviderScroll == null) {
        break missingId;
      }

      id = R.id.dnsProviderTitle;
      TextView dnsProviderTitle = ViewBindings.findChildViewById(rootView, id);
      if (dnsProviderTitle == null) {
        break missingId;
      }

      id = R.id.dnsStateLabel;
      TextView dnsStateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dnsStateLabel == null) {
        break missingId;
      }

      id = R.id.dnsVerificationTimer;
      TextView dnsVerificationTimer = ViewBindings.findChildViewById(rootView, id);
      if (dnsVerificationTimer == null) {
        break missingId;
      }

      id = R.id.dnsVerifySpinner;
      CircularProgressIndicator dnsVerifySpinner = ViewBindings.findChildViewById(rootView, id);
      if (dnsVerifySpinner == null) {
        break missingId;
      }

      id = R.id.onboardingSubtitle;
      TextView onboardingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (onboardingSubtitle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned a view; rootView itself is only cast,
      // never looked up.
      return new ActivityOnboardingBinding((LinearLayout) rootView, btnCloudflare, btnGodaddy,
          btnHostinger, btnOtherDns, btnSkipOnboarding, btnVerify, dnsCards, dnsNote, dnsProgress,
          dnsProgressLabel, dnsProviderBlock, dnsProviderHint, dnsProviderScroll, dnsProviderTitle,
          dnsStateLabel, dnsVerificationTimer, dnsVerifySpinner, onboardingSubtitle);
    }
    // getResourceName gives the full name, of the form package:id/entry, so the example above
    // yields a message ending in id/btnVerify. Only that first missing id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
