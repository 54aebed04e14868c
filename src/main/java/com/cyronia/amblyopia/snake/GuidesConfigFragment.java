/*
 * Shows three check boxes for the guides, linked in a chain: randomize is enabled only while
 * guides is checked, and twinkling only while both guides and randomize are checked. The saved
 * state is restored from shared preferences. Each click recomputes the enabled states and sends
 * the effective flags to the host through GuidesListener.
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class GuidesConfigFragment extends Fragment implements View.OnClickListener {
    private GuidesListener listener;

    private CheckBox guidesBox = null;
    private CheckBox randomizeBox = null;
    private CheckBox twinklingBox = null;

    public interface GuidesListener {
        void onGuidesChanged(boolean drawGuides, boolean randomize, boolean twinkle);
    }

    private void restoreSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);
        boolean guides = prefs.getBoolean(getString(R.string.snake_settings_guides), true);
        boolean randomize = prefs.getBoolean(getString(R.string.snake_settings_randomize_guides), false);
        boolean twinkling = prefs.getBoolean(getString(R.string.snake_settings_twinkling_guides), false);

        // The guides box must be set first because the enabled states below are read from it.
        guidesBox.setChecked(guides);

        randomizeBox.setEnabled(guidesBox.isChecked());
        randomizeBox.setChecked(randomize);

        // This reads randomizeBox after its checked state was restored on the line above, so the
        // order of these steps matters.
        twinklingBox.setEnabled(guidesBox.isChecked() && randomizeBox.isChecked());
        twinklingBox.setChecked(twinkling);
    }

    private void notifyListener() {
        // A disabled box counts as false even if it still shows a check. For example, with guides
        // off and randomize checked, randomize is reported as false.
        listener.onGuidesChanged(guidesBox.isChecked(), randomizeBox.isEnabled() && randomizeBox.isChecked(), twinklingBox.isEnabled() && twinklingBox.isChecked());
    }

    public static GuidesConfigFragment newInstance() {
        GuidesConfigFragment fragment = new GuidesConfigFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GuidesListener) {
            listener = (GuidesListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement GuidesListener");
        }
    }

    @Override
    public void onClick(View v)
    {
        // All three boxes route here, so any click reapplies the enable chain before reporting.
        randomizeBox.setEnabled(guidesBox.isChecked());
        twinklingBox.setEnabled(guidesBox.isChecked() && randomizeBox.isChecked());
        notifyListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_snake_config_fragment3, container, false);

        guidesBox = (CheckBox) view.findViewById(R.id.GuidesCheckBox);
        randomizeBox = (CheckBox) view.findViewById(R.id.RandomizeGuidesCheckBox);
        twinklingBox = (CheckBox) view.findViewById(R.id.TwinklingGuidesCheckBox);

        // setChecked does not call the click listener, so restoring the state sends no
        // notification.
        restoreSettings();

        guidesBox.setOnClickListener(this);
        randomizeBox.setOnClickListener(this);
        twinklingBox.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
