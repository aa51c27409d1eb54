/*
 * Gives typed access to a composer attachment chip: a LinearLayout root holding a label and a
 * removal control, both TextViews. inflate loads R.layout.item_composer_attachment_chip and can
 * attach it, then defers to bind. bind finds both children by id and fails with a named error when
 * either is absent.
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

public final class ItemComposerAttachmentChipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chipLabel;

  @NonNull
  public final TextView chipRemove;

  private ItemComposerAttachmentChipBinding(@NonNull LinearLayout rootView,
      @NonNull TextView chipLabel, @NonNull TextView chipRemove) {
    this.rootView = rootView;
    this.chipLabel = chipLabel;
    this.chipRemove = chipRemove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemComposerAttachmentChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemComposerAttachmentChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is left to the branch below, so the view
    // passed to bind is always the chip root.
    View root = inflater.inflate(R.layout.item_composer_attachment_chip, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemComposerAttachmentChipBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    missingId: {
      id = R.id.chipLabel;
      TextView chipLabel = ViewBindings.findChildViewById(rootView, id);
      if (chipLabel == null) {
        break missingId;
      }

      // chipRemove is a TextView, not a button; bind only requires that the view with this id can
      // be assigned to TextView.
      id = R.id.chipRemove;
      TextView chipRemove = ViewBindings.findChildViewById(rootView, id);
      if (chipRemove == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after both children were
      // found.
      return new ItemComposerAttachmentChipBinding((LinearLayout) rootView, chipLabel, chipRemove);
    }
    // If chipLabel is missing, id still holds R.id.chipLabel because the block breaks before
    // reassigning it, so the message names the label rather than chipRemove.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
