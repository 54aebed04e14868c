package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** The ball eye chosen on the breakout config screen, shared by its pages. */
public class BreakoutConfigViewModel extends ViewModel {
    // No initial value: until the eye spinner reports, the pages read the eye from prefs
    private final MutableLiveData<Integer> ballEye = new MutableLiveData<>();

    public LiveData<Integer> getBallEye() {
        return ballEye;
    }

    public void setBallEye(int idx) {
        ballEye.setValue(idx);
    }
}
