/*
 * Holds typed references to every view of the reader screen layout, so callers reach views through
 * final fields instead of repeated lookups. Both inflate overloads inflate the layout detached,
 * optionally add it to the given parent, and pass the root to bind. bind looks up all 24 child
 * views by ID in a fixed order and either builds the binding or throws naming the first ID it
 * could not find. After that, the host shows getRoot() and works with the public fields, which
 * never change.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import mail.shipbox.app.R;
import mail.shipbox.app.ui.WrapContentWebView;

public final class ActivityReaderBinding implements ViewBinding {
  /**
   * The outermost view of the inflated layout, returned by getRoot; bind casts whatever view it is
   * given to LinearLayout before storing it here.
   */
  private final LinearLayout rootView;

  public final LinearLayout actionBar;

  public final LinearLayout attachmentsList;

  public final LinearLayout attachmentsSection;

  public final TextView avatar;

  public final TextView body;

  public final WrapContentWebView bodyWeb;

  public final MaterialButton btnBack;

  public final MaterialButton btnForward;

  public final MaterialButton btnMore;

  public final MaterialButton btnReply;

  public final MaterialButton btnToolbarDelete;

  public final MaterialButton btnToolbarForward;

  public final MaterialButton btnToolbarReply;

  public final TextView ccAddress;

  public final TextView deliveryWarning;

  public final TextView fromAddress;

  public final LinearLayout readerContent;

  public final NestedScrollView readerScroll;

  public final LinearLayout readerToolbar;

  public final TextView sender;

  public final LinearLayout senderRow;

  public final TextView subject;

  public final TextView time;

  public final TextView toAddress;

  /**
   * Private, so bind is the only way to create an instance, and bind calls this only after every
   * lookup returned non-null; every field is therefore non-null for the binding's lifetime.
   */
  private ActivityReaderBinding(LinearLayout rootView, LinearLayout actionBar,
      LinearLayout attachmentsList, LinearLayout attachmentsSection, TextView avatar, TextView body,
      WrapContentWebView bodyWeb, MaterialButton btnBack, MaterialButton btnForward,
      MaterialButton btnMore, MaterialButton btnReply, MaterialButton btnToolbarDelete,
      MaterialButton btnToolbarForward, MaterialButton btnToolbarReply, TextView ccAddress,
      TextView deliveryWarning, TextView fromAddress, LinearLayout readerContent,
      NestedScrollView readerScroll, LinearLayout readerToolbar, TextView sender,
      LinearLayout senderRow, TextView subject, TextView time, TextView toAddress) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.attachmentsList = attachmentsList;
    this.attachmentsSection = attachmentsSection;
    this.avatar = avatar;
    this.body = body;
    this.bodyWeb = bodyWeb;
    this.btnBack = btnBack;
    this.btnForward = btnForward;
    this.btnMore = btnMore;
    this.btnReply = btnReply;
    this.btnToolbarDelete = btnToolbarDelete;
    this.btnToolbarForward = btnToolbarForward;
    this.btnToolbarReply = btnToolbarReply;
    this.ccAddress = ccAddress;
    this.deliveryWarning = deliveryWarning;
    this.fromAddress = fromAddress;
    this.readerContent = readerContent;
    this.readerScroll = readerScroll;
    this.readerToolbar = readerToolbar;
    this.sender = sender;
    this.senderRow = senderRow;
    this.subject = subject;
    this.time = time;
    this.toAddress = toAddress;
  }

  /**
   * Returns the same root view that was passed to bind, not a copy.
   */
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the layout's root has no parent to resolve its layout parameters against;
   * the result is not attached anywhere and the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching is requested, because LayoutInflater
    // returns the parent rather than the layout root when it attaches; passing parent still lets
    // layout parameters be generated for it.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the root of this same layout; a view from another layout fails one of
   * the ID lookups and throws.
   */
  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the error code below; id always holds the ID of the lookup that failed. For example, if
    // the first three views are found but avatar is not, id is R.id.avatar when the break happens.
    missingId: {
      id = R.id.actionBar;
      // findChildViewById searches rootView's descendants, not rootView itself. Its generic return
      // type is cast to the declared variable type, so a view with a matching ID but a different
      // class throws ClassCastException here instead of returning null.
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.attachmentsList;
      LinearLayout attachmentsList = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsList == null) {
        break missingId;
      }

      id = R.id.attachmentsSection;
      LinearLayout attachmentsSection = ViewBindings.findChildViewById(rootView, id);
      if (attachmentsSection == null) {
        break missingId;
      }

      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.bodyWeb;
      WrapContentWebView bodyWeb = ViewBindings.findChildViewById(rootView, id);
      if (bodyWeb == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnForward;
      MaterialButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btnMore;
      MaterialButton btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.btnReply;
      MaterialButton btnReply = ViewBindings.findChildViewById(rootView, id);
      if (btnReply == null) {
        break missingId;
      }

      id = R.id.btnToolbarDelete;
      MaterialButton btnToolbarDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarDelete == null) {
        break missingId;
      }

      id = R.id.btnToolbarForward;
      MaterialButton btnToolbarForward = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarForward == null) {
        break missingId;
      }

      id = R.id.btnToolbarReply;
      MaterialButton btnToolbarReply = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarReply == null) {
        break missingId;
      }

      id = R.id.ccAddress;
      TextView ccAddress = ViewBindings.findChildViewById(rootView, id);
      if (ccAddress == null) {
        break missingId;
      }

      id = R.id.deliveryWarning;
      TextView deliveryWarning = ViewBindings.findChildViewById(rootView, id);
      if (deliveryWarning == null) {
        break missingId;
      }

      id = R.id.fromAddress;
      TextView fromAddress = ViewBindings.findChildViewById(rootView, id);
      if (fromAddress == null) {
        break missingId;
      }

      id = R.id.readerContent;
      LinearLayout readerContent = ViewBindings.findChildViewById(rootView, id);
      if (readerContent == null) {
        break missingId;
      }

      id = R.id.readerScroll;
      NestedScrollView readerScroll = ViewBindings.findChildViewById(rootView, id);
      if (readerScroll == null) {
        break missingId;
      }

      id = R.id.readerToolbar;
      LinearLayout readerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (readerToolbar == null) {
        break missingId;
      }

      id = R.id.sender;
      TextView sender = ViewBindings.findChildViewById(rootView, id);
      if (sender == null) {
        break missingId;
      }

      id = R.id.senderRow;
      LinearLayout senderRow = ViewBindings.findChildViewById(rootView, id);
      if (senderRow == null) {
        break missingId;
      }

      id = R.id.subject;
      TextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.toAddress;
      TextView toAddress = ViewBindings.findChildViewById(rootView, id);
      if (toAddress == null) {
        break missingId;
      }

      // Reached only when all 24 lookups succeed; the cast to LinearLayout throws
      // ClassCastException if the bound root is some other view type.
      return new ActivityReaderBinding((LinearLayout) rootView, actionBar, attachmentsList,
          attachmentsSection, avatar, body, bodyWeb, btnBack, btnForward, btnMore, btnReply,
          btnToolbarDelete, btnToolbarForward, btnToolbarReply, ccAddress, deliveryWarning,
          fromAddress, readerContent, readerScroll, readerToolbar, sender, senderRow, subject, time,
          toAddress);
    }
    // Turns the numeric ID into its full resource name, in the form package:id/entry, so the
    // message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a partly filled binding, so callers never see a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
