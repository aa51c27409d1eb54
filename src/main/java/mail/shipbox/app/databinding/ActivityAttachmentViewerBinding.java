/*
 * Binds the attachment viewer layout's five child views to typed final fields so callers skip
 * repeated lookups. Both inflate overloads build the tree and pass it to bind, which finds every
 * child before constructing, so a bound instance never holds a null view.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import mail.shipbox.app.R;

public final class ActivityAttachmentViewerBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnOpenExternal;

  @NonNull
  public final TextView fileMeta;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final FrameLayout viewerContainer;

  /**
   * Only bind calls this, after all five lookups succeed.
   */
  private ActivityAttachmentViewerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnOpenExternal,
      @NonNull TextView fileMeta, @NonNull TextView fileName,
      @NonNull FrameLayout viewerContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnOpenExternal = btnOpenExternal;
    this.fileMeta = fileMeta;
    this.fileName = fileName;
    this.viewerContainer = viewerContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAttachmentViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAttachmentViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False stops LayoutInflater from attaching the root itself while the parent still supplies
    // its layout params; addView below attaches only when asked.
    View root = inflater.inflate(R.layout.activity_attachment_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAttachmentViewerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // Any break skips the return and reaches the throw with id still holding the failed lookup.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnOpenExternal;
      MaterialButton btnOpenExternal = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenExternal == null) {
        break missingId;
      }

      id = R.id.fileMeta;
      TextView fileMeta = ViewBindings.findChildViewById(rootView, id);
      if (fileMeta == null) {
        break missingId;
      }

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.viewerContainer;
      FrameLayout viewerContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewerContainer == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; otherwise ClassCastException is
      // thrown.
      return new ActivityAttachmentViewerBinding((LinearLayout) rootView, btnBack,
          btnOpenExternal, fileMeta, fileName, viewerContainer);
    }
    // getResourceName returns package:type/entry, so a missing fileMeta yields a message ending in
    // id/fileMeta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
