/*
 * Configures which eye sees the snake and which palette color each eye gets, using three spinners
 * backed by string-array adapters. Saved positions are restored from shared preferences before the
 * listeners are attached. Every selection reports all three positions to the host through
 * SnakeEyeListener. Changes to the snake-eye spinner are also pushed into the activity-scoped
 * SnakeViewModel, which other fragments, such as the color page, observe.
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.cyronia.amblyopia.R;

import game.SnakeViewModel;

public class SnakeEyeConfigFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    private SnakeEyeListener listener;
    /**
     * Index 0 is the left-eye color spinner and index 1 the right-eye one.
     */
    private Spinner colorSpinners[] = new Spinner[2];
    private Spinner snakeEyeSpinner = null;
    private SnakeViewModel viewModel;

    public interface SnakeEyeListener {
        void onSnakeEyeColorsChanged(int snakeEyeIdx, int leftColorIdx, int rightColorIdx);
    }

    private void restoreSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);
        int snakeEyeIdx = prefs.getInt(getString(R.string.snake_settings_snakeeye_idx), 0);
        int leftColorIdx = prefs.getInt(getString(R.string.snake_config_settings_lefteyecolor_idx), 0);
        // The defaults are snake eye 0, left color 0 and right color 1, so the two eyes start on
        // different palette entries.
        int rightColorIdx = prefs.getInt(getString(R.string.snake_config_settings_righteyecolor_idx), 1);

        snakeEyeSpinner.setSelection(snakeEyeIdx);
        colorSpinners[0].setSelection(leftColorIdx);
        colorSpinners[1].setSelection(rightColorIdx);
    }

    /**
     * Reports the positions of all three spinners to the listener.
     */
    private void notifyListener() {
        int snakeEyeIdx = snakeEyeSpinner.getSelectedItemPosition();
        int leftColorIdx = colorSpinners[0].getSelectedItemPosition();
        int rightColorIdx = colorSpinners[1].getSelectedItemPosition();

        // The listener always receives positions, not color values; callers map them through the
        // same arrays the adapters use.
        listener.onSnakeEyeColorsChanged(snakeEyeIdx, leftColorIdx, rightColorIdx);
    }

    public static SnakeEyeConfigFragment newInstance() {
        SnakeEyeConfigFragment fragment = new SnakeEyeConfigFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SnakeEyeListener) {
            listener = (SnakeEyeListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SnakeEyeListener");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The host is notified before the view model is updated, and any of the three spinners
        // triggers a full report.
        notifyListener();
        if (parent == snakeEyeSpinner) {
            // viewModel is assigned at the end of onCreateView, after the listeners are set. This
            // relies on Spinner delivering selection callbacks later, from layout, rather than
            // from inside setOnItemSelectedListener.
            viewModel.setSnakeEye(snakeEyeSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_snake_config_fragment1, container, false);

        FragmentActivity activity = getActivity();

        ArrayAdapter<CharSequence> colorAdapter;

        colorSpinners[0] = (Spinner) view.findViewById(R.id.ColorSpinnerLeft);
        // Each spinner gets its own adapter instance, while both color spinners use the same color
        // array.
        colorAdapter = ArrayAdapter.createFromResource(activity, R.array.shared_color_config_colors_array, android.R.layout.simple_spinner_item);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[0].setAdapter(colorAdapter);

        colorAdapter = ArrayAdapter.createFromResource(activity, R.array.shared_color_config_colors_array, android.R.layout.simple_spinner_item);
        colorSpinners[1] = (Spinner) view.findViewById(R.id.ColorSpinnerRight);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[1].setAdapter(colorAdapter);

        snakeEyeSpinner = (Spinner) view.findViewById(R.id.SnakeEyeSpinner);
        // The variable is reused here for the left/right choice array, not a color list.
        colorAdapter = ArrayAdapter.createFromResource(activity, R.array.shared_config_leftright_array, android.R.layout.simple_spinner_item);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snakeEyeSpinner.setAdapter(colorAdapter);

        // The adapters must already be installed, because setSelection indexes into their items.
        restoreSettings();

        colorSpinners[0].setOnItemSelectedListener(this);
        colorSpinners[1].setOnItemSelectedListener(this);
        snakeEyeSpinner.setOnItemSelectedListener(this);

        viewModel = new ViewModelProvider(requireActivity()).get(SnakeViewModel.class);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
