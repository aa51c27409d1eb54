/*
 * Binds the app-connection screen's six buttons and three text views to typed final fields under a
 * NestedScrollView root. Both inflate overloads build R.layout.activity_connect_app and pass its
 * root to bind. bind checks all nine children in order before the private constructor runs, and
 * the first absent id stops the process with a NullPointerException naming that id.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import mail.shipbox.app.R;

public final class ActivityConnectAppBinding implements ViewBinding {
  /**
   * Typed as NestedScrollView because bind casts the root to it; getRoot returns it unchanged.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnBackgroundStorage;

  @NonNull
  public final MaterialButton btnFinishConnection;

  @NonNull
  public final MaterialButton btnPauseConnection;

  @NonNull
  public final MaterialButton btnRetryConnection;

  @NonNull
  public final MaterialButton btnScanConnection;

  @NonNull
  public final MaterialButton btnWebConnection;

  @NonNull
  public final TextView connectionDescription;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView connectionTitle;

  /**
   * Reached only from bind after all nine lookups return non-null views, so no field is ever null.
   */
  private ActivityConnectAppBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnBackgroundStorage, @NonNull MaterialButton btnFinishConnection,
      @NonNull MaterialButton btnPauseConnection, @NonNull MaterialButton btnRetryConnection,
      @NonNull MaterialButton btnScanConnection, @NonNull MaterialButton btnWebConnection,
      @NonNull TextView connectionDescription, @NonNull TextView connectionStatus,
      @NonNull TextView connectionTitle) {
    this.rootView = rootView;
    this.btnBackgroundStorage = btnBackgroundStorage;
    this.btnFinishConnection = btnFinishConnection;
    this.btnPauseConnection = btnPauseConnection;
    this.btnRetryConnection = btnRetryConnection;
    this.btnScanConnection = btnScanConnection;
    this.btnWebConnection = btnWebConnection;
    this.connectionDescription = connectionDescription;
    this.connectionStatus = connectionStatus;
    this.connectionTitle = connectionTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the same view bind received, not a child of it.
    return rootView;
  }

  @NonNull
  public static ActivityConnectAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root is returned detached with no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConnectAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater from attaching the root while still letting the parent
    // shape its layout params; the following addView attaches only when the caller asks.
    View root = inflater.inflate(R.layout.activity_connect_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConnectAppBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its resource name.
    int id;
    // A break from this labeled block jumps straight to the throw after it, leaving id set to the
    // lookup that failed.
    missingId: {
      id = R.id.btnBackgroundStorage;
      MaterialButton btnBackgroundStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnBackgroundStorage == null) {
        break missingId;
      }

      id = R.id.btnFinishConnection;
      MaterialButton btnFinishConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnFinishConnection == null) {
        break missingId;
      }

      id = R.id.btnPauseConnection;
      MaterialButton btnPauseConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnPauseConnection == null) {
        break missingId;
      }

      id = R.id.btnRetryConnection;
      MaterialButton btnRetryConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryConnection == null) {
        break missingId;
      }

      id = R.id.btnScanConnection;
      MaterialButton btnScanConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnScanConnection == null) {
        break missingId;
      }

      // Each lookup overwrites id before searching, so if btnWebConnection is the first missing
      // view, id holds R.id.btnWebConnection when control reaches the throw.
      id = R.id.btnWebConnection;
      MaterialButton btnWebConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnWebConnection == null) {
        break missingId;
      }

      id = R.id.connectionDescription;
      TextView connectionDescription = ViewBindings.findChildViewById(rootView, id);
      if (connectionDescription == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.connectionTitle;
      TextView connectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (connectionTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a NestedScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityConnectAppBinding((NestedScrollView) rootView, btnBackgroundStorage,
          btnFinishConnection, btnPauseConnection, btnRetryConnection, btnScanConnection,
          btnWebConnection, connectionDescription, connectionStatus, connectionTitle);
    }
    // getResourceName gives package:type/entry, so the error ends in id/ followed by the missing
    // view's name, for example id/connectionTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
