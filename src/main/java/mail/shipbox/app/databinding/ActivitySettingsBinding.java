/*
 * Gives an activity direct, typed references to the child views of the settings layout, so it does
 * not have to look each one up again. A caller either inflates the layout through one of the two
 * inflate methods or hands an already-inflated view to bind, and both paths end in bind. bind
 * finds every required child id below the root and passes the views to the private constructor.
 * The first id that is not found stops the process with a NullPointerException naming that id, so
 * a returned object always has every view field non-null. The fields are final and set only once,
 * so an instance stays tied to the view tree it was bound to.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mail.shipbox.app.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot(). Each instance
 * corresponds to exactly one bound view tree.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot(). Its type is fixed to LinearLayout by the cast
   * in bind, so the layout's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView aiConsentStatus;

  @NonNull
  public final TextView aiIdentityLabel;

  @NonNull
  public final MaterialButton aiModeAuto;

  @NonNull
  public final MaterialButton aiModeDraft;

  @NonNull
  public final MaterialButtonToggleGroup aiModeGroup;

  @NonNull
  public final TextInputLayout aiProviderBaseLayout;

  @NonNull
  public final TextInputLayout aiProviderKeyLayout;

  @NonNull
  public final TextInputLayout aiProviderModelLayout;

  @NonNull
  public final TextView aliasesLabel;

  @NonNull
  public final MaterialButton btnAiConsent;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnControlledArchive;

  @NonNull
  public final MaterialButton btnNewDomain;

  @NonNull
  public final MaterialButton btnNewEmail;

  @NonNull
  public final MaterialButton btnSaveAi;

  @NonNull
  public final MaterialButton btnTestLlm;

  @NonNull
  public final MaterialButton btnToggleNode;

  @NonNull
  public final LinearLayout domainSection;

  @NonNull
  public final TextView domainsEmpty;

  @NonNull
  public final LinearLayout domainsList;

  @NonNull
  public final TextView emailsEmpty;

  @NonNull
  public final LinearLayout emailsList;

  @NonNull
  public final LinearLayout emailsSection;

  @NonNull
  public final TextInputEditText inputBrainLanguage;

  @NonNull
  public final TextInputEditText inputBrainNeverDo;

  @NonNull
  public final TextInputEditText inputBrainSignature;

  @NonNull
  public final TextInputEditText inputBrainTone;

  @NonNull
  public final TextInputEditText inputLlmApiKey;

  @NonNull
  public final TextInputEditText inputLlmBaseUrl;

  @NonNull
  public final TextInputEditText inputLlmModel;

  /**
   * Declared as plain View, so bind accepts a view of any class under this id. A caller that needs
   * a subtype has to cast it.
   */
  @NonNull
  public final View nodeDot;

  @NonNull
  public final TextView nodeStatusText;

  @NonNull
  public final LinearLayout rowAliases;

  @NonNull
  public final LinearLayout rowSubscriptions;

  @NonNull
  public final TextView settingsEmail;

  @NonNull
  public final TextView settingsFooter;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final TextView settingsVersion;

  @NonNull
  public final ProgressBar storageProgress;

  @NonNull
  public final TextView storageSectionTitle;

  @NonNull
  public final TextView storageUsed;

  @NonNull
  public final MaterialSwitch switchAiCopilot;

  @NonNull
  public final MaterialSwitch switchPurge;

  @NonNull
  public final MaterialSwitch switchTheme;

  /**
   * Private, so instances come only from bind, which has already checked that each argument was
   * found. The constructor stores the arguments as given and does no checks of its own.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView aiConsentStatus,
      @NonNull TextView aiIdentityLabel, @NonNull MaterialButton aiModeAuto,
      @NonNull MaterialButton aiModeDraft, @NonNull MaterialButtonToggleGroup aiModeGroup,
      @NonNull TextInputLayout aiProviderBaseLayout, @NonNull TextInputLayout aiProviderKeyLayout,
      @NonNull TextInputLayout aiProviderModelLayout, @NonNull TextView aliasesLabel,
      @NonNull MaterialButton btnAiConsent, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnControlledArchive, @NonNull MaterialButton btnNewDomain,
      @NonNull MaterialButton btnNewEmail, @NonNull MaterialButton btnSaveAi,
      @NonNull MaterialButton btnTestLlm, @NonNull MaterialButton btnToggleNode,
      @NonNull LinearLayout domainSection, @NonNull TextView domainsEmpty,
      @NonNull LinearLayout domainsList, @NonNull TextView emailsEmpty,
      @NonNull LinearLayout emailsList, @NonNull LinearLayout emailsSection,
      @NonNull TextInputEditText inputBrainLanguage, @NonNull TextInputEditText inputBrainNeverDo,
      @NonNull TextInputEditText inputBrainSignature, @NonNull TextInputEditText inputBrainTone,
      @NonNull TextInputEditText inputLlmApiKey, @NonNull TextInputEditText inputLlmBaseUrl,
      @NonNull TextInputEditText inputLlmModel, @NonNull View nodeDot,
      @NonNull TextView nodeStatusText, @NonNull LinearLayout rowAliases,
      @NonNull LinearLayout rowSubscriptions, @NonNull TextView settingsEmail,
      @NonNull TextView settingsFooter, @NonNull ScrollView settingsScroll,
      @NonNull TextView settingsVersion, @NonNull ProgressBar storageProgress,
      @NonNull TextView storageSectionTitle, @NonNull TextView storageUsed,
      @NonNull MaterialSwitch switchAiCopilot, @NonNull MaterialSwitch switchPurge,
      @NonNull MaterialSwitch switchTheme) {
    // Many adjacent parameters share a type, such as TextView or MaterialButton. A swapped
    // argument would still compile and would silently bind the wrong view to a field.
    this.rootView = rootView;
    this.aiConsentStatus = aiConsentStatus;
    this.aiIdentityLabel = aiIdentityLabel;
    this.aiModeAuto = aiModeAuto;
    this.aiModeDraft = aiModeDraft;
    this.aiModeGroup = aiModeGroup;
    this.aiProviderBaseLayout = aiProviderBaseLayout;
    this.aiProviderKeyLayout = aiProviderKeyLayout;
    this.aiProviderModelLayout = aiProviderModelLayout;
    this.aliasesLabel = aliasesLabel;
    this.btnAiConsent = btnAiConsent;
    this.btnBack = btnBack;
    this.btnControlledArchive = btnControlledArchive;
    this.btnNewDomain = btnNewDomain;
    this.btnNewEmail = btnNewEmail;
    this.btnSaveAi = btnSaveAi;
    this.btnTestLlm = btnTestLlm;
    this.btnToggleNode = btnToggleNode;
    this.domainSection = domainSection;
    this.domainsEmpty = domainsEmpty;
    this.domainsList = domainsList;
    this.emailsEmpty = emailsEmpty;
    this.emailsList = emailsList;
    this.emailsSection = emailsSection;
    this.inputBrainLanguage = inputBrainLanguage;
    this.inputBrainNeverDo = inputBrainNeverDo;
    this.inputBrainSignature = inputBrainSignature;
    this.inputBrainTone = inputBrainTone;
    this.inputLlmApiKey = inputLlmApiKey;
    this.inputLlmBaseUrl = inputLlmBaseUrl;
    this.inputLlmModel = inputLlmModel;
    this.nodeDot = nodeDot;
    this.nodeStatusText = nodeStatusText;
    this.rowAliases = rowAliases;
    this.rowSubscriptions = rowSubscriptions;
    this.settingsEmail = settingsEmail;
    this.settingsFooter = settingsFooter;
    this.settingsScroll = settingsScroll;
    this.settingsVersion = settingsVersion;
    this.storageProgress = storageProgress;
    this.storageSectionTitle = storageSectionTitle;
    this.storageUsed = storageUsed;
    this.switchAiCopilot = switchAiCopilot;
    this.switchPurge = switchPurge;
    this.switchTheme = switchTheme;
  }

  /**
   * Returns the exact view that was given to bind, not a copy, so changes made through it show in
   * the live view tree.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent. The new root therefore gets no layout params from a container and is
   * not attached anywhere, so the caller must attach it, for instance with setContentView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so LayoutInflater returns the layout's own root
    // rather than parent. parent is still passed so the root's layout params are built for that
    // container.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching is done here, after inflation, so the returned binding stays rooted at the layout.
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths finish in bind, so a layout that lacks a required view fails here with
    // the same exception as a direct bind call.
    return bind(root);
  }

  /**
   * Also accepts a view inflated elsewhere, for example by setContentView with this layout. If
   * rootView is not a LinearLayout, the cast before construction throws ClassCastException, but
   * only after every lookup has succeeded.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path. id is set before
    // each lookup, so after a break it still holds the id of the view that was not found.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss. When several views are absent,
      // only the first missing one in this order is reported.
      id = R.id.aiConsentStatus;
      // findChildViewById returns null when nothing below rootView has this id. The result is
      // converted to the declared type at this assignment, so a view of the wrong class under this
      // id throws ClassCastException instead of taking the break.
      TextView aiConsentStatus = ViewBindings.findChildViewById(rootView, id);
      if (aiConsentStatus == null) {
        break missingId;
      }

      id = R.id.aiIdentityLabel;
      TextView aiIdentityLabel = ViewBindings.findChildViewById(rootView, id);
      if (aiIdentityLabel == null) {
        break missingId;
      }

      id = R.id.aiModeAuto;
      MaterialButton aiModeAuto = ViewBindings.findChildViewById(rootView, id);
      if (aiModeAuto == null) {
        break missingId;
      }

      // Example: if the layout lacks aiModeDraft, the three lookups above succeed and id is set to
      // R.id.aiModeDraft here. The null check then breaks, and the exception message ends with
      // that id's resource name in package:type/entry form.
      id = R.id.aiModeDraft;
      MaterialButton aiModeDraft = ViewBindings.findChildViewById(rootView, id);
      if (aiModeDraft == null) {
        break missingId;
      }

      id = R.id.aiModeGroup;
      MaterialButtonToggleGroup aiModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (aiModeGroup == null) {
        break missingId;
      }

      id = R.id.aiProviderBaseLayout;
      TextInputLayout aiProviderBaseLayout = ViewBindings.findChildViewById(rootView, id);
      if (aiProviderBaseLayout == null) {
        break missingId;
      }

      id = R.id.aiProviderKeyLayout;
      TextInputLayout aiProviderKeyLayout = ViewBindings.findChildViewById(rootView, id);
      if (aiProviderKeyLayout == null) {
        break missingId;
      }

      id = R.id.aiProviderModelLayout;
      TextInputLayout aiProviderModelLayout = ViewBindings.findChildViewById(rootView, id);
      if (aiProviderModelLayout == null) {
        break missingId;
      }

      id = R.id.aliasesLabel;
      TextView aliasesLabel = ViewBindings.findChildViewById(rootView, id);
      if (aliasesLabel == null) {
        break missingId;
      }

      id = R.id.btnAiConsent;
      MaterialButton btnAiConsent = ViewBindings.findChildViewById(rootView, id);
      if (btnAiConsent == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnControlledArchive;
      MaterialButton btnControlledArchive = ViewBindings.findChildViewById(rootView, id);
      if (btnControlledArchive == null) {
        break missingId;
      }

      id = R.id.btnNewDomain;
      MaterialButton btnNewDomain = ViewBindings.findChildViewById(rootView, id);
      if (btnNewDomain == null) {
        break missingId;
      }

      id = R.id.btnNewEmail;
      MaterialButton btnNewEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnNewEmail == null) {
        break missingId;
      }

      id = R.id.btnSaveAi;
      MaterialButton btnSaveAi = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAi == null) {
        break missingId;
      }

      id = R.id.btnTestLlm;
      MaterialButton btnTestLlm = ViewBindings.findChildViewById(rootView, id);
      if (btnTestLlm == null) {
        break missingId;
      }

      id = R.id.btnToggleNode;
      MaterialButton btnToggleNode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleNode == null) {
        break missingId;
      }

      id = R.id.domainSection;
      LinearLayout domainSection = ViewBindings.findChildViewById(rootView, id);
      if (domainSection == null) {
        break missingId;
      }

      id = R.id.domainsEmpty;
      TextView domainsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (domainsEmpty == null) {
        break missingId;
      }

      id = R.id.domainsList;
      LinearLayout domainsList = ViewBindings.findChildViewById(rootView, id);
      if (domainsList == null) {
        break missingId;
      }

      id = R.id.emailsEmpty;
      TextView emailsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (emailsEmpty == null) {
        break missingId;
      }

      id = R.id.emailsList;
      LinearLayout emailsList = ViewBindings.findChildViewById(rootView, id);
      if (emailsList == null) {
        break missingId;
      }

      id = R.id.emailsSection;
      LinearLayout emailsSection = ViewBindings.findChildViewById(rootView, id);
      if (emailsSection == null) {
        break missingId;
      }

      id = R.id.inputBrainLanguage;
      TextInputEditText inputBrainLanguage = ViewBindings.findChildViewById(rootView, id);
      if (inputBrainLanguage == null) {
        break missingId;
      }

      id = R.id.inputBrainNeverDo;
      TextInputEditText inputBrainNeverDo = ViewBindings.findChildViewById(rootView, id);
      if (inputBrainNeverDo == null) {
        break missingId;
      }

      id = R.id.inputBrainSignature;
      TextInputEditText inputBrainSignature = ViewBindings.findChildViewById(rootView, id);
      if (inputBrainSignature == null) {
        break missingId;
      }

      id = R.id.inputBrainTone;
      TextInputEditText inputBrainTone = ViewBindings.findChildViewById(rootView, id);
      if (inputBrainTone == null) {
        break missingId;
      }

      id = R.id.inputLlmApiKey;
      TextInputEditText inputLlmApiKey = ViewBindings.findChildViewById(rootView, id);
      if (inputLlmApiKey == null) {
        break missingId;
      }

      id = R.id.inputLlmBaseUrl;
      TextInputEditText inputLlmBaseUrl = ViewBindings.findChildViewById(rootView, id);
      if (inputLlmBaseUrl == null) {
        break missingId;
      }

      id = R.id.inputLlmModel;
      TextInputEditText inputLlmModel = ViewBindings.findChildViewById(rootView, id);
      if (inputLlmModel == null) {
        break missingId;
      }

      // Only a null result counts as missing here. Because the local is a plain View, any view
      // class with this id passes.
      id = R.id.nodeDot;
      View nodeDot = ViewBindings.findChildViewById(rootView, id);
      if (nodeDot == null) {
        break missingId;
      }

      id = R.id.nodeStatusText;
      TextView nodeStatusText = ViewBindings.findChildViewById(rootView, id);
      if (nodeStatusText == null) {
        break missingId;
      }

      id = R.id.rowAliases;
      LinearLayout rowAliases = ViewBindings.findChildViewById(rootView, id);
      if (rowAliases == null) {
        break missingId;
      }

      id = R.id.rowSubscriptions;
      LinearLayout rowSubscriptions = ViewBindings.findChildViewById(rootView, id);
      if (rowSubscriptions == null) {
        break missingId;
      }

      id = R.id.settingsEmail;
      TextView settingsEmail = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmail == null) {
        break missingId;
      }

      id = R.id.settingsFooter;
      TextView settingsFooter = ViewBindings.findChildViewById(rootView, id);
      if (settingsFooter == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.settingsVersion;
      TextView settingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersion == null) {
        break missingId;
      }

      id = R.id.storageProgress;
      ProgressBar storageProgress = ViewBindings.findChildViewById(rootView, id);
      if (storageProgress == null) {
        break missingId;
      }

      id = R.id.storageSectionTitle;
      TextView storageSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (storageSectionTitle == null) {
        break missingId;
      }

      id = R.id.storageUsed;
      TextView storageUsed = ViewBindings.findChildViewById(rootView, id);
      if (storageUsed == null) {
        break missingId;
      }

      id = R.id.switchAiCopilot;
      MaterialSwitch switchAiCopilot = ViewBindings.findChildViewById(rootView, id);
      if (switchAiCopilot == null) {
        break missingId;
      }

      id = R.id.switchPurge;
      MaterialSwitch switchPurge = ViewBindings.findChildViewById(rootView, id);
      if (switchPurge == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means all forty-four child views were
      // found.
      id = R.id.switchTheme;
      MaterialSwitch switchTheme = ViewBindings.findChildViewById(rootView, id);
      if (switchTheme == null) {
        break missingId;
      }

      // Arguments are passed by position, so this list must follow the constructor's parameter
      // order exactly. The root cast is reached only when no lookup failed.
      return new ActivitySettingsBinding((LinearLayout) rootView, aiConsentStatus, aiIdentityLabel,
          aiModeAuto, aiModeDraft, aiModeGroup, aiProviderBaseLayout, aiProviderKeyLayout,
          aiProviderModelLayout, aliasesLabel, btnAiConsent, btnBack, btnControlledArchive,
          btnNewDomain, btnNewEmail, btnSaveAi, btnTestLlm, btnToggleNode, domainSection,
          domainsEmpty, domainsList, emailsEmpty, emailsList, emailsSection, inputBrainLanguage,
          inputBrainNeverDo, inputBrainSignature, inputBrainTone, inputLlmApiKey, inputLlmBaseUrl,
          inputLlmModel, nodeDot, nodeStatusText, rowAliases, rowSubscriptions, settingsEmail,
          settingsFooter, settingsScroll, settingsVersion, storageProgress, storageSectionTitle,
          storageUsed, switchAiCopilot, switchPurge, switchTheme);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, and throws Resources.NotFoundException if rootView's resources do
    // not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Example message: "Missing required view with ID: " followed by the name from the line above,
    // such as the entry for aiModeDraft.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
