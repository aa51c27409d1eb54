/*
 * Gives typed access to the six child views of the trash layout, including a RecyclerView and two
 * MaterialButton tabs. Both inflate methods funnel into bind, which is also callable on a view
 * inflated elsewhere. bind looks up each required id below the root in a fixed order. At the first
 * null it throws NullPointerException naming that id; otherwise it builds the binding through the
 * private constructor, so all fields of a returned object are non-null and fixed for its lifetime.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import mail.shipbox.app.R;

public final class ActivityTrashBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final MaterialButton tabSpam;

  @NonNull
  public final MaterialButton tabTrash;

  @NonNull
  public final TextView trashEmail;

  /**
   * Only bind calls this constructor. Two TextViews and two MaterialButtons sit side by side in
   * the parameters, so argument order decides which view lands in which field.
   */
  private ActivityTrashBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull TextView empty, @NonNull RecyclerView list, @NonNull MaterialButton tabSpam,
      @NonNull MaterialButton tabTrash, @NonNull TextView trashEmail) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.empty = empty;
    this.list = list;
    this.tabSpam = tabSpam;
    this.tabTrash = tabTrash;
    this.trashEmail = trashEmail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching makes LayoutInflater return the layout root instead of parent.
    // parent still shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_trash, parent, false);
    // With attachToParent true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every failed lookup breaks to the shared error path below. id is assigned before each lookup
    // so the failing id is still known there.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      // The RecyclerView is only located here. Its adapter and layout manager are left for the
      // caller to set.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.tabSpam;
      MaterialButton tabSpam = ViewBindings.findChildViewById(rootView, id);
      if (tabSpam == null) {
        break missingId;
      }

      id = R.id.tabTrash;
      MaterialButton tabTrash = ViewBindings.findChildViewById(rootView, id);
      if (tabTrash == null) {
        break missingId;
      }

      id = R.id.trashEmail;
      TextView trashEmail = ViewBindings.findChildViewById(rootView, id);
      if (trashEmail == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed. The root cast requires the layout root to be a
      // LinearLayout.
      return new ActivityTrashBinding((LinearLayout) rootView, btnBack, empty, list, tabSpam,
          tabTrash, trashEmail);
    }
    // Example: if tabSpam is absent, id holds R.id.tabSpam. The message then reads "Missing
    // required view with ID: " plus that id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
