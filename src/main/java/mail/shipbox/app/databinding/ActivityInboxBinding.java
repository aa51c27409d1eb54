/*
 * Gives typed, final references to the views of the activity_inbox layout, so code reaches each
 * one through a field instead of repeated id lookups. Both inflate overloads build the view tree
 * and then call bind, which is the only caller of the private constructor. bind resolves every
 * required id beneath the root in a fixed order and passes the results along. If any id is absent,
 * bind stops at the first one and throws a NullPointerException naming it, so a returned binding
 * always has all thirty-one child fields set together with the CoordinatorLayout root.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import mail.shipbox.app.R;
import mail.shipbox.app.ui.DirectionAwareSwipeRefreshLayout;

/** ViewBinding class for {@code R.layout.activity_inbox}. */
public final class ActivityInboxBinding implements ViewBinding {
  /**
   * Top view of the layout, private and reached only through getRoot. bind casts its argument to
   * CoordinatorLayout only after every child lookup has succeeded, so a root of another type fails
   * there with a ClassCastException rather than with the missing-id message.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout accountChip;

  @NonNull
  public final TextView accountEmail;

  @NonNull
  public final TextView accountInitial;

  @NonNull
  public final MaterialButton btnBrandNav;

  @NonNull
  public final MaterialButton btnCompose;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnSelectionCancel;

  @NonNull
  public final MaterialButton btnSelectionDelete;

  @NonNull
  public final MaterialButton btnSettings;

  @NonNull
  public final MaterialButton chipUnread;

  @NonNull
  public final LinearLayout copilotChip;

  @NonNull
  public final View copilotDot;

  @NonNull
  public final LinearLayout dnsPendingBanner;

  @NonNull
  public final TextView dnsPendingBannerText;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout folderPicker;

  @NonNull
  public final TextView folderTitle;

  /**
   * Typed as RecyclerView; bind only finds it and sets neither an adapter nor a layout manager, so
   * callers must attach both through this field.
   */
  @NonNull
  public final RecyclerView list;

  /**
   * Declared as a plain View, as are copilotDot and reloadDot, so only View members are reachable
   * without a cast.
   */
  @NonNull
  public final View nodeDot;

  @NonNull
  public final LinearLayout outboxUnsentBanner;

  @NonNull
  public final TextView outboxUnsentBannerText;

  @NonNull
  public final LinearLayout reloadChip;

  @NonNull
  public final View reloadDot;

  @NonNull
  public final TextView reloadLabel;

  /**
   * Typed as EditText rather than TextView, so its editable text and input settings are reachable
   * directly.
   */
  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout searchRow;

  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final TextView selectionCount;

  @NonNull
  public final ProgressBar storageBar;

  @NonNull
  public final TextView storageLabel;

  /**
   * Typed as the app's own DirectionAwareSwipeRefreshLayout rather than a library class, so any
   * members it adds are reachable without a cast; bind looks it up last.
   */
  @NonNull
  public final DirectionAwareSwipeRefreshLayout swipeRefresh;

