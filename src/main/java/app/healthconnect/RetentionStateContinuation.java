package app.healthconnect;

import com.obledex.app.MainActivity;

import java.time.ZoneId;

// Suspension state for MainActivity.fetchNutrition.
public final class RetentionStateContinuation extends X2.c_2 {
    public final MainActivity activity;
    public String deviceCalendarId;
    public Object result;
    public int state;
    public ZoneId zone;

    public RetentionStateContinuation(MainActivity mainActivity, X2.c_2 completion) {
        super(completion);
        this.activity = mainActivity;
    }

    /**
     * Saves the result and sets the high bit of state, then re-enters fetchNutrition with null
     * arguments; the saved fields of this object carry the rest of the state.
     */
    @Override
    public final Object f(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return MainActivity.fetchNutrition(this.activity, null, null, null, null, this);
    }
}
