package app.alnelix.login;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Window-insets listener that re-applies a fixed base padding to the view
 * plus the incoming system-bar and display-cutout insets.
 *
 * <p>Constructed from four integer padding values: left, top, right, bottom.
 * On each inset callback, the view's padding is set to
 * {@code (left + insetLeft, top + insetTop, right + insetRight, bottom + insetBottom)}.
 *
 * @see View#setPadding(int, int, int, int)
 */
public final class WindowInsetsPadding implements View.OnApplyWindowInsetsListener {
    private final int paddingLeft;
    private final int paddingTop;
    private final int paddingRight;
    private final int paddingBottom;

    public WindowInsetsPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets ins) {
        // Covers both system bars and the display cutout. The base padding is added again on every
        // call rather than accumulated, e.g. base top 16 with a 24 px status bar gives 40.
        Insets insetsObj = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        v.setPadding(
            insetsObj.left  + this.paddingLeft,
            insetsObj.top   + this.paddingTop,
            insetsObj.right + this.paddingRight,
            insetsObj.bottom + this.paddingBottom
        );
        // The insets are returned unconsumed, so child views still receive them.
        return ins;
    }
}
