package game;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped state shared by the snake config pages: which eye sees the snake (index into
 * shared_config_leftright_array). Holds no value until the eye spinner reports one.
 */
public class SnakeViewModel extends ViewModel {
    private final MutableLiveData<Integer> snakeEye = new MutableLiveData<>();

    public LiveData<Integer> getSnakeEye() {
        return snakeEye;
    }

    public void setSnakeEye(int eyeIdx) {
        snakeEye.setValue(eyeIdx);
    }
}
