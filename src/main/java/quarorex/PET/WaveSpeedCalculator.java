/*
 * Shows a dialog that estimates wave speed in concrete from its age and grade, which the user
 * adjusts with two NumberSelector controls, and hands the result to an OnResult callback when OK
 * is pressed. Age and grade are static, so the last values chosen carry over to the next dialog,
 * while the views and the computed speed belong to one instance. show must look up all three views
 * before its first calc call, since calc writes to each of them.
 */
package quarorex.PET;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WaveSpeedCalculator {
    public interface OnResult{
        void onOK(float waveSpeed);
    }

    private static float mConcreteAge = 7;
    private static float mConcreteGrade = 30;
    private TextView mWaveSpeedText;
    private float mWaveSpeed;
    private NumberSelector mAgeSelector;
    private NumberSelector mGradeSelector;

    private void calc(){
        double k = 3946;
        // With the default age 7 and grade 30, log10(8)^(1/6) ≈ 0.983 and the grade factor is 1,
        // so 3946 × 0.983 ≈ 3879.5, which truncates down to a multiple of 50 to give 3850.
        mWaveSpeed = (int) ((float) (k * Math.pow(Math.log10(mConcreteAge + 1), 1.0f / 6.0f) *
                Math.pow(mConcreteGrade / 30, 1.0f / 6.0f)) / 50) * 50;
        mWaveSpeedText.setText(String.format("%d", (int)mWaveSpeed));
        mAgeSelector.setText(String.format(PETApplication.getResourceString(R.string.concreteAgeLabel), (int)mConcreteAge));
        mGradeSelector.setText(String.format(PETApplication.getResourceString(R.string.concreteGradeLabel), (int)mConcreteGrade));
    }

    public void show(Context context, OnResult event){
        Context appCtx =  PETApplication.getContext();
        int scrX = appCtx.getResources().getDisplayMetrics().widthPixels;
        final Dialog dialog = new Utils.ThemedDialog(context);
        dialog.setContentView(R.layout.wave_speed_calculator);
        dialog.getWindow().setLayout(6*scrX/7, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setTitle(R.string.waveSpeedCalculator);

        Button btn = dialog.findViewById(R.id.okBtn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes even without a callback; the usage report is made only when
                // one is given.
                dialog.dismiss();
                if(event == null) return;
                event.onOK(mWaveSpeed);
                Tracker.reportFeatureUsed("setWaveSpeedFromCalculator");
            }
        });

        mAgeSelector = dialog.findViewById(R.id.concreteAgeBtn);
        mAgeSelector.setListener(new NumberSelector.INumberSelectorListener() {
            @Override
            public void onChange(int delta) {
                // Age is clamped to 5..28, and grade below to 20..50, before recalculating.
                mConcreteAge = Utils.ensureRange(mConcreteAge + delta, 5, 28);
                calc();
            }
        });

        mGradeSelector = dialog.findViewById(R.id.concreteGradeBtn);
        mGradeSelector.setListener(new NumberSelector.INumberSelectorListener() {
            @Override
            public void onChange(int delta) {
                mConcreteGrade = Utils.ensureRange(mConcreteGrade + delta, 20f,50f);
                calc();
            }
        });

        mWaveSpeedText = dialog.findViewById(R.id.waveSpeedText);
        calc();

        dialog.show();
        Tracker.reportFeatureUsed("waveSpeedCalclator");
    }
}