  /**
   * Private, so bind is the only way to obtain an instance. Each argument is stored unchanged.
   * Many neighbouring parameters share a type, so the argument order here and in the call at the
   * end of bind must stay aligned; a swap would still compile and bind the wrong view.
   */
  private ActivityInboxBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout accountChip,
      @NonNull TextView accountEmail, @NonNull TextView accountInitial,
      @NonNull MaterialButton btnBrandNav, @NonNull MaterialButton btnCompose,
      @NonNull MaterialButton btnSelectAll, @NonNull MaterialButton btnSelectionCancel,
      @NonNull MaterialButton btnSelectionDelete, @NonNull MaterialButton btnSettings,
      @NonNull MaterialButton chipUnread, @NonNull LinearLayout copilotChip,
      @NonNull View copilotDot, @NonNull LinearLayout dnsPendingBanner,
      @NonNull TextView dnsPendingBannerText, @NonNull TextView empty,
      @NonNull LinearLayout folderPicker, @NonNull TextView folderTitle, @NonNull RecyclerView list,
      @NonNull View nodeDot, @NonNull LinearLayout outboxUnsentBanner,
      @NonNull TextView outboxUnsentBannerText, @NonNull LinearLayout reloadChip,
      @NonNull View reloadDot, @NonNull TextView reloadLabel, @NonNull EditText searchInput,
      @NonNull LinearLayout searchRow, @NonNull LinearLayout selectionBar,
      @NonNull TextView selectionCount, @NonNull ProgressBar storageBar,
      @NonNull TextView storageLabel, @NonNull DirectionAwareSwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.accountChip = accountChip;
    this.accountEmail = accountEmail;
    this.accountInitial = accountInitial;
    this.btnBrandNav = btnBrandNav;
    this.btnCompose = btnCompose;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectionCancel = btnSelectionCancel;
    this.btnSelectionDelete = btnSelectionDelete;
    this.btnSettings = btnSettings;
    this.chipUnread = chipUnread;
    this.copilotChip = copilotChip;
    this.copilotDot = copilotDot;
    this.dnsPendingBanner = dnsPendingBanner;
    this.dnsPendingBannerText = dnsPendingBannerText;
    this.empty = empty;
    this.folderPicker = folderPicker;
    this.folderTitle = folderTitle;
    this.list = list;
    this.nodeDot = nodeDot;
    this.outboxUnsentBanner = outboxUnsentBanner;
    this.outboxUnsentBannerText = outboxUnsentBannerText;
    this.reloadChip = reloadChip;
    this.reloadDot = reloadDot;
    this.reloadLabel = reloadLabel;
    this.searchInput = searchInput;
    this.searchRow = searchRow;
    this.selectionBar = selectionBar;
    this.selectionCount = selectionCount;
    this.storageBar = storageBar;
    this.storageLabel = storageLabel;
    this.swipeRefresh = swipeRefresh;
  }

  /**
   * Returns the same view object that was passed to bind, narrowing the ViewBinding return type to
   * CoordinatorLayout so callers need no cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; with no parent, LayoutInflater creates no layout
   * parameters from the root's layout_ attributes.
   */
  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Uses parent only as the source of layout parameters, then attaches through addView afterwards
   * if asked. parent may be null only when attachToParent is false, since the addView call
   * dereferences it otherwise.
   */
  @NonNull
  public static ActivityInboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater return the layout's own root rather than parent, and that
    // root is the view bind needs as its argument.
    View root = inflater.inflate(R.layout.activity_inbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflate path ends here, so a layout lacking a required id fails as soon as it is
    // inflated, not when a field is first used.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a CoordinatorLayout and that holds all the required ids;
   * it inflates nothing itself. Before each lookup the id being tried is stored in id, which lets
   * the error path after the block name the view that was absent.
   */
  @NonNull
  public static ActivityInboxBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block acts as a forward jump: each break skips the remaining lookups and the
    // constructor, and lands on the error path. For example, if accountChip and accountEmail
    // resolve but accountInitial does not, the break runs with id equal to R.id.accountInitial and
    // no later id is tried.
    missingId: {
      id = R.id.accountChip;
      LinearLayout accountChip = ViewBindings.findChildViewById(rootView, id);
      if (accountChip == null) {
        break missingId;
      }

      id = R.id.accountEmail;
      TextView accountEmail = ViewBindings.findChildViewById(rootView, id);
      if (accountEmail == null) {
        break missingId;
      }

      id = R.id.accountInitial;
      TextView accountInitial = ViewBindings.findChildViewById(rootView, id);
      if (accountInitial == null) {
        break missingId;
      }

      id = R.id.btnBrandNav;
      MaterialButton btnBrandNav = ViewBindings.findChildViewById(rootView, id);
      if (btnBrandNav == null) {
        break missingId;
      }

      id = R.id.btnCompose;
      MaterialButton btnCompose = ViewBindings.findChildViewById(rootView, id);
      if (btnCompose == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSelectionCancel;
      MaterialButton btnSelectionCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectionCancel == null) {
        break missingId;
      }

      id = R.id.btnSelectionDelete;
      MaterialButton btnSelectionDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectionDelete == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.chipUnread;
      MaterialButton chipUnread = ViewBindings.findChildViewById(rootView, id);
      if (chipUnread == null) {
        break missingId;
      }

      id = R.id.copilotChip;
      LinearLayout copilotChip = ViewBindings.findChildViewById(rootView, id);
      if (copilotChip == null) {
        break missingId;
      }

      id = R.id.copilotDot;
      View copilotDot = ViewBindings.findChildViewById(rootView, id);
      if (copilotDot == null) {
        break missingId;
      }

      id = R.id.dnsPendingBanner;
      LinearLayout dnsPendingBanner = ViewBindings.findChildViewById(rootView, id);
      if (dnsPendingBanner == null) {
        break missingId;
      }

      id = R.id.dnsPendingBannerText;
      TextView dnsPendingBannerText = ViewBindings.findChildViewById(rootView, id);
      if (dnsPendingBannerText == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.folderPicker;
      LinearLayout folderPicker = ViewBindings.findChildViewById(rootView, id);
      if (folderPicker == null) {
        break missingId;
      }

      id = R.id.folderTitle;
      TextView folderTitle = ViewBindings.findChildViewById(rootView, id);
      if (folderTitle == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.nodeDot;
      View nodeDot = ViewBindings.findChildViewById(rootView, id);
      if (nodeDot == null) {
        break missingId;
      }

      id = R.id.outboxUnsentBanner;
      LinearLayout outboxUnsentBanner = ViewBindings.findChildViewById(rootView, id);
      if (outboxUnsentBanner == null) {
        break missingId;
      }

      id = R.id.outboxUnsentBannerText;
      TextView outboxUnsentBannerText = ViewBindings.findChildViewById(rootView, id);
      if (outboxUnsentBannerText == null) {
        break missingId;
      }

      id = R.id.reloadChip;
      LinearLayout reloadChip = ViewBindings.findChildViewById(rootView, id);
      if (reloadChip == null) {
        break missingId;
      }

      id = R.id.reloadDot;
      View reloadDot = ViewBindings.findChildViewById(rootView, id);
      if (reloadDot == null) {
        break missingId;
      }

      id = R.id.reloadLabel;
      TextView reloadLabel = ViewBindings.findChildViewById(rootView, id);
      if (reloadLabel == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchRow;
      LinearLayout searchRow = ViewBindings.findChildViewById(rootView, id);
      if (searchRow == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.selectionCount;
      TextView selectionCount = ViewBindings.findChildViewById(rootView, id);
      if (selectionCount == null) {
        break missingId;
      }

      id = R.id.storageBar;
      ProgressBar storageBar = ViewBindings.findChildViewById(rootView, id);
      if (storageBar == null) {
        break missingId;
      }

      id = R.id.storageLabel;
      TextView storageLabel = ViewBindings.findChildViewById(rootView, id);
      if (storageLabel == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      DirectionAwareSwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // Reached only when all thirty-one lookups returned a view; rootView itself is never looked
      // up, only cast.
      return new ActivityInboxBinding((CoordinatorLayout) rootView, accountChip, accountEmail,
          accountInitial, btnBrandNav, btnCompose, btnSelectAll, btnSelectionCancel,
          btnSelectionDelete, btnSettings, chipUnread, copilotChip, copilotDot, dnsPendingBanner,
          dnsPendingBannerText, empty, folderPicker, folderTitle, list, nodeDot,
          outboxUnsentBanner, outboxUnsentBannerText, reloadChip, reloadDot, reloadLabel,
          searchInput, searchRow, selectionBar, selectionCount, storageBar, storageLabel,
          swipeRefresh);
    }
    // Turns the numeric id into its full resource name, of the form package:id/entry, so in the
    // example above the message ends in id/accountInitial.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing id is reported. A layout lacking several of them surfaces them one
    // per attempt, in the order of the lookups above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
