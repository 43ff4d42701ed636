package app.healthconnect;

import com.obledex.app.MainActivity;

import java.time.ZoneId;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspension state for MainActivity.readNutritionRecords.
public final class RetentionStateContinuation extends ContinuationImpl {
    public final MainActivity activity;
    public String sourceAppId;
    public Object result;
    public int state;
    public ZoneId zone;

    public RetentionStateContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = mainActivity;
    }

    /**
     * Saves the result and sets the high bit of state, then re-enters readNutritionRecords with null
     * arguments; the saved fields of this object carry the rest of the state.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.activity.readNutritionRecords(null, null, null, null, this);
    }
}
