/*
 * Holds typed references to the views of the activity_copilot layout that are listed as fields, so
 * callers reach widgets through fields rather than separate findViewById calls. Control enters
 * through an inflate overload, which builds the tree from R.layout.activity_copilot and passes its
 * root to bind, or straight through bind when the tree already exists. bind resolves each id in
 * turn and stops at the first it cannot find, reporting that id by resource name in a
 * NullPointerException. Only when every lookup succeeds does it call the private constructor, so
 * no field of a built instance is null. The providerPicker view is wrapped in its own nested
 * ViewProviderFieldBinding.
 */
package mail.shipbox.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mail.shipbox.app.R;

/**
 * Instances come only from bind because the constructor is private, and every field is final and
 * assigned once, so one binding always describes the single tree it was built from.
 */
public final class ActivityCopilotBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the view it receives to LinearLayout, so
   * a root of any other type fails with ClassCastException before an instance exists.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnPersonalizationEdit;

  @NonNull
  public final MaterialButton btnPersonalizationSave;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final TextView copilotEmail;

  @NonNull
  public final ScrollView copilotScroll;

  @NonNull
  public final TextInputEditText inputApiKey;

  @NonNull
  public final MaterialAutoCompleteTextView inputLanguage;

  @NonNull
  public final TextInputEditText inputModel;

  @NonNull
  public final TextInputEditText inputPersonalization;

  @NonNull
  public final TextInputLayout languageInputLayout;

  @NonNull
  public final MaterialButton modeAuto;

  @NonNull
  public final MaterialButton modeDraft;

  @NonNull
  public final MaterialButtonToggleGroup modeGroup;

  @NonNull
  public final TextInputLayout modelInputLayout;

  @NonNull
  public final LinearLayout personalizationCard;

  @NonNull
  public final TextInputLayout personalizationInputLayout;

  @NonNull
  public final TextView personalizationPreview;

  @NonNull
  public final TextView personalizationPreviewLabel;

  @NonNull
  public final TextView personalizationStatus;

  /**
   * A binding rather than a view: its root is the view found under R.id.providerPicker, and its
   * inner fields are filled by ViewProviderFieldBinding.bind.
   */
  @NonNull
  public final ViewProviderFieldBinding providerPicker;

  @NonNull
  public final MaterialSwitch switchCopilot;

  @NonNull
  public final MaterialSwitch switchPersonalization;

  @NonNull
  public final ProgressBar testSpinner;

  @NonNull
  public final LinearLayout testStateRow;

  /**
   * Stores the arguments without checking them. bind is the only caller, and it passes a value
   * only after its null check has passed.
   */
  private ActivityCopilotBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnPersonalizationEdit,
      @NonNull MaterialButton btnPersonalizationSave, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnTest, @NonNull TextView copilotEmail,
      @NonNull ScrollView copilotScroll, @NonNull TextInputEditText inputApiKey,
      @NonNull MaterialAutoCompleteTextView inputLanguage, @NonNull TextInputEditText inputModel,
      @NonNull TextInputEditText inputPersonalization, @NonNull TextInputLayout languageInputLayout,
      @NonNull MaterialButton modeAuto, @NonNull MaterialButton modeDraft,
      @NonNull MaterialButtonToggleGroup modeGroup, @NonNull TextInputLayout modelInputLayout,
      @NonNull LinearLayout personalizationCard,
      @NonNull TextInputLayout personalizationInputLayout,
      @NonNull TextView personalizationPreview,
      @NonNull TextView personalizationPreviewLabel, @NonNull TextView personalizationStatus,
      @NonNull ViewProviderFieldBinding providerPicker, @NonNull MaterialSwitch switchCopilot,
      @NonNull MaterialSwitch switchPersonalization, @NonNull ProgressBar testSpinner,
      @NonNull LinearLayout testStateRow) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPersonalizationEdit = btnPersonalizationEdit;
    this.btnPersonalizationSave = btnPersonalizationSave;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.copilotEmail = copilotEmail;
    this.copilotScroll = copilotScroll;
    this.inputApiKey = inputApiKey;
    this.inputLanguage = inputLanguage;
    this.inputModel = inputModel;
    this.inputPersonalization = inputPersonalization;
    this.languageInputLayout = languageInputLayout;
    this.modeAuto = modeAuto;
    this.modeDraft = modeDraft;
    this.modeGroup = modeGroup;
    this.modelInputLayout = modelInputLayout;
    this.personalizationCard = personalizationCard;
    this.personalizationInputLayout = personalizationInputLayout;
    this.personalizationPreview = personalizationPreview;
    this.personalizationPreviewLabel = personalizationPreviewLabel;
    this.personalizationStatus = personalizationStatus;
    this.providerPicker = providerPicker;
    this.switchCopilot = switchCopilot;
    this.switchPersonalization = switchPersonalization;
    this.testSpinner = testSpinner;
    this.testStateRow = testStateRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object bind was given, which on the inflate path is the inflated layout
    // root and never the parent container.
    return rootView;
  }

  @NonNull
  public static ActivityCopilotBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflater creates no layout params for the root and nothing is
    // attached. The caller must place getRoot() into a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCopilotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent together with false lets LayoutInflater build the root's layout params from
    // parent while still returning the inflated root. With true it would return parent instead,
    // and the cast in bind would then apply to the wrong view.
    View root = inflater.inflate(R.layout.activity_copilot, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    // The view is added before bind runs, so if bind then throws, the half-bound view stays inside
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCopilotBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup, so after a break it still holds the id of the first view
    // that was not found.
    int id;
    // Any failed lookup breaks out to the throw below. Normal flow never leaves the block, because
    // it ends in return.
    missingId: {
      id = R.id.btnBack;
      // ViewBindings.findChildViewById searches the children of rootView and returns null when
      // nothing matches, which the check below turns into a break.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnPersonalizationEdit;
      MaterialButton btnPersonalizationEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnPersonalizationEdit == null) {
        break missingId;
      }

      id = R.id.btnPersonalizationSave;
      MaterialButton btnPersonalizationSave = ViewBindings.findChildViewById(rootView, id);
      if (btnPersonalizationSave == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.copilotEmail;
      TextView copilotEmail = ViewBindings.findChildViewById(rootView, id);
      if (copilotEmail == null) {
        break missingId;
      }

      id = R.id.copilotScroll;
      ScrollView copilotScroll = ViewBindings.findChildViewById(rootView, id);
      if (copilotScroll == null) {
        break missingId;
      }

      id = R.id.inputApiKey;
      TextInputEditText inputApiKey = ViewBindings.findChildViewById(rootView, id);
      if (inputApiKey == null) {
        break missingId;
      }

      id = R.id.inputLanguage;
      MaterialAutoCompleteTextView inputLanguage = ViewBindings.findChildViewById(rootView, id);
      if (inputLanguage == null) {
        break missingId;
      }

      id = R.id.inputModel;
      TextInputEditText inputModel = ViewBindings.findChildViewById(rootView, id);
      if (inputModel == null) {
        break missingId;
      }

      id = R.id.inputPersonalization;
      TextInputEditText inputPersonalization = ViewBindings.findChildViewById(rootView, id);
      if (inputPersonalization == null) {
        break missingId;
      }

      id = R.id.languageInputLayout;
      TextInputLayout languageInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (languageInputLayout == null) {
        break missingId;
      }

      id = R.id.modeAuto;
      MaterialButton modeAuto = ViewBindings.findChildViewById(rootView, id);
      if (modeAuto == null) {
        break missingId;
      }

      id = R.id.modeDraft;
      MaterialButton modeDraft = ViewBindings.findChildViewById(rootView, id);
      if (modeDraft == null) {
        break missingId;
      }

      id = R.id.modeGroup;
      MaterialButtonToggleGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeGroup == null) {
        break missingId;
      }

      id = R.id.modelInputLayout;
      TextInputLayout modelInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (modelInputLayout == null) {
        break missingId;
      }

      id = R.id.personalizationCard;
      LinearLayout personalizationCard = ViewBindings.findChildViewById(rootView, id);
      if (personalizationCard == null) {
        break missingId;
      }

      id = R.id.personalizationInputLayout;
      TextInputLayout personalizationInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (personalizationInputLayout == null) {
        break missingId;
      }

      id = R.id.personalizationPreview;
      TextView personalizationPreview = ViewBindings.findChildViewById(rootView, id);
      if (personalizationPreview == null) {
        break missingId;
      }

      id = R.id.personalizationPreviewLabel;
      TextView personalizationPreviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (personalizationPreviewLabel == null) {
        break missingId;
      }

      id = R.id.personalizationStatus;
      TextView personalizationStatus = ViewBindings.findChildViewById(rootView, id);
      if (personalizationStatus == null) {
        break missingId;
      }

      id = R.id.providerPicker;
      // Fetched as a plain View because only its presence is checked here. Its own children are
      // resolved by the nested binding.
      View providerPicker = ViewBindings.findChildViewById(rootView, id);
      if (providerPicker == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so whatever the nested bind does happens before
      // switchCopilot, switchPersonalization, testSpinner and testStateRow are checked.
      ViewProviderFieldBinding binding_providerPicker = ViewProviderFieldBinding.bind(providerPicker);

      id = R.id.switchCopilot;
      MaterialSwitch switchCopilot = ViewBindings.findChildViewById(rootView, id);
      if (switchCopilot == null) {
        break missingId;
      }

      id = R.id.switchPersonalization;
      MaterialSwitch switchPersonalization = ViewBindings.findChildViewById(rootView, id);
      if (switchPersonalization == null) {
        break missingId;
      }

      id = R.id.testSpinner;
      ProgressBar testSpinner = ViewBindings.findChildViewById(rootView, id);
      if (testSpinner == null) {
        break missingId;
      }

      id = R.id.testStateRow;
      LinearLayout testStateRow = ViewBindings.findChildViewById(rootView, id);
      if (testStateRow == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups returned a view. The root itself is never looked
      // up by id, only cast.
      return new ActivityCopilotBinding((LinearLayout) rootView, btnBack, btnPersonalizationEdit,
          btnPersonalizationSave, btnSave, btnTest, copilotEmail, copilotScroll, inputApiKey,
          inputLanguage, inputModel, inputPersonalization, languageInputLayout, modeAuto, modeDraft,
          modeGroup, modelInputLayout, personalizationCard, personalizationInputLayout,
          personalizationPreview, personalizationPreviewLabel, personalizationStatus,
          binding_providerPicker, switchCopilot, switchPersonalization, testSpinner, testStateRow);
    }
    // Turns the numeric id into its full resource name. For example, if btnSave were absent, id
    // would equal R.id.btnSave and the text would have the form "package:id/btnSave".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception names only the first missing view. Any later ones are never checked, so fixing
    // one may reveal the next on a rerun.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
