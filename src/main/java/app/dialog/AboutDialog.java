package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

import app.language.LanguageManager;
import session.ClientSession;
import util.ServiceRegistry;
import util.StringUtils;

public class AboutDialog extends Dialog {

    /**
     * Set only by the two-argument constructor, after this(context) has already built and filled
     * the main view.
     */
    private boolean exitOnBack;

    private TextView environmentLabel;
    private TextView environmentText;
    private TextView titleText;
    private TextView currentApplicationLabel;
    private TextView currentApplicationText;
    private TextView applicationVersionLabel;
    private TextView applicationVersionText;
    private TextView userLabel;
    private TextView userText;
    private TextView deviceText;
    private TextView promoLabel;
    private TextView promoText;
    private TextView tcVersionLabel;
    private TextView tcVersionText;

    private TextView ackText;
    private TextView warningCopyright;
    private TextView ack1Apache;
    private TextView ack2Aosp;
    private TextView ack3ApacheText;
    private TextView ack4Zxing;
    private TextView ack5Zxing;
    private TextView privacyPolicyText;
    private TextView privacyPolicyUrl;
    private Button legalButton;

    /**
     * True while about_legal is the content view; while it is true, the main-layout fields still
     * point at views that are no longer shown.
     */
    private boolean legalShown;

