/*
 * A title-less dialog that fills itself with the rate_me_dialog layout and draws its "yes" button
 * in the pressed state.
 */
package com.elvalia.clonelib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class DialogRateMe extends Dialog {

    Context mContext;

    public DialogRateMe(Context context) {
        super(context);
        mContext = context;
        // Window features must be requested before content is set, which onCreate does later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.rate_me_dialog, null);
        setContentView(ll);

        final Button btn = (Button) findViewById(R.id.btn_rate_me_yes);
        // Only changes how the button looks; it does not trigger a click.
        btn.setPressed(true);
    }
}
