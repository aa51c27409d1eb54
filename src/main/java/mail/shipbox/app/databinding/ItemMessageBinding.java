/*
 * Binds the message list row: avatar, sender, subject, snippet and time texts plus an unread
 * marker, all under a LinearLayout root. inflate creates these views from R.layout.item_message,
 * can attach them to a parent, and always returns the result of bind. bind checks all six children
 * by id and creates the binding only when every one is present. Callers fill the fields for one
 * message at a time.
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

public final class ItemMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView avatar;

  @NonNull
  public final TextView from;

  @NonNull
  public final TextView snippet;

  @NonNull
  public final TextView subject;

  @NonNull
  public final TextView time;

  /**
   * Typed as plain View, so any view class with this id satisfies bind; callers can use only View
   * methods, such as visibility, through it.
   */
  @NonNull
  public final View unreadDot;

  private ItemMessageBinding(@NonNull LinearLayout rootView, @NonNull TextView avatar,
      @NonNull TextView from, @NonNull TextView snippet, @NonNull TextView subject,
      @NonNull TextView time, @NonNull View unreadDot) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.from = from;
    this.snippet = snippet;
    this.subject = subject;
    this.time = time;
    this.unreadDot = unreadDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent given, the row receives layout params suited to that parent. Attach stays
    // false so the returned root is the row, not the parent.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    // When this flag is true, parent must not be null, since addView is invoked on it unguarded.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    // The labeled block lets any failed lookup jump straight to the shared error code below,
    // skipping the constructor.
    missingId: {
      id = R.id.avatar;
      TextView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.from;
      TextView from = ViewBindings.findChildViewById(rootView, id);
      if (from == null) {
        break missingId;
      }

      id = R.id.snippet;
      TextView snippet = ViewBindings.findChildViewById(rootView, id);
      if (snippet == null) {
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

      // Last lookup, so reaching the return below means all six children were found.
      id = R.id.unreadDot;
      View unreadDot = ViewBindings.findChildViewById(rootView, id);
      if (unreadDot == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after every lookup. A root of another class
      // throws ClassCastException instead of the missing-view error.
      return new ItemMessageBinding((LinearLayout) rootView, avatar, from, snippet, subject, time,
          unreadDot);
    }
    // If avatar is absent, the block exits on the first check with id equal to R.id.avatar, so the
    // message names avatar even when other children are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
