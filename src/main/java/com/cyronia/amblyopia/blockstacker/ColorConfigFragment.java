/*
 * Provides the settings page with three spinners: left eye color, right eye color, and which eye
 * gets the active block. onCreateView fills them from the shared color and left/right arrays and
 * restores their positions from the same preferences file the host activity saves. Any selection
 * sends all three positions to the host through ConfigFragmentListener, and a change of eye is
 * also written to a BlockStackerViewModel shared at activity scope. The host must implement the
 * listener, or attaching throws.
 */
package com.cyronia.amblyopia.blockstacker;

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

public class ColorConfigFragment extends Fragment
    implements AdapterView.OnItemSelectedListener
{
    public interface ConfigFragmentListener {
        void onSelectionChanged(int activeEye, int leftColorIdx, int rightColorIdx);
    }
    /**
     * Set in onAttach and cleared in onDetach, so callbacks only reach the host while the fragment
     * is attached.
     */
    private ConfigFragmentListener listener;

    /**
     * Index 0 is the left eye's color spinner and index 1 is the right eye's.
     */
    private Spinner[] colorSpinners = new Spinner[2];
    private Spinner eyeSpinner = null;
    private gamemodel.BlockStackerViewModel viewModel;

    /**
     * Uses the same keys and defaults as the activity's loadSettings, so the spinners open on the
     * values the preview uses. It must run after the adapters are set, since setSelection
     * positions index into them.
     */
    private void restoreSelections() {
        SharedPreferences sPrefs = getActivity().getSharedPreferences(
            getString(R.string.blockstacker_preference_file_key),
            Context.MODE_PRIVATE);
        int activeEye = sPrefs.getInt(
            getString(R.string.blockstacker_settings_activeblockeye_idx),
            0);
        int eyeLeft = sPrefs.getInt(getString(R.string.blockstacker_config_settings_lefteyecolor_idx), 0);
        int eyeRight = sPrefs.getInt(getString(R.string.blockstacker_config_settings_righteyecolor_idx), 1);
        eyeSpinner.setSelection(activeEye);
        colorSpinners[0].setSelection(eyeLeft);
        colorSpinners[1].setSelection(eyeRight);
    }

    /**
     * Always reports all three positions, even when only one spinner changed, so the host can
     * overwrite its fields as a whole.
     */
    private void sendSelections() {
        int activeEye = eyeSpinner.getSelectedItemPosition();
        int leftIdx = colorSpinners[0].getSelectedItemPosition();
        int rightIdx = colorSpinners[1].getSelectedItemPosition();
        listener.onSelectionChanged(activeEye, leftIdx, rightIdx);
    }

    public static ColorConfigFragment newInstance() {
        ColorConfigFragment fragment = new ColorConfigFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConfigFragmentListener) {
            listener = (ConfigFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ConfigFragmentListener");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        sendSelections();
        if (parent == eyeSpinner) {
            viewModel.setActiveEye(eyeSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blockstacker_config_fragment1, container, false);
        ArrayAdapter<CharSequence> leftColorAdapter;
        FragmentActivity ctx = this.getActivity();

        colorSpinners[0] = (Spinner)v.findViewById(R.id.ColorSpinnerLeft);
        leftColorAdapter = ArrayAdapter.createFromResource(ctx,
                R.array.shared_color_config_colors_array,
                android.R.layout.simple_spinner_item);
        leftColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[0].setAdapter(leftColorAdapter);

        ArrayAdapter<CharSequence> rightColorAdapter = ArrayAdapter.createFromResource(ctx,
                R.array.shared_color_config_colors_array,
                android.R.layout.simple_spinner_item);
        colorSpinners[1] = (Spinner)v.findViewById(R.id.ColorSpinnerRight);
        rightColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[1].setAdapter(rightColorAdapter);

        eyeSpinner = (Spinner)v.findViewById(R.id.ActiveBlockEyeSpinner);
        ArrayAdapter<CharSequence> eyeAdapter = ArrayAdapter.createFromResource(ctx,
                R.array.shared_config_leftright_array,
                android.R.layout.simple_spinner_item);
        eyeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eyeSpinner.setAdapter(eyeAdapter);

        // Listeners are attached only after the restored positions are set, and the view model is
        // fetched last from the activity scope so it is shared with other fragments of the same
        // activity.
        restoreSelections();
        colorSpinners[0].setOnItemSelectedListener(this);
        colorSpinners[1].setOnItemSelectedListener(this);
        eyeSpinner.setOnItemSelectedListener(this);
        viewModel = new ViewModelProvider(requireActivity()).get(gamemodel.BlockStackerViewModel.class);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //not used
    }
}
