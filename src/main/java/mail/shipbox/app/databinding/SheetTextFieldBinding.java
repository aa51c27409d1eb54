/*
 * Gives typed access to the title, message, text input with its layout, and the cancel and primary
 * buttons of the sheet_text_field layout. Callers create it through inflate or bind; bind resolves
 * the six children in a fixed order, stopping at the first one not found, and only then wraps the
 * root LinearLayout. The fields are final, so a holder keeps the views it was built with for its
 * whole life.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mail.shipbox.app.R;

public final class SheetTextFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnPrimary;

  /**
   * sheetInput and sheetInputLayout are looked up separately by ID, so each must carry its own ID
   * in the layout.
   */
  @NonNull
  public final TextInputEditText sheetInput;

  @NonNull
  public final TextInputLayout sheetInputLayout;

  @NonNull
  public final TextView sheetMessage;

  @NonNull
  public final TextView sheetTitle;

  /**
   * Private, so instances come only from bind, which passes views already checked for null.
   */
  private SheetTextFieldBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnPrimary, @NonNull TextInputEditText sheetInput,
      @NonNull TextInputLayout sheetInputLayout, @NonNull TextView sheetMessage,
      @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnPrimary = btnPrimary;
    this.sheetInput = sheetInput;
    this.sheetInputLayout = sheetInputLayout;
    this.sheetMessage = sheetMessage;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetTextFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetTextFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_text_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetTextFieldBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is btnCancel, btnPrimary, sheetInput, sheetInputLayout, sheetMessage,
    // sheetTitle; if sheetInput and sheetTitle are both absent, the error names sheetInput since
    // the block exits at the first failure.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnPrimary;
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.sheetInput;
      TextInputEditText sheetInput = ViewBindings.findChildViewById(rootView, id);
      if (sheetInput == null) {
        break missingId;
      }

      id = R.id.sheetInputLayout;
      TextInputLayout sheetInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (sheetInputLayout == null) {
        break missingId;
      }

      id = R.id.sheetMessage;
      TextView sheetMessage = ViewBindings.findChildViewById(rootView, id);
      if (sheetMessage == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      return new SheetTextFieldBinding((LinearLayout) rootView, btnCancel, btnPrimary, sheetInput,
          sheetInputLayout, sheetMessage, sheetTitle);
    }
    // Reached only by a break, so id is the ID of the missing view and getResourceName can resolve
    // it for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
