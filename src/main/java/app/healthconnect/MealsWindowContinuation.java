package app.healthconnect;

import androidx.health.connect.client.HealthConnectClient;

import com.obledex.app.MainActivity;

import java.time.Instant;
import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.reflect.KClass;

// Suspension state for MainActivity.readRecordsPaged.
public final class MealsWindowContinuation extends ContinuationImpl {
    public final MainActivity activity2;
    public MainActivity activity;
    public HealthConnectClient clientRecord;
    public Object result;
    public List meals;
    public KClass nutritionReader;
    public int state;
    public Instant windowStart;
    public Instant windowEnd;

    public MealsWindowContinuation(MainActivity mainActivity, ContinuationImpl completion) {
        super(completion);
        this.activity2 = mainActivity;
    }

    /**
     * Saves the result and sets the high bit of state before re-entering readRecordsPaged with null
     * arguments. activity2 is the receiver; the other fields hold saved values.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return this.activity2.readRecordsPaged(null, null, null, null, this);
    }
}
