/*
 * Provides the color settings page of the block stacker configuration. Five seek bars set
 * saturation and lightness for the left and right eye and the background lightness, and two text
 * views explain which eye sees the active block. onCreateView finds the views and fills them from
 * shared preferences through loadSettings. Only after that does it register this fragment as the
 * seek bar listener, so the restored values are not reported back. From then on, every progress
 * change sends all five values to the host activity, which onAttach requires to implement the
 * listener interface. The active eye is read from preferences at load time and afterwards follows
 * the activity-scoped view model.
 */
package com.cyronia.amblyopia.blockstacker;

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

import gamemodel.BlockStackerViewModel;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BlockStackerConfigFragment2#newInstance} factory method to
 * create an instance of this fragment.
 *
 *
 */
public class BlockStackerConfigFragment2 extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Obtained with ViewModelProvider(requireActivity()), so every fragment of the same activity
     * that asks for this class gets the same instance and the same active eye index.
     */
    private BlockStackerViewModel viewModel;

    /**
     * Index 0 is the left eye and index 1 the right eye. The same order holds in
     * lightnessSeekBars, loadSettings and notifyColorsChanged.
     */
    private SeekBar[] saturationSeekBars = new SeekBar[2];
    private SeekBar[] lightnessSeekBars = new SeekBar[2];
    private SeekBar bgLightnessSeekBar = null;
    private TextView leftInstructions, rightInstructions;

    /**
     * Set in onAttach from the host context and cleared again in onDetach.
     */
    private OnBlockStackerConfigFragment2Listener listener;

    /**
     * Receives all five current values on every change, not just the one that moved, so the host
     * needs no memory of earlier calls.
     */
    public interface OnBlockStackerConfigFragment2Listener {
        void onColorsChanged(int leftSat, int rightSat, int leftLightness, int rightLightness, int bgLightness);
    }

    private void loadSettings() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                                                getString(R.string.blockstacker_preference_file_key),
                                                Context.MODE_PRIVATE);

        // Get index of active block eye
        int activeBlockIdx = sharedPref.getInt(getString(R.string.blockstacker_settings_activeblockeye_idx), 0);
        // The instructions are set here from the stored index; the view model observer registered
        // later in onCreateView can replace them.
        updateInstructions(activeBlockIdx);

        // Defaults apply when a key was never written: saturation 100 for each eye, and lightness
        // 0 for both eyes and for the background.
        int savedSatL = sharedPref.getInt(getString(R.string.blockstacker_config_settings_left_sat), 100);
        int savedLightnessL = sharedPref.getInt(getString(R.string.blockstacker_config_settings_left_light), 0);
        int savedSatR = sharedPref.getInt(getString(R.string.blockstacker_config_settings_right_sat), 100);
        int savedLightnessR = sharedPref.getInt(getString(R.string.blockstacker_config_settings_right_light), 0);
        int savedBGLightness = sharedPref.getInt(getString(R.string.blockstacker_config_settings_bg_light), 0);

        // These setProgress calls run before onCreateView registers the listener, so restoring the
        // values does not call notifyColorsChanged.
        saturationSeekBars[0].setProgress(savedSatL);
        saturationSeekBars[1].setProgress(savedSatR);
        lightnessSeekBars[0].setProgress(savedLightnessL);
        lightnessSeekBars[1].setProgress(savedLightnessR);
        bgLightnessSeekBar.setProgress(savedBGLightness);
    }

    private void updateInstructions(int activeBlockIdx) {
        // Index 0 means the block is shown to the left eye; any other value, not only 1, selects
        // the right-eye texts.
        if (activeBlockIdx == 0) {
            // Block is assigned to left eye
            leftInstructions.setText(R.string.blockstacker_color_config_instructions_activeblockleft_lefteye);
            rightInstructions.setText(R.string.blockstacker_color_config_instructions_activeblockleft_righteye);
        } else {
            // Block is assigned to right eye
            leftInstructions.setText(R.string.blockstacker_color_config_instructions_activeblockright_lefteye);
            rightInstructions.setText(R.string.blockstacker_color_config_instructions_activeblockright_righteye);
        }
    }

    /**
     * Reads every value straight from the seek bars rather than from the callback arguments, so
     * the report is the same whichever bar changed.
     */
    private void notifyColorsChanged() {
        int leftSat = saturationSeekBars[0].getProgress();
        int rightSat = saturationSeekBars[1].getProgress();
        int leftLightness = lightnessSeekBars[0].getProgress();
        int rightLightness = lightnessSeekBars[1].getProgress();
        int bgLightness = bgLightnessSeekBar.getProgress();

        listener.onColorsChanged(leftSat, rightSat, leftLightness, rightLightness, bgLightness);
    }

    /**
     * Observer target for the view model's active eye index; the Integer is unboxed when it is
     * passed to updateInstructions.
     */
    private void onActiveEyeChanged(Integer activeEyeIdx) {
        updateInstructions(activeEyeIdx);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment BlockStackerConfigFragment2.
     */
    public static BlockStackerConfigFragment2 newInstance() {
        BlockStackerConfigFragment2 fragment = new BlockStackerConfigFragment2();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other context fails the
        // attach with a RuntimeException.
        if (context instanceof OnBlockStackerConfigFragment2Listener) {
            listener = (OnBlockStackerConfigFragment2Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBlockStackerConfigFragment2Listener");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so progress set by code after the listener is attached is reported
        // in the same way as a drag.
        notifyColorsChanged();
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
        View rootView = inflater.inflate(R.layout.fragment_blockstacker_config_fragment2,
                container,
                false);

        leftInstructions = rootView.findViewById(R.id.ColorConfigInstructionsLeft);
        rightInstructions = rootView.findViewById(R.id.ColorConfigInstructionsRight);

        saturationSeekBars[0] = (SeekBar)rootView.findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationSeekBars[1] = (SeekBar)rootView.findViewById(R.id.ColorSaturationSeekBarRight);
        lightnessSeekBars[0] = (SeekBar)rootView.findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessSeekBars[1] = (SeekBar)rootView.findViewById(R.id.ColorLightnessSeekBarRight);
        bgLightnessSeekBar = (SeekBar)rootView.findViewById(R.id.BGLightnessSeekBar);

        loadSettings();

        // Add seekbar handlers
        saturationSeekBars[0].setOnSeekBarChangeListener(this);
        saturationSeekBars[1].setOnSeekBarChangeListener(this);

        lightnessSeekBars[0].setOnSeekBarChangeListener(this);
        lightnessSeekBars[1].setOnSeekBarChangeListener(this);

        bgLightnessSeekBar.setOnSeekBarChangeListener(this);

        // Get the BlockStackerViewModel
        viewModel = new ViewModelProvider(requireActivity()).get(BlockStackerViewModel.class);

        // Observe the active eye index from the ViewModel
        viewModel.getActiveBlockEyeIdx().observe(getViewLifecycleOwner(), this::onActiveEyeChanged);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
