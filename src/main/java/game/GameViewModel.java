package game;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The bird eye chosen on the first flappy config page, shared with the other pages of the
 * activity. No initial value, so observers keep the saved choice until the user picks one.
 */
public class GameViewModel extends ViewModel {

    private final MutableLiveData<Integer> birdEye = new MutableLiveData<>();

    public LiveData<Integer> getBirdEye() {
        return birdEye;
    }

    public void setBirdEye(int birdEyeIdx) {
        birdEye.setValue(birdEyeIdx);
    }
}
