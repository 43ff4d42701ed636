/*
 * Adapts one stored target object to many callback interfaces: the constructor records the target
 * and an integer kind. Each interface method casts the target to the type it needs, and where one
 * method has several bodies it switches on kind to choose one. Nothing else is kept between calls,
 * so each kind must be paired with a target of the matching type, or the cast throws
 * ClassCastException. The bodies cover tracing-scope hooks, hint consumers, a reflective instance
 * factory, a key-event reply, an insets update and a method-channel handler that saves a snapshot
 * to shared preferences.
 */
package app.bridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import channel.Reply;

import com.google.android.gms.tasks.TaskCompletionSource;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.obledex.app.MainActivity;

import internal.ObjectConstructor;
import internal.UnsafeAllocator;

import lang.Holder;

import io.sentry.ILogger;
import io.sentry.IScope;
import io.sentry.PropagationContext;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.android.core.internal.gestures.SentryGestureListener;
import io.sentry.android.replay.capture.BufferCaptureStrategy;
import io.sentry.android.replay.capture.SessionCaptureStrategy;
import io.sentry.flutter.SentryFlutterReplayRecorder;
import io.sentry.util.HintUtils;
import io.sentry.util.TracingUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import keyevent.KeyEventHandledCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.healthconnect.CloudProjectTokenCallback;
import app.healthconnect.NutritionSnapshotBuilder;

import insets.InsetsCallback;
import insets.InsetsImpl;
import insets.InsetsSnapshot;

import actions.Action;
import callbacks.ValueCallback;
import delegate.Container;
import delegate.Delegate;
import geometry.EdgeInsets;
import host.ActivityHost;
import layout.InsetsObserver;
import layout.InsetsTracker;
import provider.DelegateFactory;
import records.ResultKt;
import reflect.ReflectionHelper;
import remote.RemoteCall;
import service.ServiceClient;
import util.Listener;

// One class serving many callback roles; kind selects the body that runs.
public final class CallbackDispatcher implements DelegateFactory, Reply, Listener, ObjectConstructor, ScopeCallback, HintUtils.SentryHintFallback, Scope.IWithPropagationContext, RemoteCall, MethodCallHandler, InsetsCallback {
   /**
    * Read only by the methods that switch on it; a kind with no case of its own takes that
    * method's default branch.
    */
   public final int kind;
   public final Object target;

   /**
    * The target comes first and the kind second, the reverse of the field order.
    */
   public CallbackDispatcher(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void accept(PropagationContext context) {
      // Ignores kind and always treats the target as a scope.
      TracingUtils.b((IScope)this.target, context);
   }

   @Override
   public final void accept(Object value, Class type) {
      // Kind 10 treats the target as a logger; every other kind treats it as a nullable consumer.
      switch(this.kind) {
      case 10:
         HintUtils.a((ILogger)this.target, value, type);
         return;
      default:
         HintUtils.b((HintUtils.SentryNullableConsumer)this.target, value, type);
      }
   }

   @Override
   public final void invoke2(Object value) {
      ValueCallback callback;
      // Kinds 15 and 14 use their own target types, while 17 and the default share the same
      // ValueCallback body.
      switch(this.kind) {
      case 15:
         CloudProjectTokenCallback tokenCallback = (CloudProjectTokenCallback)this.target;
         tokenCallback.invoke(value);
         return;
      default:
         callback = (ValueCallback)this.target;
         callback.invoke(value);
         return;
      case 17:
         callback = (ValueCallback)this.target;
         callback.invoke(value);
         return;
      case 14:
         Action action = (Action)this.target;
         action.invoke(value);
      }
   }

   @Override
   public final void callRemote(IInterface service, TaskCompletionSource completion) throws RemoteException {
      // A RemoteException from the read propagates to the caller, and the completion source is
      // then left unset.
      completion.setResult(ServiceClient.readResult(service));
   }

   @Override
   public final void reply(Object message) {
      // Stays false for a null message, and also when getBoolean throws JSONException because
      // "handled" is missing or not a boolean; that error is only logged.
      boolean handled = false;
      if (message != null) {
         try {
            handled = ((JSONObject)message).getBoolean("handled");
         } catch (JSONException e) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
         }
      }

      // The target is itself a dispatcher, and the key-event callback is that dispatcher's target,
      // so two levels are unwrapped.
      CallbackDispatcher owner = (CallbackDispatcher)this.target;
      ((KeyEventHandledCallback)owner.target).onKeyEventHandled(handled);
   }

