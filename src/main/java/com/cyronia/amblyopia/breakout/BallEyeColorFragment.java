/*
 * Shows a settings page with three spinners: one picks which eye sees the ball, and the other two
 * pick a color for the left and the right eye. When the view is created, each spinner gets an
 * adapter over a string-array resource, and the saved indices are read back from the breakout
 * shared preferences. Only after that does the fragment register itself as the spinners' selection
 * listener. Each selection reports all three current positions to the host activity through
 * BallEyeColorListener. A change on the eye spinner is also written to the activity-scoped
 * BreakoutConfigViewModel, so other pages in the same activity can follow it.
 */
package com.cyronia.amblyopia.breakout;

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

import viewmodel.BreakoutConfigViewModel;

/**
 * Configuration Fragment 1 - Decide which eye sees the ball and the color for each eye
 */
public class BallEyeColorFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Host activity cast in onAttach and cleared in onDetach; notifySelections dereferences it, so
     * selections are only reported while the fragment is attached.
     */
    private BallEyeColorListener listener;

    // controls on this page
    private Spinner[] colorSpinners = new Spinner[2];
    private Spinner eyeSpinner = null;
    private BreakoutConfigViewModel viewModel;

    /**
     * Must run after the spinners have their adapters. Defaults on a first run are ball eye 0,
     * left color 0 and right color 1, so the two eyes start on different entries of the shared
     * colors array.
     */
    private void restoreSelections() {
        Context ctx = getActivity();
        String prefsKey = getString(R.string.breakout_preference_file_key);
        SharedPreferences sharedPref = ctx.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        int ballEyeIdx = sharedPref.getInt(getString(R.string.breakout_settings_balleye_idx), 0);
        int leftColorIdx = sharedPref.getInt(getString(R.string.breakout_config_settings_lefteyecolor_idx), 0);
        int rightColorIdx = sharedPref.getInt(getString(R.string.breakout_config_settings_righteyecolor_idx), 1);

        eyeSpinner.setSelection(ballEyeIdx);
        colorSpinners[0].setSelection(leftColorIdx);
        colorSpinners[1].setSelection(rightColorIdx);
    }

    /**
     * Reads every spinner's current position instead of using the event's pos, so the listener
     * always gets the full triple whichever spinner changed.
     */
    private void notifySelections() {
        // look up controls current settings
        int ballEye = eyeSpinner.getSelectedItemPosition();
        int leftColor = colorSpinners[0].getSelectedItemPosition();
        int rightColor = colorSpinners[1].getSelectedItemPosition();
        // notify listener
        listener.onSelectionChanged(ballEye, leftColor, rightColor);
    }

    public static BallEyeColorFragment newInstance() {
        return new BallEyeColorFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
        if (context instanceof BallEyeColorFragment.BallEyeColorListener) {
            listener = (BallEyeColorFragment.BallEyeColorListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BallEyeColorListener");
        }
    }

    /**
     * Listener Interface we require the attaching activity to implement
     */
    public interface BallEyeColorListener {
        void onSelectionChanged(int ballEye, int leftColor, int rightColor);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        notifySelections();
        // Identity check on the spinner that fired; color changes go only to the listener, while
        // the ball eye also goes to the view model.
        if (parent == eyeSpinner) {
            viewModel.setBallEye(eyeSpinner.getSelectedItemPosition());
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bo_config_fragment1, container, false);

        FragmentActivity activity = getActivity();

        // setup page controls

        colorSpinners[0] = (Spinner) view.findViewById(R.id.ColorSpinnerLeft);
        // Left and right color spinners use separate adapters over the same array, so an index
        // means the same color for either eye.
        ArrayAdapter<CharSequence> leftColorAdapter = ArrayAdapter.createFromResource(activity,
                R.array.shared_color_config_colors_array, android.R.layout.simple_spinner_item);
        leftColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[0].setAdapter(leftColorAdapter);

        ArrayAdapter<CharSequence> rightColorAdapter = ArrayAdapter.createFromResource(activity,
                R.array.shared_color_config_colors_array, android.R.layout.simple_spinner_item);
        colorSpinners[1] = (Spinner) view.findViewById(R.id.ColorSpinnerRight);
        rightColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[1].setAdapter(rightColorAdapter);

        // The eye spinner's positions come from the left/right array, so this index is what the
        // other page treats as 0 for left.
        eyeSpinner = view.findViewById(R.id.BreakoutEyeSpinner);
        ArrayAdapter<CharSequence> eyeAdapter = ArrayAdapter.createFromResource(activity,
                R.array.shared_config_leftright_array, android.R.layout.simple_spinner_item);
        eyeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eyeSpinner.setAdapter(eyeAdapter);

        // restore last selections
        restoreSelections();

        // setup callbacks
        colorSpinners[0].setOnItemSelectedListener(this);
        // Registered only after restoreSelections has set the saved positions.
        colorSpinners[1].setOnItemSelectedListener(this);
        eyeSpinner.setOnItemSelectedListener(this);

        // Scoped to the activity, so every fragment of that activity gets this same view model
        // instance and sees the ball eye set here.
        viewModel = new ViewModelProvider(requireActivity()).get(BreakoutConfigViewModel.class);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a late selection callback after detach would find no
        // listener.
        listener = null;
    }

}
