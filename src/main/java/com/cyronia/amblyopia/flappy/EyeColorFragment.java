/*
 * Offers three spinners, a color for each eye and which eye the bird is drawn for, and reports all
 * three positions to the host activity on any selection. Each color spinner gets its own adapter
 * over the same color name array, while the bird eye spinner uses a left/right array. Saved
 * positions are read from the shared preference file before the listeners are set. A change on the
 * bird eye spinner is also written into the activity-scoped GameViewModel, which
 * ColorSaturationFragment observes to swap its instruction texts.
 */
package com.cyronia.amblyopia.flappy;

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

import game.GameViewModel;

public class EyeColorFragment  extends Fragment
        implements AdapterView.OnItemSelectedListener {

    public interface EyeColorListener {

        /**
         * All values are spinner positions: birdeye 0 means left, and leftEye and rightEye index
         * the shared color array.
         */
        public void onEyeSettingsChanged(int birdeye /*left or right*/, int leftEye, int rightEye);

    }

    private Spinner[] colorSpinners = new Spinner[2];
    private Spinner birdEyeSpinner = null;

    private GameViewModel viewModel;

    private EyeColorListener listener;

    /**
     * The defaults (0 for bird eye and left color, 1 for right color) match
     * FlappyConfigActivity.loadSettings, so both agree before anything has been saved.
     */
    private void restoreSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);

        int birdEye = prefs.getInt(
                getString(R.string.flappy_settings_birdeye_idx), 0);
        int leftIndex = prefs.getInt(
                getString(R.string.flappy_config_settings_lefteyecolor_idx), 0);
        int rightIndex = prefs.getInt(
                getString(R.string.flappy_config_settings_righteyecolor_idx), 1);

        birdEyeSpinner.setSelection(birdEye);
        colorSpinners[0].setSelection(leftIndex);
        colorSpinners[1].setSelection(rightIndex);

    }

    /**
     * Positions are read from the spinners, so a call triggered by any one spinner still carries
     * the current values of all three.
     */
    private void notifySettingsChanged() {
        int birdEyeIdx = birdEyeSpinner.getSelectedItemPosition();
        int lIndex = colorSpinners[0].getSelectedItemPosition();
        int rIndex = colorSpinners[1].getSelectedItemPosition();
        listener.onEyeSettingsChanged(birdEyeIdx,lIndex,rIndex);
    }

    public static EyeColorFragment newInstance() {
        return new EyeColorFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Host activity must implement the interface; otherwise a RuntimeException naming the
        // context is thrown.
        if (context instanceof EyeColorListener) {
            listener = (EyeColorListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EyeColorListener");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The listener is told first; the view model is updated only when the bird eye spinner is
        // the source, which is checked by reference.
        notifySettingsChanged();
        if (adapterView == birdEyeSpinner) {
            viewModel.setBirdEye(birdEyeSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_flappy_config_fragment1,container, false);
        FragmentActivity activity = getActivity();

        colorSpinners[0] = (Spinner)root.findViewById(R.id.ColorSpinnerLeft);

        // A separate adapter instance is created for each spinner rather than one shared between
        // them.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.shared_color_config_colors_array,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[0].setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.shared_color_config_colors_array,
                android.R.layout.simple_spinner_item);

        colorSpinners[1] = (Spinner)root.findViewById(R.id.ColorSpinnerRight);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[1].setAdapter(adapter);

        birdEyeSpinner = root.findViewById(R.id.BirdEyeSpinner);

        adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.shared_config_leftright_array,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        birdEyeSpinner.setAdapter(adapter);

        // Runs after every adapter is set, since setSelection needs items to select, and before
        // the listeners are attached below.
        restoreSettings(); // restore last used settings

        colorSpinners[0].setOnItemSelectedListener(this);
        colorSpinners[1].setOnItemSelectedListener(this);
        birdEyeSpinner.setOnItemSelectedListener(this);

        viewModel = new ViewModelProvider(requireActivity()).get(GameViewModel.class);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
