/*
 * Shows five seek bars (saturation and lightness for each eye, plus background lightness) and
 * reports all five values to the host activity whenever any one of them moves. The bars start from
 * the shared preference file, and they are filled before this fragment registers as their
 * listener, so restoring does not report. The bird eye choice made on the eye color page arrives
 * through the activity-scoped GameViewModel and only swaps the instruction texts shown for each
 * eye. The host must implement SaturationListener, or attachment throws.
 */
package com.cyronia.amblyopia.flappy;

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

import game.GameViewModel;

public class ColorSaturationFragment extends Fragment
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Callback the host implements; every call carries all five bar positions, not only the one
     * that changed.
     */
    public interface SaturationListener {

        public void onSaturationLightnessChanged(
                int leftSat, int rightSat, int leftLight, int rightLight, int backgroundLight);

    }

    // instructions shown for the left and right eye
    private TextView leftInstructions, rightInstructions;

    private SaturationListener listener;

    /**
     * Index 0 is the left eye and index 1 the right eye, matching the argument order sent in
     * notifySettingsChanged.
     */
    private SeekBar[] saturationBars = new SeekBar[2];
    private SeekBar[] lightnessBars = new SeekBar[2];
    private SeekBar bgLightnessBar = null;

    private GameViewModel viewModel;

    /**
     * The defaults here (saturation 100, lightness 0, background 0) are the same ones
     * FlappyConfigActivity.loadSettings uses for the same keys, so on first run the bars show the
     * values the activity computes colors from.
     */
    private void restoreSettings(){

        SharedPreferences prefs = getActivity().getSharedPreferences(
                getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);

        int birdEyeIndex = prefs.getInt(getString(R.string.flappy_settings_birdeye_idx), 0);
        // Bird eye index 0 selects the bird-left texts; any other value selects the bird-right
        // texts.
        updateInstructions(birdEyeIndex); // right text in left/right

        int leftSat = prefs.getInt(getString(R.string.flappy_config_settings_left_sat), 100);
        int leftLight = prefs.getInt(getString(R.string.flappy_config_settings_left_light), 0);
        int rightSat = prefs.getInt(getString(R.string.flappy_config_settings_right_sat), 100);
        int rightLight = prefs.getInt(getString(R.string.flappy_config_settings_right_light), 0);
        int bgLight = prefs.getInt(getString(R.string.flappy_config_settings_bg_light), 0);

        // Runs before the listeners are attached in onCreateView, so these setProgress calls do
        // not reach notifySettingsChanged.
        saturationBars[0].setProgress(leftSat);
        saturationBars[1].setProgress(rightSat);
        lightnessBars[0].setProgress(leftLight);
        lightnessBars[1].setProgress(rightLight);

        bgLightnessBar.setProgress(bgLight);
    }

    private void updateInstructions(int birdEyeIndex) {
        if (birdEyeIndex == 0) {
            leftInstructions.setText(R.string.flappy_color_config_instructions_birdleft_lefteye);
            rightInstructions.setText(R.string.flappy_color_config_instructions_birdleft_righteye);
        } else {
            leftInstructions.setText(R.string.flappy_color_config_instructions_birdright_lefteye);
            rightInstructions.setText(R.string.flappy_color_config_instructions_birdright_righteye);
        }
    }

    /**
     * Reads the positions straight from the bars rather than from cached fields; listener must be
     * non-null, which holds between onAttach and onDetach.
     */
    private void notifySettingsChanged() {
        listener.onSaturationLightnessChanged(
                saturationBars[0].getProgress(), saturationBars[1].getProgress(),
                lightnessBars[0].getProgress(), lightnessBars[1].getProgress(),
                bgLightnessBar.getProgress());
    }

    /**
     * Observer target for the shared view model's bird eye value, so the instructions follow a
     * change made on the eye color page.
     */
    private void onBirdEyeChanged(Integer birdEyeIndex) {
        updateInstructions(birdEyeIndex);
    }

    public static ColorSaturationFragment newInstance() {
        return new ColorSaturationFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Host activity must implement the interface; otherwise a RuntimeException naming the
        // context is thrown.
        if (context instanceof SaturationListener) {
            listener = (SaturationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SaturationListener");
        }
    }

    /**
     * Fires for any of the five bars and for programmatic changes as well as user drags, since
     * fromUser is ignored.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        notifySettingsChanged();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_flappy_config_fragment2,container,false);

        leftInstructions = root.findViewById(R.id.ColorConfigInstructionsLeft);
        rightInstructions = root.findViewById(R.id.ColorConfigInstructionsRight);

        saturationBars[0] = root.findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationBars[1] = root.findViewById(R.id.ColorSaturationSeekBarRight);
        lightnessBars[0] = root.findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessBars[1] = root.findViewById(R.id.ColorLightnessSeekBarRight);
        bgLightnessBar = root.findViewById(R.id.BGLightnessSeekBar);

        // Must come after the findViewById calls above, which it depends on, and before the
        // listener registrations below.
        restoreSettings();

        saturationBars[0].setOnSeekBarChangeListener(this);
        saturationBars[1].setOnSeekBarChangeListener(this);
        lightnessBars[0].setOnSeekBarChangeListener(this);
        lightnessBars[1].setOnSeekBarChangeListener(this);
        bgLightnessBar.setOnSeekBarChangeListener(this);

        // Scoped to the activity, so this is the same instance EyeColorFragment writes the bird
        // eye into; the observer is tied to the view lifecycle and stops when the view is
        // destroyed.
        viewModel = new ViewModelProvider(requireActivity()).get(GameViewModel.class);
        viewModel.getBirdEye().observe(getViewLifecycleOwner(), this::onBirdEyeChanged);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