    /**
     * Looks up ids in the current content view, so it must run only after
     * setContentView(R.layout.about).
     */
    private void bindViews() {
        tcVersionLabel = findViewById(R.id.textViewAboutTCVersionLabel);
        tcVersionText = findViewById(R.id.textViewAboutTCVersionText);
        currentApplicationText = findViewById(R.id.textViewAboutCurrentApplicationText);
        currentApplicationLabel = findViewById(R.id.textViewAboutCurrentApplicationLabel);
        applicationVersionText = findViewById(R.id.textViewAboutApplicationVersionText);
        applicationVersionLabel = findViewById(R.id.textViewAboutApplicationVersionLabel);
        environmentText = findViewById(R.id.textViewAboutEnvironmentText);
        environmentLabel = findViewById(R.id.textViewAboutEnvironmentLabel);
        promoLabel = findViewById(R.id.textViewAboutPromoLabel);
        promoText = findViewById(R.id.textViewAboutPromoText);
        deviceText = findViewById(R.id.textViewAboutDeviceText);
        userText = findViewById(R.id.textViewAboutUserText);
        userLabel = findViewById(R.id.textViewAboutUserLabel);
        titleText = findViewById(R.id.textViewAboutTitle);
        legalButton = findViewById(R.id.legalButton);

        legalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new content replaces the main layout; setupLegalContent must follow this
                // call so its lookups find the legal views.
                setContentView(R.layout.about_legal);
                setTitle(LanguageManager.getMainString("Legal"));
                setupLegalContent();
                legalShown = true;
            }
        });
    }

    /**
     * Ids belong to about_legal; called from anywhere else, findViewById would return null for
     * these fields.
     */
    private void bindAckViews() {
        ackText = findViewById(R.id.textViewAckText);
        warningCopyright = findViewById(R.id.textViewWarningCopyright);
        ack1Apache = findViewById(R.id.textViewAck1Apache);
        ack2Aosp = findViewById(R.id.textViewAck2ThirdPartyAOSP);
        ack3ApacheText = findViewById(R.id.textViewAck3_License_apache2_ack_text);
        ack4Zxing = findViewById(R.id.textViewAck4_third_party_zxing);
        ack5Zxing = findViewById(R.id.textViewAck5_zxing_text);
        privacyPolicyText = findViewById(R.id.textViewPrivacyPolicyText);
        privacyPolicyUrl = findViewById(R.id.textViewPrivacyPolicyURL);
    }

    /**
     * When the handler gives an empty URL, both the privacy heading and the URL view are hidden
     * instead of being left blank.
     */
    private void showPrivacyPolicy() {
        String policyUrl = AppMain.customAppResourceHandler.getPrivacyPolicy();
        if (!StringUtils.isEmpty(policyUrl)) {
            privacyPolicyUrl.setText(policyUrl);
        } else {
            privacyPolicyText.setVisibility(View.GONE);
            privacyPolicyUrl.setVisibility(View.GONE);
        }
    }

    private void setLegalButtonText() {
        legalButton.setText(LanguageManager.getMainString("Legal"));
    }

    private void setAckTexts() {
        ackText.setText(LanguageManager.getMainString("Acknowledgement"));
        warningCopyright.setText(LanguageManager.getMainString("MCWarning"));
        ack1Apache.setText(LanguageManager.getMainString("ApacheSoftwareFoundation"));
        ack2Aosp.setText(LanguageManager.getMainString("UsesAOSP"));
        ack3ApacheText.setText(LanguageManager.getMainString("AospApache"));
    }

    private void initViews() {
        bindViews();
        setLegalButtonText();
        populateAppInfo();
    }

    /**
     * Order matters: the views are bound before texts are set, and the privacy URL is filled
     * before it is made clickable.
     */
    private void setupLegalContent() {
        bindAckViews();
        setAckTexts();
        if(AppMain.deviceInfo.isPrivacyEnabled()) {
            showPrivacyPolicy();
        }
        // The URL is made a clickable web link unless the shared preference "disableaboutlink" is
        // true; the preference defaults to false.
        if(privacyPolicyUrl != null && !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("disableaboutlink", false)) {
            privacyPolicyUrl.setAutoLinkMask(Linkify.WEB_URLS);
            privacyPolicyUrl.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Reads the shared session from AppMain.controller and fills or hides each row.
     */
    private void populateAppInfo(){
        ClientSession session = AppMain.controller;
        //set the values for app info
        if (StringUtils.isEmpty(session.currentApplication)) {
            // With no current application, all four row containers are hidden, so their text views
            // are never set.
            findViewById(R.id.currentAppInfo).setVisibility(View.GONE);
            findViewById(R.id.currentAppVersionInfo).setVisibility(View.GONE);
            findViewById(R.id.currentAppEnvInfo).setVisibility(View.GONE);
            findViewById(R.id.currentAppPromoInfo).setVisibility(View.GONE);
        } else {
            //only show the application name and not the version
            String parts[] = StringUtils.split(session.currentApplication,'+');
            // Only the part before the first '+' is shown; for example, "Sales+2.1" displays
            // "Sales".
            currentApplicationText.setText(parts[0]);
            applicationVersionText.setText(session.applicationVersion);
            promoText.setText(session.promo);
            environmentText.setText(session.environment);
        }

        // With no signed-in user, both the user label and its value are hidden.
        if (session.getCurrentUser() == null) {
            userText.setVisibility(View.GONE);
            userLabel.setVisibility(View.GONE);
        } else {
            userText.setText(session.getCurrentUser().getUserName());
        }

        String copyrightLabel = LanguageManager.getMainString("CopyrightYear") + " " + AppMain.copyrightYear;
        titleText.setText(copyrightLabel);

        deviceText.setText(session.deviceHandler.getDeviceName());

        tcVersionLabel.setText(LanguageManager.getMainString("MCVersion"));
        tcVersionText.setText(ServiceRegistry.logger.getSuffix());
    }

    public AboutDialog(Context context) {
        super(context);
        // The layout must be set before initViews, because initViews looks views up in the
        // content.
        setContentView(R.layout.about);
        initViews();
    }

    public AboutDialog(Context context, boolean exitOnBack) {
        this(context);
        this.exitOnBack = exitOnBack;
    }


    /**
     * A back press in the legal view only restores the main view and is consumed, so the dialog
     * stays open whatever exitOnBack is. A back press in the main view goes to the default
     * handling, after an optional dismiss and result post.
     */
    @Override
    public void onBackPressed() {
        boolean callSuper = true;
        if(legalShown) {
            setContentView(R.layout.about);
            setTitle("");
            callSuper = false;
            legalShown = false;
            // The views are re-bound and refilled because the restored layout creates fresh views.
            initViews();
        }
        if(exitOnBack && callSuper) {
            dismiss();
            // When exitOnBack is set, Boolean.TRUE is posted as the screen result after the dialog
            // is dismissed.
            ClientAppScreenImpl.postResult(Boolean.TRUE);
        }
        if(callSuper) {
            super.onBackPressed();
        }
    }
}
