/*
 * Plain View with no drawing or measuring of its own.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.view.View;

public class StatusBarView extends View{

    public StatusBarView(Context context) {
        super(context); 
    }

}