   public final InsetsSnapshot updateBounds(InsetsSnapshot snapshot) {
      InsetsTracker tracker = (InsetsTracker)this.target;
      InsetsImpl impl = snapshot.impl;
      // Merges the insets for the two type masks into one value, once with current visibility and
      // once ignoring it.
      EdgeInsets insets = EdgeInsets.combine(impl.getInsets(519), impl.getInsets(64));
      EdgeInsets stableInsets = EdgeInsets.combine(impl.getInsetsIgnoringVisibility(519), impl.getInsetsIgnoringVisibility(64));
      // Observers are told only when either value differs from what the tracker last stored, and
      // the tracker is updated before any observer runs.
      if (!insets.equals(tracker.insets) || !stableInsets.equals(tracker.stableInsets)) {
         tracker.insets = insets;
         tracker.stableInsets = stableInsets;
         ArrayList observers = tracker.observers;

         // Going from the last index down means an observer that removes itself during
         // onInsetsChanged does not shift an unvisited observer into its slot.
         for(int i = observers.size() - 1; i >= 0; i--) {
            InsetsObserver observer = (InsetsObserver)observers.get(i);
            observer.insets = insets;
            observer.stableInsets = stableInsets;
            observer.onInsetsChanged();
         }
      }

      // Returns the snapshot it was given, unchanged.
      return snapshot;
   }

   @Override
   public final Object getDelegate(Container container) {
      // The container argument is not used.
      return (Delegate)this.target;
   }

   @Override
   public final Object createInstance() {
      Object value = this.target;
      // Kind 4 expects a no-arg Constructor as the target; every other kind expects a Class and
      // goes through the allocator.
      switch(this.kind) {
      case 4:
         Constructor constructor = (Constructor)value;

         try {
            return constructor.newInstance();
         } catch (InstantiationException e) {
            StringBuilder message = new StringBuilder("Failed to invoke constructor '");
            message.append(ReflectionHelper.constructorToString(constructor));
            message.append("' with no args");
            throw new RuntimeException(message.toString(), e);
         } catch (InvocationTargetException e) {
            StringBuilder message = new StringBuilder("Failed to invoke constructor '");
            message.append(ReflectionHelper.constructorToString(constructor));
            message.append("' with no args");
            // Uses the constructor's own thrown exception as the cause, not the reflective
            // wrapper.
            throw new RuntimeException(message.toString(), e.getCause());
         } catch (IllegalAccessException e) {
            ResultKt helper = ReflectionHelper.helper;
            throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.13.2). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e);
         }
      default:
         Class type = (Class)value;

         try {
            // Any exception from the allocator becomes a RuntimeException that names the type and
            // suggests other ways to create it.
            return UnsafeAllocator.instance.newInstance(type);
         } catch (Exception e) {
            StringBuilder message = new StringBuilder("Unable to create instance of ");
            message.append(type);
            message.append(". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.");
            throw new RuntimeException(message.toString(), e);
         }
      }
   }

   @Override
   public final void onMethodCall(MethodCall call, Result result) {
      ActivityHost host = (ActivityHost)this.target;
      // Only the "publish" method is handled; every other name gets notImplemented.
      if (!Intrinsics.areEqual(call.method, "publish")) {
         result.notImplemented();
         return;
      }

      try {
         Object arguments = call.arguments;
         Map map;
         // Arguments that are not a Map count as null, and that path removes the stored snapshot.
         if (arguments instanceof Map) {
            map = (Map)arguments;
         } else {
            map = null;
         }

         LinkedHashMap snapshot;
         if (map != null) {
            snapshot = NutritionSnapshotBuilder.buildSnapshot(map);
         } else {
            snapshot = null;
         }

         // Opens the "target_sync" preferences in private mode through the host's activity, which
         // must be a MainActivity.
         SharedPreferences.Editor editor = ((MainActivity)host.activity).getSharedPreferences("target_sync", Context.MODE_PRIVATE).edit();
         if (snapshot == null) {
            editor.remove("snapshot");
         } else {
            JSONObject json = new JSONObject(snapshot);
            editor.putString("snapshot", json.toString());
         }

         // commit writes synchronously and returns false on failure; throwing here sends that
         // failure to the error reply below.
         if (!editor.commit()) {
            throw new IllegalStateException("Could not persist target");
         }

         result.success(null);
      } catch (Exception e) {
         // Every failure, including a builder error or a bad cast, is reported with the same error
         // code and the exception's message.
         result.error("target_publish_failed", e.getMessage(), null);
      }
   }

   @Override
   public final void run(IScope scope) {
      // Kinds 6 to 9 each pass the target to a different static helper; any other kind treats the
      // target as a propagation context.
      switch(this.kind) {
      case 6:
         SentryGestureListener.c((SentryGestureListener)this.target, scope);
         return;
      case 7:
         BufferCaptureStrategy.c((BufferCaptureStrategy)this.target, scope);
         return;
      case 8:
         SessionCaptureStrategy.d((SessionCaptureStrategy)this.target, scope);
         return;
      case 9:
         SentryFlutterReplayRecorder.h((Holder)this.target, scope);
         return;
      default:
         TracingUtils.c(scope, (PropagationContext)this.target);
      }
   }
}
