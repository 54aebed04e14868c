package gamemodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The active-block eye chosen on the first block stacker config page, shared with the other pages
 * of the activity. No initial value, so observers keep the saved choice until the user picks one.
 */
public class BlockStackerViewModel extends ViewModel {

    private final MutableLiveData<Integer> activeBlockEyeIdx = new MutableLiveData<>();

    public LiveData<Integer> getActiveBlockEyeIdx() {
        return activeBlockEyeIdx;
    }

    public void setActiveEye(int eyeIdx) {
        activeBlockEyeIdx.setValue(eyeIdx);
    }
}
