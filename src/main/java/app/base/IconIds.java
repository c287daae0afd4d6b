package app.base;

import de.deacbwing.totalvario.beta.R;

/**
 * Resource id arrays.
 */
public final class IconIds {
    /**
     * The BorderView and TextBox styleables; res/values/public.xml pins their attribute ids.
     */
    public static final int[] iconIds = R.styleable.BorderView;

    public static final int[] extraIconIds = R.styleable.TextBox;
}
