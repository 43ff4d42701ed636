package app.healthconnect;

import com.obledex.app.MainActivity;

import java.time.Instant;
import java.util.List;

// Suspension state for MainActivity.readAllRecords.
public final class MealsWindowContinuation extends X2.c_2 {
    public final MainActivity activity2;
    public MainActivity activity;
    public B.c_2 clientRecord;
    public Object result;
    public List meals;
    public n3.b_2 nutritionReader;
    public int state;
    public Instant windowStart;
    public Instant windowEnd;

    public MealsWindowContinuation(MainActivity mainActivity, X2.c_2 completion) {
        super(completion);
        this.activity2 = mainActivity;
    }

    /**
     * Saves the result and sets the high bit of state before re-entering readAllRecords with null
     * arguments. activity2 is the receiver; the other fields hold saved values.
     */
    @Override
    public final Object f(Object result) {
        this.result = result;
        this.state |= Integer.MIN_VALUE;
        return MainActivity.readAllRecords(this.activity2, null, null, null, null, this);
    }
}
