/*
 * Binds the account switcher sheet: an account list container, add-domain and add-email buttons,
 * and a close control, under a LinearLayout root. inflate loads R.layout.sheet_account_switcher,
 * can attach it to a parent, and passes the root to bind. bind looks up all four children by id
 * and builds the binding only when all are found. Callers then fill accountList with their own
 * rows.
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

public final class SheetAccountSwitcherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A LinearLayout the sheet exposes so callers can add child rows to it. bind requires that class
   * for this id.
   */
  @NonNull
  public final LinearLayout accountList;

  @NonNull
  public final MaterialButton btnAddDomain;

  @NonNull
  public final MaterialButton btnAddEmail;

  /**
   * Typed as TextView, not MaterialButton, despite its name. bind only checks that the view with
   * this id can be assigned to TextView.
   */
  @NonNull
  public final TextView btnCloseSwitcher;

  private SheetAccountSwitcherBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountList, @NonNull MaterialButton btnAddDomain,
      @NonNull MaterialButton btnAddEmail, @NonNull TextView btnCloseSwitcher) {
    this.rootView = rootView;
    this.accountList = accountList;
    this.btnAddDomain = btnAddDomain;
    this.btnAddEmail = btnAddEmail;
    this.btnCloseSwitcher = btnCloseSwitcher;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAccountSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAccountSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params; leaving attach off means the sheet root, not the parent,
    // is handed to bind.
    View root = inflater.inflate(R.layout.sheet_account_switcher, parent, false);
    // parent must be non-null when attaching, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAccountSwitcherBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the error.
    int id;
    // Each failed lookup breaks out of this block with id still set to that child, so the code
    // after it can name the first missing view.
    missingId: {
      id = R.id.accountList;
      LinearLayout accountList = ViewBindings.findChildViewById(rootView, id);
      if (accountList == null) {
        break missingId;
      }

      id = R.id.btnAddDomain;
      MaterialButton btnAddDomain = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDomain == null) {
        break missingId;
      }

      id = R.id.btnAddEmail;
      MaterialButton btnAddEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnAddEmail == null) {
        break missingId;
      }

      id = R.id.btnCloseSwitcher;
      TextView btnCloseSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseSwitcher == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only once all four children are found, and the arguments
      // must match the constructor's order.
      return new SheetAccountSwitcherBinding((LinearLayout) rootView, accountList, btnAddDomain,
          btnAddEmail, btnCloseSwitcher);
    }
    // With accountList present but both add buttons missing, id holds R.id.btnAddDomain, so only
    // that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
