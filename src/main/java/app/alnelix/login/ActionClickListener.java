/*
 * Turns a Function0 action into a view click listener. Each click calls invoke once and discards
 * whatever the action returns.
 */
package app.alnelix.login;

import android.view.View;

import kotlin.jvm.functions.Function0;

/** Forwards a click to an action. */
public final class ActionClickListener implements View.OnClickListener {
    private final int kind;
    private final Function0 action;
    public ActionClickListener(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        action.invoke();

    }
}
