/*
 * Shows a settings dialog where the user picks how often the Muzei source rotates wallpaper. Each
 * radio button carries an interval in milliseconds as its tag. The button whose tag matches the
 * stored "muzeiRotationTime" value (default one hour) is checked on open. A click writes the
 * tapped button's tag back to the same key, which MuzeiSource reads when it loads its settings.
 */
package com.sylavik.wallzyPro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.firebase.perf.metrics.AppStartTrace;

public class MuzeiSettingsActivity extends AppCompatActivity {

    /**
     * Holds -1 until setupOption first reads the stored interval, so the preference is read once
     * per activity rather than once per button.
     */
    int selectedTime=-1;



    View.OnClickListener timeClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is an Integer set in onCreate, so this unboxing cast holds for every option;
            // the value is saved at once, with no separate confirm step.
            int time=((Integer)v.getTag());
            PreferenceStore.getInstance().putInt("muzeiRotationTime",time);

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records lifecycle timing for Firebase Performance app-start tracing before the
        // superclass runs.
        AppStartTrace.setLauncherActivityOnCreateTime("com.sylavik.wallzyPro.MuzeiSettingsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muzei_settings);

        // each option carries its rotation interval in milliseconds as tag
        RadioButton option10Mins=(RadioButton)findViewById(R.id.time_option_10mins);
        // 10*60*1000 = 600,000 ms; the largest option, 24*60*60*1000 = 86,400,000, still fits in
        // an int.
        option10Mins.setTag(10*60*1000);
        RadioButton option30Mins=(RadioButton)findViewById(R.id.time_option_30mins);
        option30Mins.setTag(30*60*1000);
        RadioButton option1Hour=(RadioButton)findViewById(R.id.time_option_1hour);
        option1Hour.setTag(60*60*1000);
        RadioButton option2Hours=(RadioButton)findViewById(R.id.time_option_2hours);
        option2Hours.setTag(2*60*60*1000);
        RadioButton option4Hours=(RadioButton)findViewById(R.id.time_option_4hours);
        option4Hours.setTag(4*60*60*1000);
        RadioButton option12Hours=(RadioButton)findViewById(R.id.time_option_12hours);
        option12Hours.setTag(12*60*60*1000);
        RadioButton option24Hours=(RadioButton)findViewById(R.id.time_option_24hours);
        option24Hours.setTag(24*60*60*1000);
        // Tags must be set before setupOption runs, because it compares each tag against the
        // stored value.
        setupOption(option10Mins);
        setupOption(option30Mins);
        setupOption(option1Hour);
        setupOption(option2Hours);
        setupOption(option4Hours);
        setupOption(option12Hours);
        setupOption(option24Hours);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes the dialog window to 80% of the screen width, for example 1080 px wide gives 864
        // px.
        int width = (int) (dm.widthPixels * 0.8);

        getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

        ((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only closes the screen; the choice was already stored when the option was
                // tapped.
                finish();
            }
        });

    }


    void setupOption(RadioButton btn){

        // Falls back to 3,600,000 ms (one hour), matching the one-hour option, when nothing is
        // stored.
        if(selectedTime==-1)
        selectedTime=   PreferenceStore.getInstance().getInt("muzeiRotationTime",60*60*1000);

        // The two ints are compared after unboxing, so exactly one option is checked when the
        // stored value is one of the seven; if it matches none, none is checked.
        if(((Integer)btn.getTag())==selectedTime){
            btn.setChecked(true);
        }else{
            btn.setChecked(false);
        }

        btn.setOnClickListener(timeClickListener);


    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.sylavik.wallzyPro.MuzeiSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.sylavik.wallzyPro.MuzeiSettingsActivity");
        super.onStart();
    }
}
