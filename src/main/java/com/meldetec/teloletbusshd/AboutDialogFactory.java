package com.meldetec.teloletbusshd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

/**
 * Creates the about dialog with version, developer and copyright
 * information.
 */
final class AboutDialogFactory {
    
    /**
     * Returns the dialog without showing it, so the caller must call show(). The title is the app
     * name substituted into the about_dialog_title format string.
     */
    static AlertDialog create(Context context) {
        String title = context.getString(R.string.about_dialog_title,
                                         context.getString(R.string.app_name));
        // The same themed wrapper is used for inflation and for the builder, so the layout and the
        // dialog frame share the AboutDialog style.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.AboutDialog);
        // A null root means no parent is attached during inflation; the builder's setView attaches
        // the layout later.
        View layout = View.inflate(wrapper, R.layout.about_dialog, null);
        TextView versionInfo = (TextView)layout.findViewById(R.id.app_version);
        if (null != versionInfo) {
            // Html.fromHtml lets the format string carry markup around the version name, which is
            // empty when the package lookup failed.
            versionInfo.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version,
                                                                getVersionName(context))));
        }
        // The developer is optional
        TextView developerInfo = (TextView)layout.findViewById(R.id.app_developer);
        if (null != developerInfo) {
            // The bold tags take effect only because the result goes through Html.fromHtml below.
            String developerName = "<b>" + "indonesia" + "</b>";
            developerInfo.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, developerName)));
            // Shown explicitly, so the text appears whatever visibility the layout declares for
            // this view.
            developerInfo.setVisibility(View.VISIBLE);
        }
        TextView buildInfo = (TextView)layout.findViewById(R.id.build_version);
        if (null != buildInfo) {
            // Plain setText, so any markup in this string is shown as literal text rather than
            // interpreted.
            buildInfo.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }
        TextView copyrightInfo = (TextView)layout.findViewById(R.id.copyright);
        if (null != copyrightInfo) {
            copyrightInfo.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }
        // Separator should be visible
        View separator = layout.findViewById(R.id.about_separator);
        if (null != separator) {
            separator.setVisibility(View.VISIBLE);
        }
        // Hide the Andromo text
        View aboutAndromo = layout.findViewById(R.id.about_andromo);
        if (null != aboutAndromo) {
            aboutAndromo.setVisibility(View.GONE);
        }
        // Hide the Andromo logo
        View logo = layout.findViewById(R.id.andromo_logo);
        if (null != logo) {
            logo.setVisibility(View.GONE);
        }
        // Hide the Andromo banner
        View banner = layout.findViewById(R.id.andromo_banner);
        if (null != banner) {
            banner.setVisibility(View.GONE);
        }
        // Custom text is optional
        TextView customText = (TextView)layout.findViewById(R.id.custom_text);
        if (null != customText) {
            customText.setVisibility(View.GONE);
        }
        // Analytics notice
        AnalyticsSettings.isEnabled();
        // The analytics notice is hidden in every case.
        View googleNotice = layout.findViewById(R.id.analytics_notice);
        if (null != googleNotice) {
            googleNotice.setVisibility(View.GONE);
        }
        // Build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon);
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return builder.create();
    }
    
    /**
     * The PackageManager lookup uses the app's own package name, so a NameNotFoundException leaves
     * the result as an empty string instead of propagating.
     */
    private static String getVersionName(Context context) {
        String name = "";
        try {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo pkgInfo = pkgManager.getPackageInfo(context.getPackageName(),
                                                            PackageManager.GET_META_DATA);
            name = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            name = "";
        }
        return name;
    }

}
