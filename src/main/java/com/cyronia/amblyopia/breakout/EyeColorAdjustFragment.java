/*
 * Shows a settings page with five seek bars: saturation and lightness for each eye, plus
 * background lightness. It also has two instruction texts whose wording depends on which eye sees
 * the ball. When the view is created, the saved ball-eye index and bar positions are read from the
 * breakout shared preferences and applied. The fragment then registers itself as the listener on
 * all five bars. It also observes the ball eye in the activity-scoped BreakoutConfigViewModel, so
 * the instructions follow changes made on the eye page. Any bar change sends all five values to
 * the host activity through ColorAdjustListener, which the host must implement.
 */
package com.cyronia.amblyopia.breakout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cyronia.amblyopia.R;

import viewmodel.BreakoutConfigViewModel;

public class EyeColorAdjustFragment extends Fragment
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onAttach and cleared in onDetach; notifyListener dereferences it.
     */
    private ColorAdjustListener listener;
    private BreakoutConfigViewModel viewModel;

    // controls on this page
    private TextView instructionLeft;
    private TextView instructionRight;
    /**
     * Index 0 is the left eye and index 1 the right eye, the same order as the color spinners on
     * the eye page.
     */
    private SeekBar[] saturationSeekBars = new SeekBar[2];
    private SeekBar[] lightnessSeekBars = new SeekBar[2];
    private SeekBar bgLightnessSeekBar = null;

    /**
     * Defaults are saturation 100, lightness 0 and background lightness 0. The instructions come
     * from the saved ball eye first, and the live view-model value can replace them later. The bar
     * listeners are not registered yet, so these setProgress calls are not reported to the host.
     */
    private void restoreSettings() {
        Context ctx = getActivity();
        String prefsKey = getString(R.string.breakout_preference_file_key);
        SharedPreferences sharedPref = ctx.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        int ballEyeIdx = sharedPref.getInt(getString(R.string.breakout_settings_balleye_idx), 0);
        updateInstructions(ballEyeIdx);
        int leftSat = sharedPref.getInt(getString(R.string.breakout_config_settings_left_sat), 100);
        int leftLight = sharedPref.getInt(getString(R.string.breakout_config_settings_left_light), 0);
        int rightSat = sharedPref.getInt(getString(R.string.breakout_config_settings_right_sat), 100);
        int rightLight = sharedPref.getInt(getString(R.string.breakout_config_settings_right_light), 0);
        int bgLightness = sharedPref.getInt(getString(R.string.breakout_config_settings_bg_light), 0);

        saturationSeekBars[0].setProgress(leftSat);
        saturationSeekBars[1].setProgress(rightSat);
        lightnessSeekBars[0].setProgress(leftLight);
        lightnessSeekBars[1].setProgress(rightLight);
        bgLightnessSeekBar.setProgress(bgLightness);
    }

    /**
     * Only 0 selects the ball-left texts; 1 or any other value selects the ball-right texts. The
     * TextViews must already be looked up.
     */
    private void updateInstructions(int ballEye) {
        if (ballEye == 0) {
            instructionLeft.setText(R.string.breakout_color_config_instructions_ballleft_lefteye);
            instructionRight.setText(R.string.breakout_color_config_instructions_ballleft_righteye);
        } else {
            instructionLeft.setText(R.string.breakout_color_config_instructions_ballright_lefteye);
            instructionRight.setText(R.string.breakout_color_config_instructions_ballright_righteye);
        }
    }


    /**
     * Reads all five bars whichever one moved. The argument order is both saturations, then both
     * lightnesses, then background, not left values and then right values.
     */
    private void notifyListener() {
        int leftSat = saturationSeekBars[0].getProgress();
        int rightSat = saturationSeekBars[1].getProgress();
        int leftLight = lightnessSeekBars[0].getProgress();
        int rightLight = lightnessSeekBars[1].getProgress();
        int bgLightness = bgLightnessSeekBar.getProgress();
        listener.onColorsChanged(leftSat, rightSat, leftLight, rightLight, bgLightness);
    }

    /**
     * Takes the LiveData's boxed value, which is unboxed when passed on, so a null value would
     * throw.
     */
    private void onBallEyeChanged(Integer idx) {
        updateInstructions(idx);
    }

    public static EyeColorAdjustFragment newInstance() {
        return new EyeColorAdjustFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ColorAdjustListener) {
            listener = (ColorAdjustListener) context;
        } else {
            // A host that does not implement the interface makes attaching fail with a
            // RuntimeException.
            throw new RuntimeException(context.toString()
                    + " must implement ColorAdjustListener");
        }
    }

    /**
     * Listener Interface we require the attaching activity to implement
     */
    public interface ColorAdjustListener {
        void onColorsChanged(int leftSat, int rightSat, int leftLight, int rightLight, int bgLightness);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so programmatic and user changes are both reported, once for every
        // progress step while dragging.
        notifyListener();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bo_config_fragment2, container, false);

        // setup page controls
        instructionLeft = (TextView) view.findViewById(R.id.ColorConfigInstructionsLeft);
        instructionRight = (TextView) view.findViewById(R.id.ColorConfigInstructionsRight);

        saturationSeekBars[0] = (SeekBar) view.findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationSeekBars[1] = (SeekBar) view.findViewById(R.id.ColorSaturationSeekBarRight);
        lightnessSeekBars[0] = (SeekBar) view.findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessSeekBars[1] = (SeekBar) view.findViewById(R.id.ColorLightnessSeekBarRight);
        bgLightnessSeekBar = (SeekBar) view.findViewById(R.id.BGLightnessSeekBar);

        // restore last selections
        restoreSettings();

        // setup callbacks
        saturationSeekBars[0].setOnSeekBarChangeListener(this);
        saturationSeekBars[1].setOnSeekBarChangeListener(this);
        lightnessSeekBars[0].setOnSeekBarChangeListener(this);
        lightnessSeekBars[1].setOnSeekBarChangeListener(this);
        bgLightnessSeekBar.setOnSeekBarChangeListener(this);

        // Same activity-scoped instance that the eye page writes the ball eye into.
        viewModel = new ViewModelProvider(requireActivity()).get(BreakoutConfigViewModel.class);
        // Bound to the view lifecycle, so observation stops when the view is destroyed. Once
        // started, a set value is delivered and overrides the instructions chosen from
        // preferences.
        viewModel.getBallEye().observe(getViewLifecycleOwner(), this::onBallEyeChanged);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a late seek-bar callback after detach would find no
        // listener.
        listener = null;
    }

}
