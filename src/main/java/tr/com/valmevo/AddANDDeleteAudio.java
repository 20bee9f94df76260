package tr.com.valmevo;

public class AddANDDeleteAudio {
    /** Экраны, которым нужен повторный вход через LoginVK */
    public interface OnADResult {
        void onADResult();
    }
}
