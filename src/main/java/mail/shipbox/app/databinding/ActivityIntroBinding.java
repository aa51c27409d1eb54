/*
 * Gives typed, final references to the eight views of the activity_intro layout, resolved beneath
 * a LinearLayout root. Both inflate overloads build the tree and hand its root to bind, the only
 * caller of the private constructor. bind looks each id up in order and throws a
 * NullPointerException naming the first one it cannot find.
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
import mail.shipbox.app.ui.IntroStoryView;

/** ViewBinding class for {@code R.layout.activity_intro}. */
public final class ActivityIntroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, as is btnClose, while btnNext is a MaterialButton; only TextView members
   * are reachable here without a cast.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final TextView introKicker;

  @NonNull
  public final TextView introPage;

  /**
   * Typed as the app's own IntroStoryView, so its members are reachable without a cast.
   */
  @NonNull
  public final IntroStoryView introStory;

  @NonNull
  public final TextView introSubtitle;

  @NonNull
  public final TextView introTitle;

  /**
   * Private, and bind is its only caller. Most parameters are TextViews, so bind's argument order
   * must match this list exactly; a swap would still compile.
   */
  private ActivityIntroBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnClose, @NonNull MaterialButton btnNext, @NonNull TextView introKicker,
      @NonNull TextView introPage, @NonNull IntroStoryView introStory,
      @NonNull TextView introSubtitle, @NonNull TextView introTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClose = btnClose;
    this.btnNext = btnNext;
    this.introKicker = introKicker;
    this.introPage = introPage;
    this.introStory = introStory;
    this.introSubtitle = introSubtitle;
    this.introTitle = introTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout parameters here. Attachment, when asked for, happens afterwards
    // through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIntroBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break jumps past the constructor call to the error path with id still set to the lookup
    // that failed. For example, if btnBack resolves but btnClose does not, id is R.id.btnClose and
    // the six later ids are never tried.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnNext;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.introKicker;
      TextView introKicker = ViewBindings.findChildViewById(rootView, id);
      if (introKicker == null) {
        break missingId;
      }

      id = R.id.introPage;
      TextView introPage = ViewBindings.findChildViewById(rootView, id);
      if (introPage == null) {
        break missingId;
      }

      id = R.id.introStory;
      IntroStoryView introStory = ViewBindings.findChildViewById(rootView, id);
      if (introStory == null) {
        break missingId;
      }

      id = R.id.introSubtitle;
      TextView introSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (introSubtitle == null) {
        break missingId;
      }

      id = R.id.introTitle;
      TextView introTitle = ViewBindings.findChildViewById(rootView, id);
      if (introTitle == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all eight lookups succeed, so a root of another type
      // fails here with a ClassCastException.
      return new ActivityIntroBinding((LinearLayout) rootView, btnBack, btnClose, btnNext,
          introKicker, introPage, introStory, introSubtitle, introTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
