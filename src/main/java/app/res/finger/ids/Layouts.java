package app.res.finger.ids;

import com.cyrovio.mailapp.R;

/** Resource ids the code names through Layouts: each is its R field. */
public final class Layouts {
    public static final int loadingLayout = R.layout.loadingLayout;
}
