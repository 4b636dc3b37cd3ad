/*
 * Builds styled form views for MainActivity; kind selects the view type and how the first argument
 * is read. Kind 0 expects a Boolean and returns a single-line rounded EditText with str as its
 * hint. Other kinds expect a Function0 and return a centred clickable TextView that wraps it in
 * ActionClickListener kind 1. Every size goes through MainActivity.dp, so spacing scales with
 * screen density.
 */
package app.alnelix.login;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.TextView;

import app.alnelix.wb.MainActivity;
import app.alnelix.wb.R;

import kotlin.jvm.functions.Function0;

public final class ViewFactory {
    public final int kind;
    public final MainActivity owner;

    public ViewFactory(MainActivity owner, int type) {
        this.kind = type;
        this.owner = owner;
    }

    public final Object createView(Object f, String str) {
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0:
                // Unboxing throws NullPointerException if f is null, and the cast throws
                // ClassCastException if f is not a Boolean.
                boolean password = (Boolean) f;
                Object obj = MainActivity.offlineAssets;
                EditText editText = new EditText(mainActivity);
                editText.setHint(str);
                editText.setTextSize(16.0f);
                editText.setSingleLine();
                editText.setTextColor(mainActivity.getColor(R.color.ink));
                editText.setHintTextColor(mainActivity.getColor(R.color.muted));
                // 129: password text, 33: e-mail address
                editText.setInputType((password ? 129 : 33));
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(mainActivity.getColor(R.color.card));
                gradientDrawable.setCornerRadius(mainActivity.dp(14));
                // The 1dp outline uses a literal ARGB colour instead of a colour resource, unlike
                // the fill.
                gradientDrawable.setStroke(mainActivity.dp(1), -14011844);
                editText.setBackground(gradientDrawable);
                // Only horizontal padding of 16dp is set; vertical padding is zero, and the text
                // is vertically centred by EditText's default gravity.
                editText.setPadding(mainActivity.dp(16), 0, mainActivity.dp(16), 0);
                editText.setTypeface(Typeface.DEFAULT);
                return editText;
            default:
                Function0 f2 = (Function0) f;
                Object obj2 = MainActivity.offlineAssets;
                TextView textView = new TextView(mainActivity);
                textView.setText(str);
                textView.setTextSize(14.0f);
                // 17 is Gravity.CENTER (CENTER_HORIZONTAL 1 plus CENTER_VERTICAL 16).
                textView.setGravity(17);
                textView.setTextColor(-8738827);
                // The 14dp top padding spaces the link below the view above it and also enlarges
                // its tap area.
                textView.setPadding(0, mainActivity.dp(14), 0, 0);
                textView.setOnClickListener(new ActionClickListener(f2, 1));
                return textView;
        }
    }
}
