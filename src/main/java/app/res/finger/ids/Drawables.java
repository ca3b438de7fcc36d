package app.res.finger.ids;

import com.cyrovio.mailapp.R;

/** Resource ids the code names through Drawables: each is its R field. */
public final class Drawables {
    public static final int progressDrawable = R.drawable.progressDrawable;
}
