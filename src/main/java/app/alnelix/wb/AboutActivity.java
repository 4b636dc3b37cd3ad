/*
 * Builds the About screen entirely in code: a vertical column of logo, title, version and
 * description text, an optional signed-in line and a stack of buttons, all inside a ScrollView.
 * Text views and buttons come from createText and createButton, and sizes go through dp. Each
 * button's click work is a Function0 wrapped in ActionClickListener. The update button, its action
 * and an empty status line share state through Ref holders, so onCreate can press the button
 * itself when the launching intent carries update=true, as DialogClickHandler sets it.
 */
package app.alnelix.wb;

import app.alnelix.login.ActionClickListener;
import app.alnelix.login.AboutAction;
import app.alnelix.login.AppUtils;
import app.alnelix.login.DeleteAccountAction;
import app.alnelix.login.Localizer;
import app.alnelix.login.SettingsAction;
import app.alnelix.login.SignOutAction;
import app.alnelix.login.SupportMailer;
import app.alnelix.login.TokenStore;
import app.alnelix.login.UpdateButtonAction;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

public final class AboutActivity extends Activity {
    /**
     * Shared zero, used as the ActionClickListener kind for every button and as the SettingsAction
     * kind for the privacy button.
     */
    public static final int flag = 0;
    /**
     * Primary buttons get the color value -1 and the blue background, the rest the ink color and
     * the line background; a click runs onClick through ActionClickListener.
     */
    public final Button createButton(String label, boolean primary, Function0 onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15.0f);
        b.setTextColor(primary ? -1 : getColor(R.color.ink));
        b.setBackground(getDrawable(primary ? R.drawable.btn_blue : R.drawable.btn_line));
        b.setOnClickListener(new ActionClickListener(onClick, flag));
        return b;
    }
    /**
     * Converts density-independent units to pixels by multiplying by the display density and
     * truncating; at density 2.75, dp(28) gives 77 and dp(6) gives 16 from 16.5.
     */
    public final int dp(int v) {
        return (int) (((float) v) * getResources().getDisplayMetrics().density);
    }
    /**
     * Centers text with gravity 17 and adds 6 dp of padding above and below; only secondary text
     * takes the muted color. Callers needing other spacing replace the padding afterwards.
     */
    public final TextView createText(String text, float sizeSp, boolean secondary) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setGravity(17);
        if (secondary) {
            t.setTextColor(getColor(R.color.muted));
        }
        t.setPadding(0, dp(6), 0, dp(6));
        return t;
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is checked twice below, for the signed-in line and for the sign-out button, so
        // both follow the token present when the screen is built.
        TokenStore store = new TokenStore(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);
        root.setGravity(1);
        int pad = dp(28);
        root.setPadding(pad, dp(48), pad, dp(28));
        // kind 0 supplies the layout params for each full-width button
        AboutAction fullWidth = new AboutAction(this, 0);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.afig_logo);
        logo.setAdjustViewBounds(true);
        logo.setContentDescription("aFig");
        root.addView(logo, new LinearLayout.LayoutParams(dp(150), -2));
        TextView title = createText(Localizer.localize("WB App"), 24.0f, false);
        Typeface typeface = title.getTypeface();
        title.setTypeface(typeface, 1);
        root.addView(title);
        root.addView(createText(Localizer.format("Version %s", "1.0.6"), 15.0f, true));
        root.addView(createText(Localizer.localize("Western blot camera for your phone."), 15.0f, true));
        TextView desc = createText(Localizer.localize("aFig is a workspace for research figures: illustrations, graphs, statistics, image analysis and more. Your captures from this app are in your aFig account there."), 13.5f, true);
        desc.setPadding(0, dp(14), 0, dp(4));
        root.addView(desc);
        TextView status = createText("", 14.0f, true);
        root.addView(status);
        // Shown only when a token is saved; the name form is used when getName() is non-empty,
        // otherwise the plain signed-in text.
        if (store.readToken() != null) {
            TextView signedIn;
            if (store.getName().length() > 0) {
                signedIn = createText(Localizer.format("Signed in as %s", store.getName()), 14.0f, true);
            } else {
                signedIn = createText(Localizer.localize("Signed in"), 14.0f, true);
            }
            root.addView(signedIn);
        }
        // These holders let UpdateButtonAction reach the update info, the auto-click flag and the
        // button itself, which does not yet exist when the action is created.
        Ref.ObjectRef updateHolder = new Ref.ObjectRef();
        final Ref.BooleanRef autoClick = new Ref.BooleanRef();
        Ref.ObjectRef buttonHolder = new Ref.ObjectRef();
        Function0 updateAction = new UpdateButtonAction(status, this, autoClick, updateHolder, buttonHolder);
        Button updateButton = createButton(Localizer.localize("Check for updates"), true, updateAction);
        // The button is stored before the auto-click below reads it; without this the check there
        // would throw, naming "updateButton".
        buttonHolder.element = updateButton;
        root.addView(updateButton, (ViewGroup.LayoutParams) fullWidth.invoke());
        root.addView(createButton(Localizer.localize("Visit afig.app"), false, new AboutAction(this, 1)), (ViewGroup.LayoutParams) fullWidth.invoke());
        // With update=true, the flag is set before performClick so the action sees it during that
        // very click.
        if (getIntent().getBooleanExtra("update", false)) {
            autoClick.element = true;
            Object button = buttonHolder.element;
            if (button == null) {
                Intrinsics.throwUninitializedPropertyAccessException("updateButton");
                throw null;
            }
            ((Button) button).performClick();
        }
        if (store.readToken() != null) {
            root.addView(createButton(Localizer.localize("Sign out of this phone"), false, new SignOutAction(store, this)), (ViewGroup.LayoutParams) fullWidth.invoke());
        }
        // Two separate mailers; the help mailer is shared by the help button and the
        // delete-account button.
        SupportMailer emailPrivacy = new SupportMailer(this);
        SupportMailer emailHelp = new SupportMailer(this);
        TextView privacy = createText(Localizer.localize("Privacy and help"), 15.0f, false);
        Typeface typeface2 = privacy.getTypeface();
        privacy.setTypeface(typeface2, 1);
        privacy.setPadding(0, dp(26), 0, dp(2));
        root.addView(privacy);
        root.addView(createButton(Localizer.localize("Quick start guide (PDF)"), false, new AboutAction(this, 2)), (ViewGroup.LayoutParams) fullWidth.invoke());
        // SettingsAction kind 0 goes with the privacy mailer, and kind 1 below with the help
        // mailer.
        root.addView(createButton(Localizer.localize("Privacy policy"), false, new SettingsAction(flag, emailPrivacy)), (ViewGroup.LayoutParams) fullWidth.invoke());
        root.addView(createButton(Localizer.localize("Help and support"), false, new SettingsAction(1, emailHelp)), (ViewGroup.LayoutParams) fullWidth.invoke());
        root.addView(createButton(Localizer.localize("Delete my aFig account"), false, new DeleteAccountAction(this, emailHelp, store)), (ViewGroup.LayoutParams) fullWidth.invoke());
        TextView licence = createText(Localizer.localize("Open-source licences: this app's code is under the Apache License 2.0 and uses the Kotlin standard library (Apache License 2.0). No advertising or tracking code."), 12.5f, true);
        licence.setPadding(0, dp(18), 0, 0);
        root.addView(licence);
        TextView footer = createText("© 2026 aFig · Example Works Ltd · figures.example", 12.0f, true);
        footer.setPadding(0, dp(18), 0, 0);
        root.addView(footer);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(root);
        // Inset padding goes on the scroller, the outermost view, before it becomes the content
        // view.
        AppUtils.applyInsetPadding(scroller);
        setContentView(scroller);
    }
}
