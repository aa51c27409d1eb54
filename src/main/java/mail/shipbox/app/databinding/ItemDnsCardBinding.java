/*
 * Binds the DNS record card layout: four copy buttons, label, badge, hint and explanation texts,
 * the name, type, value and priority value texts, and two inner LinearLayouts. inflate loads
 * R.layout.item_dns_card and can attach it to a parent, then calls bind. bind looks up all
 * fourteen children one by one, in a fixed order, and builds the binding only if every one is
 * found. Otherwise it throws naming the first missing id. Callers then fill the text views and
 * wire the buttons through these final fields.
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

public final class ItemDnsCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCopyName;

  @NonNull
  public final MaterialButton btnCopyPriority;

  @NonNull
  public final MaterialButton btnCopyType;

  @NonNull
  public final MaterialButton btnCopyValue;

  @NonNull
  public final TextView dnsBadge;

  @NonNull
  public final TextView dnsExplain;

  /**
   * A LinearLayout container rather than a text view, so bind needs a LinearLayout under this id,
   * not just any View.
   */
  @NonNull
  public final LinearLayout dnsFields;

  @NonNull
  public final TextView dnsHint;

  @NonNull
  public final TextView dnsLabel;

  @NonNull
  public final TextView dnsNameValue;

  /**
   * Exposed as its own field, separate from dnsPriorityValue, so callers can handle the whole
   * priority row as one view, for example its visibility, apart from the value text inside it.
   */
  @NonNull
  public final LinearLayout dnsPriorityRow;

  @NonNull
  public final TextView dnsPriorityValue;

  @NonNull
  public final TextView dnsTypeValue;

  @NonNull
  public final TextView dnsValueValue;

  /**
   * Takes fourteen child views by position. Several share the TextView or MaterialButton type, so
   * bind must pass them in exactly this order, because swapping two of the same type still
   * compiles.
   */
  private ItemDnsCardBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCopyName, @NonNull MaterialButton btnCopyPriority,
      @NonNull MaterialButton btnCopyType, @NonNull MaterialButton btnCopyValue,
      @NonNull TextView dnsBadge, @NonNull TextView dnsExplain, @NonNull LinearLayout dnsFields,
      @NonNull TextView dnsHint, @NonNull TextView dnsLabel, @NonNull TextView dnsNameValue,
      @NonNull LinearLayout dnsPriorityRow, @NonNull TextView dnsPriorityValue,
      @NonNull TextView dnsTypeValue, @NonNull TextView dnsValueValue) {
    this.rootView = rootView;
    this.btnCopyName = btnCopyName;
    this.btnCopyPriority = btnCopyPriority;
    this.btnCopyType = btnCopyType;
    this.btnCopyValue = btnCopyValue;
    this.dnsBadge = dnsBadge;
    this.dnsExplain = dnsExplain;
    this.dnsFields = dnsFields;
    this.dnsHint = dnsHint;
    this.dnsLabel = dnsLabel;
    this.dnsNameValue = dnsNameValue;
    this.dnsPriorityRow = dnsPriorityRow;
    this.dnsPriorityValue = dnsPriorityValue;
    this.dnsTypeValue = dnsTypeValue;
    this.dnsValueValue = dnsValueValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDnsCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDnsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build layout params for this card against it. Attaching
    // stays off so the inflated card root, not the parent, is what bind receives.
    View root = inflater.inflate(R.layout.item_dns_card, parent, false);
    // With attachToParent true, parent is dereferenced, so a null parent throws
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDnsCardBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    // Lookups follow the alphabetical order of the ids, from btnCopyName to dnsValueValue. This
    // order decides which id is reported when more than one is missing.
    missingId: {
      id = R.id.btnCopyName;
      MaterialButton btnCopyName = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyName == null) {
        break missingId;
      }

      id = R.id.btnCopyPriority;
      MaterialButton btnCopyPriority = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyPriority == null) {
        break missingId;
      }

      id = R.id.btnCopyType;
      MaterialButton btnCopyType = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyType == null) {
        break missingId;
      }

      id = R.id.btnCopyValue;
      MaterialButton btnCopyValue = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyValue == null) {
        break missingId;
      }

      id = R.id.dnsBadge;
      TextView dnsBadge = ViewBindings.findChildViewById(rootView, id);
      if (dnsBadge == null) {
        break missingId;
      }

      id = R.id.dnsExplain;
      TextView dnsExplain = ViewBindings.findChildViewById(rootView, id);
      if (dnsExplain == null) {
        break missingId;
      }

      // Each lookup reassigns id before searching. That is why the error after the block always
      // names the view whose search just returned null.
      id = R.id.dnsFields;
      LinearLayout dnsFields = ViewBindings.findChildViewById(rootView, id);
      if (dnsFields == null) {
        break missingId;
      }

      id = R.id.dnsHint;
      TextView dnsHint = ViewBindings.findChildViewById(rootView, id);
      if (dnsHint == null) {
        break missingId;
      }

      id = R.id.dnsLabel;
      TextView dnsLabel = ViewBindings.findChildViewById(rootView, id);
      if (dnsLabel == null) {
        break missingId;
      }

      id = R.id.dnsNameValue;
      TextView dnsNameValue = ViewBindings.findChildViewById(rootView, id);
      if (dnsNameValue == null) {
        break missingId;
      }

      // dnsPriorityRow and dnsPriorityValue are both required: a card layout without the priority
      // row still fails here, even if the calling code never uses priority.
      id = R.id.dnsPriorityRow;
      LinearLayout dnsPriorityRow = ViewBindings.findChildViewById(rootView, id);
      if (dnsPriorityRow == null) {
        break missingId;
      }

      id = R.id.dnsPriorityValue;
      TextView dnsPriorityValue = ViewBindings.findChildViewById(rootView, id);
      if (dnsPriorityValue == null) {
        break missingId;
      }

      id = R.id.dnsTypeValue;
      TextView dnsTypeValue = ViewBindings.findChildViewById(rootView, id);
      if (dnsTypeValue == null) {
        break missingId;
      }

      id = R.id.dnsValueValue;
      TextView dnsValueValue = ViewBindings.findChildViewById(rootView, id);
      if (dnsValueValue == null) {
        break missingId;
      }

      // Arguments mirror the constructor's parameter order one for one. Any new child view must be
      // added in both places, in the same position.
      return new ItemDnsCardBinding((LinearLayout) rootView, btnCopyName, btnCopyPriority,
          btnCopyType, btnCopyValue, dnsBadge, dnsExplain, dnsFields, dnsHint, dnsLabel,
          dnsNameValue, dnsPriorityRow, dnsPriorityValue, dnsTypeValue, dnsValueValue);
    }
    // Builds the message from the full resource name for id. With three children missing, only the
    // earliest in lookup order appears.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
