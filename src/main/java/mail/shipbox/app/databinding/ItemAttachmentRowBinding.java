/*
 * Binds the attachment row layout to typed fields: three TextViews and an ImageView, all under a
 * LinearLayout root. inflate creates the views from R.layout.item_attachment_row and can attach
 * them to a parent, then hands the root to bind. bind resolves each child by id, then creates the
 * binding. It throws if any child is missing, so a binding that exists always holds every view.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mail.shipbox.app.R;

public final class ItemAttachmentRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attGlyph;

  @NonNull
  public final TextView attMeta;

  @NonNull
  public final TextView attName;

  /**
   * The only ImageView in this row. bind relies on the generic return of findChildViewById, so a
   * view with this id that is not an ImageView fails only when assigned at runtime.
   */
  @NonNull
  public final ImageView attThumb;

  private ItemAttachmentRowBinding(@NonNull LinearLayout rootView, @NonNull TextView attGlyph,
      @NonNull TextView attMeta, @NonNull TextView attName, @NonNull ImageView attThumb) {
    this.rootView = rootView;
    this.attGlyph = attGlyph;
    this.attMeta = attMeta;
    this.attName = attName;
    this.attThumb = attThumb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAttachmentRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAttachmentRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach off gives the row layout params that fit that
    // parent, yet still returns the row itself as the root for bind.
    View root = inflater.inflate(R.layout.item_attachment_row, parent, false);
    // A true flag with a null parent throws here, because addView is called on parent without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAttachmentRowBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    // Children are checked in the order attGlyph, attMeta, attName, attThumb, and the block stops
    // at the first null, so any later missing views go unreported.
    missingId: {
      id = R.id.attGlyph;
      TextView attGlyph = ViewBindings.findChildViewById(rootView, id);
      if (attGlyph == null) {
        break missingId;
      }

      id = R.id.attMeta;
      TextView attMeta = ViewBindings.findChildViewById(rootView, id);
      if (attMeta == null) {
        break missingId;
      }

      id = R.id.attName;
      TextView attName = ViewBindings.findChildViewById(rootView, id);
      if (attName == null) {
        break missingId;
      }

      id = R.id.attThumb;
      ImageView attThumb = ViewBindings.findChildViewById(rootView, id);
      if (attThumb == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, so a root of the wrong class
      // surfaces as ClassCastException rather than as the missing-view error.
      return new ItemAttachmentRowBinding((LinearLayout) rootView, attGlyph, attMeta, attName,
          attThumb);
    }
    // getResourceName turns the numeric id into its full resource name for the message, and it
    // throws its own exception if the id cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
