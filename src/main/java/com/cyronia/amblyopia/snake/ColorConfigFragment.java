/*
 * Edits per-eye saturation and lightness plus a background lightness through five seek bars, and
 * reports them to the host activity through ColorListener. onCreateView restores the bars from
 * shared preferences and then registers this fragment as their change listener, so each later move
 * sends a full snapshot of all five values. The two instruction texts depend on which eye sees the
 * snake: the saved index is used first, then the value observed from the activity-scoped
 * SnakeViewModel. The host must implement ColorListener, or onAttach throws.
 */
package com.cyronia.amblyopia.snake;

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

import game.SnakeViewModel;

public class ColorConfigFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private ColorListener listener;

    /**
     * Index 0 holds the left-eye bar and index 1 the right-eye bar, matching the left/right
     * preference keys in restoreSettings.
     */
    private SeekBar saturationBars[] = new SeekBar[2];
    private SeekBar lightnessBars[] = new SeekBar[2];
    private SeekBar backgroundBar = null;
    private TextView leftInstructions;
    private TextView rightInstructions;

    private SnakeViewModel viewModel;

    public interface ColorListener {
        void onColorsChanged(int saturationLeft, int saturationRight, int lightnessLeft, int lightnessRight,
                             int background);
    }

    private void restoreSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);
        // With no saved index this falls back to 0, which picks the snake-left instruction texts.
        int snakeEye = prefs.getInt(getString(R.string.snake_settings_snakeeye_idx), 0);

        updateInstructions(snakeEye);

        int left_sat = prefs.getInt(getString(R.string.snake_config_settings_left_sat), 100);
        int left_light = prefs.getInt(getString(R.string.snake_config_settings_left_light), 0);
        int right_sat = prefs.getInt(getString(R.string.snake_config_settings_right_sat), 100);
        int right_light = prefs.getInt(getString(R.string.snake_config_settings_right_light), 0);
        // Defaults when nothing is saved: full saturation 100, lightness 0, background lightness
        // 50.
        int bg_light = prefs.getInt(getString(R.string.snake_config_settings_bg_light), 50);

        saturationBars[0].setProgress(left_sat);
        saturationBars[1].setProgress(right_sat);
        lightnessBars[0].setProgress(left_light);
        lightnessBars[1].setProgress(right_light);
        backgroundBar.setProgress(bg_light);
    }

    private void updateInstructions(int snakeEye) {
        // Only 0 selects the snake-left texts; every other index, including values outside the
        // spinner range, shows the snake-right texts.
        if (snakeEye == 0) {
            leftInstructions.setText(R.string.snake_color_config_instructions_snakeleft_lefteye);
            rightInstructions.setText(R.string.snake_color_config_instructions_snakeleft_righteye);
        } else {
            leftInstructions.setText(R.string.snake_color_config_instructions_snakeright_lefteye);
            rightInstructions.setText(R.string.snake_color_config_instructions_snakeright_righteye);
        }
    }

    private void notifyColorsChanged() {
        // Argument order is both saturations, then both lightnesses, then background, with left
        // before right in each pair.
        listener.onColorsChanged(saturationBars[0].getProgress(), saturationBars[1].getProgress(),
                lightnessBars[0].getProgress(), lightnessBars[1].getProgress(), backgroundBar.getProgress());
    }

    private void onSnakeEyeChanged(Integer snakeEyeIdx) {
        updateInstructions(snakeEyeIdx);
    }

    public static ColorConfigFragment newInstance() {
        ColorConfigFragment fragment = new ColorConfigFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ColorListener) {
            // The host activity is kept as the listener until onDetach clears it.
            listener = (ColorListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ColorListener");
        }
    }

    // =====================================================================================================
    // SeekBar.OnSeekBarChangeListener

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for any of the five bars, whether the user or code moved it, and always reports
        // every bar rather than only the one that changed.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_snake_config_fragment2, container, false);

        leftInstructions = (TextView) view.findViewById(R.id.ColorConfigInstructionsLeft);
        rightInstructions = (TextView) view.findViewById(R.id.ColorConfigInstructionsRight);

        saturationBars[0] = (SeekBar) view.findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationBars[1] = (SeekBar) view.findViewById(R.id.ColorSaturationSeekBarRight);
        lightnessBars[0] = (SeekBar) view.findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessBars[1] = (SeekBar) view.findViewById(R.id.ColorLightnessSeekBarRight);
        backgroundBar = (SeekBar) view.findViewById(R.id.BGLightnessSeekBar);

        // Restoring before the listeners are registered means the restored progress values do not
        // trigger onColorsChanged.
        restoreSettings();

        saturationBars[0].setOnSeekBarChangeListener(this);
        saturationBars[1].setOnSeekBarChangeListener(this);
        lightnessBars[0].setOnSeekBarChangeListener(this);
        lightnessBars[1].setOnSeekBarChangeListener(this);
        backgroundBar.setOnSeekBarChangeListener(this);

        viewModel = new ViewModelProvider(requireActivity()).get(SnakeViewModel.class);
        // The observer is bound to the view lifecycle, so it stops with the view. LiveData
        // delivers its current value when the observer becomes active, which can replace the
        // prefs-based instruction text.
        viewModel.getSnakeEye().observe(getViewLifecycleOwner(), snakeEyeIdx -> onSnakeEyeChanged(snakeEyeIdx));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, notifyColorsChanged has no listener, so it may only run while the fragment
        // is attached.
        this.listener = null;
    }

}
