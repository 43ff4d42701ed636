package app.healthconnect;

import androidx.health.connect.client.HealthConnectClient;

import com.obledex.app.MainActivity;

import java.time.Instant;
import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.reflect.KClass;

// Suspension state for MainActivity.readRecordsPaged.
public final class MealsWindowContinuation extends ContinuationImpl {
    public final MainActivity activity;
    public MainActivity savedActivity;
    public HealthConnectClient client;
    public Object result;
    public List records;
    public KClass recordType;
    public int state;
    public Instant windowStart;
    public Instant windowEnd;

    public MealsWindowContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = mainActivity;
    }

    /**
     * Saves the result and sets the high bit of state before re-entering readRecordsPaged with null
     * arguments. activity is the receiver; the other fields hold saved values.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.activity.readRecordsPaged(null, null, null, null, this);
    }
}
