/*
 * The caller sets pages, start page and size through the setters before showing the dialog; after
 * recreation, onCreate takes them from the saved state. onCreateView builds a ViewPager over fresh
 * instances of the page classes, plus one dot per page, and tracks the selected page in
 * currentPage. onStart sizes the window by orientation, and onDestroyView and onDismiss together
 * decide whether a dismissal is reported.
 */
package howtoplay;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyronia.amblyopia.R;

import java.util.ArrayList;
import java.util.List;

import base.BaseDialogFragment;

/**
 * A dialog paging the given page fragments (instantiated by class, in list order) with page dots
 * and a close control. Pages and current page survive recreation; the host activity is told the
 * page shown when the user dismisses the dialog, not when recreation tears it down.
 */
public class HowToPlayDialogFragment extends BaseDialogFragment {

    public interface HowToPlayDialogFragmentListener {
        void onHowToPlayDismissed(HowToPlayDialogFragment dialog, int pageShownAtDismiss);
    }

    private static final String STATE_PAGES = "STATE_PAGES";
    private static final String STATE_CURRENT_PAGE = "STATE_CURRENT_PAGE";
    private static final String STATE_SIZE_FRACTIONS = "STATE_SIZE_FRACTIONS";

    /**
     * Class names rather than Class objects, so the list fits in a Bundle; FragmentFactory
     * rebuilds each page from its name, so each page class needs a public no-argument constructor.
     */
    private ArrayList<String> pageClassNames = new ArrayList<>();
    private int currentPage;
    /** Width and height in portrait, then width and height in landscape. */
    private float[] sizeFractions = {0.8f, 0.7f, 0.5f, 0.9f};
    /**
     * Set while the view is being destroyed, so onDismiss can tell teardown from a user's
     * dismissal.
     */
    private boolean viewTornDown;

    public HowToPlayDialogFragment() {}

    /**
     * Fractions of the screen's pixel size, applied in onStart; e.g. 0.8 of a 1080-pixel width
     * gives 864.
     */
    public void setSizeFractions(float portraitW, float portraitH, float landscapeW, float landscapeH) {
        sizeFractions = new float[] {portraitW, portraitH, landscapeW, landscapeH};
    }

    public void setPages(List<? extends Class<?>> pages) {
        pageClassNames = new ArrayList<>();
        for (Class<?> page : pages) {
            pageClassNames.add(page.getName());
        }
    }

    /** 0-based. */
    public void setInitialPage(int page) {
        // Used as the page shown when the view is built, unless saved state replaces it.
        currentPage = page;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment is rebuilt through the empty constructor, so the values
        // set through the setters come back only from here.
        if (savedInstanceState != null) {
            pageClassNames = savedInstanceState.getStringArrayList(STATE_PAGES);
            currentPage = savedInstanceState.getInt(STATE_CURRENT_PAGE);
            sizeFractions = savedInstanceState.getFloatArray(STATE_SIZE_FRACTIONS);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_howtoplay, container, false);
        // Reset for each new view, so dismissals count as the user's until the view is torn down
        // again.
        viewTornDown = false;
        final ViewPager pager = root.findViewById(R.id.howtoplay_pager);
        final LinearLayout dots = root.findViewById(R.id.howtoplay_dots);

        // FragmentStatePagerAdapter keeps the pages' saved state across recreation, and this
        // behavior resumes only the visible page.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Returns a new instance per call; the adapter calls this only for a position it
                // holds no fragment for.
                return getChildFragmentManager().getFragmentFactory().instantiate(
                        requireContext().getClassLoader(), pageClassNames.get(position));
            }

            @Override
            public int getCount() {
                return pageClassNames.size();
            }
        });

        for (int i = 0; i < pageClassNames.size(); i++) {
            ImageView dot = new ImageView(requireContext());
            // 4 dp in pixels; the cast truncates, e.g. density 2.625 gives 10.5, so 10 px.
            int margin = (int) (4 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            dots.addView(dot, params);
        }

        // No smooth scroll, so a restored page appears at once; the listener is added afterwards,
        // so this call never reaches onPageSelected and showDots runs directly.
        pager.setCurrentItem(currentPage, false);
        showDots(dots);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps currentPage current, since it is both saved and reported on dismissal.
                currentPage = position;
                showDots(dots);
            }
        });

        root.findViewById(R.id.howtoplay_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onDismiss, which reports currentPage to the host activity.
                dismiss();
            }
        });
        return root;
    }

    private void showDots(LinearLayout dots) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((ImageView) dots.getChildAt(i)).setImageResource(
                    i == currentPage ? R.drawable.selecteditem_dot : R.drawable.nonselecteditem_dot);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and sizing is then
        // skipped.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            boolean landscape = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            // Offset 0 picks the portrait pair and 2 the landscape pair; e.g. a landscape
            // 1920×1080 screen with the defaults gives 960×972.
            int offset = landscape ? 2 : 0;
            window.setLayout((int) (metrics.widthPixels * sizeFractions[offset]),
                    (int) (metrics.heightPixels * sizeFractions[offset + 1]));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_PAGES, pageClassNames);
        outState.putInt(STATE_CURRENT_PAGE, currentPage);
        outState.putFloatArray(STATE_SIZE_FRACTIONS, sizeFractions);
    }

    @Override
    public void onDestroyView() {
        // DialogFragment dismisses its dialog here also when the activity is recreated; that is
        // not the user's dismissal.
        viewTornDown = true;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only the host activity is told, and only if it implements the listener; a parent
        // fragment hears nothing.
        if (!viewTornDown && getActivity() instanceof HowToPlayDialogFragmentListener) {
            ((HowToPlayDialogFragmentListener) getActivity()).onHowToPlayDismissed(this, currentPage);
        }
    }
}
