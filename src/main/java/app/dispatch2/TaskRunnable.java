/*
 * Runs one of fifteen unrelated jobs, chosen by kind: a guarded command hand-off, building a
 * legacy media queue once all artwork loads finish, completing a controller connection,
 * session-guarded player tasks, date, time and other React Native module calls, auto-clicking a
 * year view in a picker dialog, work rescheduling, surface release, and audio track release. The
 * target and the three extra slots hold each job's arguments as plain Objects, and run casts them
 * per kind. The caller must therefore fill each slot with the type the chosen case expects.
 * Instances are immutable, so running one twice repeats the job.
 */
package app.dispatch2;

import analytics.ListenerTask;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.media3.common.MediaItem;
import androidx.work.impl.WorkDatabase;

import async.SurfaceFuture;
import audio.AudioTrackReleaser;
import audio.TrackConfig;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.camera.ImageStoreManager;
import com.facebook.react.modules.devloading.DevLoadingModule;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.reactcommunity.rndatetimepicker.DatePickerModule;
import com.reactcommunity.rndatetimepicker.MaterialDatePickerModule;
import com.reactcommunity.rndatetimepicker.MaterialTimePickerModule;
import com.reactcommunity.rndatetimepicker.TimePickerModule;

import common.ItemMetadata;
import common.PlayerCommands;
import compat.MetadataKeys;
import compat.QueueEntry;
import app.media.codec.QueueItem;
import compat.SessionCompatImpl;
import concurrent.BaseFuture;
import concurrent.SettableResult;
import iteration.ObserverIterator;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pickers.CalendarHolder;
import preview.TextureViewPreview;
import scheduling.SchedulerSupport;
import scheduling.TaskScheduler;
import support.ControllerNotifier;
import support.FutureValues;
import surface.SurfaceRequestResult;
import tasks3.Checks;
import app.tasks3.Listener;
import tasks3.Logger;
import ui.HostActivity;
import viewsearch.TextMatcher;
import viewsearch.ViewFinder;
import workconfig.WorkConfig;
import workmodel.WorkRef;

public final class TaskRunnable implements Runnable {
    /**
     * Chooses the branch in run: 0 to 13 have explicit cases, and every other value releases an
     * audio track in the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object extraA;
    public final Object extraB;
    public final Object extraC;

    /**
     * General constructor. The order of the four slots must match the casts in the chosen case;
     * for example, kind 6 expects options, promise, fragment manager, module, while kind 5 expects
     * module, fragment manager, options, promise.
     */
    public TaskRunnable(Object target, Object extraA, Object extraB, Object extraC, int kind) {
        this.kind = kind;
        this.target = target;
        this.extraA = extraA;
        this.extraB = extraB;
        this.extraC = extraC;
    }

    /**
     * Fixes kind 0; command goes to extraC and deferred to extraB, matching where case 0 reads
     * them.
     */
    public TaskRunnable(com.google.firebase.messaging.s_2 manager, AtomicBoolean cancelled, QueuedCommand command, AtomicBoolean deferred) {
        this.kind = 0;
        this.target = manager;
        this.extraA = cancelled;
        this.extraC = command;
        this.extraB = deferred;
    }

    /**
     * Fixes kind 8 and stores the dialog, the calendar holder, the observable and the owner in the
     * slots that case 8 reads.
     */
    public TaskRunnable(com.google.android.material.datepicker.t_2 dialogFragment, CalendarHolder calendarHolder, ViewFinder viewFinder, androidx.lifecycle.z_2 observable, HostActivity owner) {
        this.kind = 8;
        this.target = dialogFragment;
        this.extraA = calendarHolder;
        this.extraB = observable;
        this.extraC = owner;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // Set only by case 2, once onConnected returns without a RemoteException; it decides there
        // whether the controller is told it was disconnected.
        boolean connected = false;
        switch (kind) {
            case 0: {
                com.google.firebase.messaging.s_2 manager = (com.google.firebase.messaging.s_2)this.target;
                AtomicBoolean cancelled = (AtomicBoolean)this.extraA;
                QueuedCommand command = (QueuedCommand)this.extraC;
                AtomicBoolean deferred = (AtomicBoolean)this.extraB;
                // The cancelled check and the resulting action run in one block synchronized on
                // manager.x, so code holding the same monitor never sees the check without its
                // outcome. A cancelled hand-off only records deferred as true, and the command is
                // not passed to s.
                synchronized (manager.x) {
                    if (cancelled.get()) {
                        deferred.set(true);
                    } else {
                        manager.s(command);
                    }
                    return;
                }
            }
            case 1: {
                PushWorkRunnable pushWorkRunnable = (PushWorkRunnable)this.target;
                AtomicInteger completed = (AtomicInteger)this.extraA;
                ArrayList items = (ArrayList)this.extraB;
                ArrayList bitmapFutures = (ArrayList)this.extraC;
                // Each finished artwork load runs this case with the shared counter, and only the
                // run whose increment reaches items.size() builds the queue; with three items, the
                // third run proceeds and the first two return. bitmapFutures is indexed alongside
                // items, so items must hold at least as many entries.
                if (completed.incrementAndGet() != items.size()) {
                    return;
                }
                ArrayList queue = new ArrayList<>();
                for (int index = 0; index < bitmapFutures.size(); index++) {
                    ListenableFuture future = (ListenableFuture)bitmapFutures.get(index);
                    Bitmap bitmap;
                    loadBitmap: {
                        // A null future means no artwork. A cancelled or failed future is logged
                        // and also yields a null bitmap, so one bad load never stops the queue
                        // from being built.
                        if (future != null) {
                            Exception error;
                            try {
                                bitmap = (Bitmap)FutureValues.getDone(future);
                                break loadBitmap;
                            } catch (CancellationException exception) {
                                error = exception;
                            } catch (ExecutionException exception) {
                                error = exception;
                            }
                            Logger.logError("MediaSessionLegacyStub", "Failed to get bitmap", error);
                        }
                        bitmap = null;
                    }
                    MediaItem mediaItem = (MediaItem)items.get(index);
                    int baseValue = LegacyConversions.baseValue;
                    // An empty media id is passed on as null.
                    String mediaId = mediaItem.a.equals("") ? null : mediaItem.a;
                    ItemMetadata metadata = mediaItem.d;
                    Bitmap artwork = bitmap != null ? bitmap : null;
                    Bundle bundle = metadata.extras;
                    CharSequence title = metadata.title;
                    CharSequence subtitle = metadata.subtitle;
                    AbstractCollection supportedCommands = metadata.supportedCommands;
                    Integer mediaType = metadata.mediaType;
                    Integer folderType = metadata.folderType;
                    // The extras are copied before any key is added, so the puts below go into a
                    // new Bundle rather than into the item's own extras.
                    if (bundle != null) {
                        bundle = new Bundle(bundle);
                    }
                    // A folder type of -1 counts as absent; a new Bundle is created only when a
                    // folder or media type actually has to be written.
                    boolean hasFolderType = folderType != null && folderType.intValue() != -1;
                    boolean hasMediaType = mediaType != null;
                    if (hasFolderType || hasMediaType) {
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        if (hasFolderType) {
                            folderType.getClass();
                            bundle.putLong("android.media.extra.BT_FOLDER_TYPE", LegacyConversions.toFolderType(folderType));
                        }
                        if (hasMediaType) {
                            mediaType.getClass();
                            bundle.putLong("androidx.media3.session.EXTRAS_KEY_MEDIA_TYPE_COMPAT", mediaType.intValue());
                        }
                    }
                    // Non-empty supported commands are stored as a string list; an empty
                    // collection adds no key.
                    if (!supportedCommands.isEmpty()) {
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        bundle.putStringArrayList("androidx.media.utils.extras.CUSTOM_BROWSER_ACTION_ID_LIST", new ArrayList<>(supportedCommands));
                    }
                    CharSequence displayTitle = metadata.displayTitle;
                    CharSequence description;
                    if (displayTitle == null) {
                        // Takes the first three non-empty texts in the preferred key order.
                        CharSequence[] texts = new CharSequence[3];
                        int found = 0;
                        int keyIndex = 0;
                        while (true) {
                            // field is reset to 2 on every pass, which is how DISPLAY_SUBTITLE
                            // selects the subtitle without its own assignment. Keys outside the
                            // seven listed map to -1 and give a null text, which is skipped.
                            int field = 2;
                            if (found >= 3) {
                                break;
                            }
                            String[] keys = MetadataKeys.descriptionOrder;
                            if (keyIndex >= keys.length) {
                                break;
                            }
                            int nextIndex = keyIndex + 1;
                            String key = keys[keyIndex];
                            switch (key) {
                                case "android.media.metadata.ARTIST":
                                    field = 0;
                                    break;
                                case "android.media.metadata.WRITER":
                                    field = 1;
                                    break;
                                case "android.media.metadata.DISPLAY_SUBTITLE":
                                    break;
                                case "android.media.metadata.COMPOSER":
                                    field = 3;
                                    break;
                                case "android.media.metadata.ALBUM":
                                    field = 4;
                                    break;
                                case "android.media.metadata.TITLE":
                                    field = 5;
                                    break;
                                case "android.media.metadata.ALBUM_ARTIST":
                                    field = 6;
                                    break;
                                default:
                                    field = -1;
                                    break;
                            }
                            CharSequence text;
                            switch (field) {
                                case 0:
                                    text = metadata.artist;
                                    break;
                                case 1:
                                    text = metadata.writer;
                                    break;
                                case 2:
                                    text = subtitle;
                                    break;
                                case 3:
                                    text = metadata.composer;
                                    break;
                                case 4:
                                    text = metadata.albumTitle;
                                    break;
                                case 5:
                                    text = title;
                                    break;
                                case 6:
                                    text = metadata.albumArtist;
                                    break;
                                default:
                                    text = null;
                                    break;
                            }
                            // Empty or null texts do not use a slot. For example, texts A, empty,
                            // B, C, D in key order give display title A, subtitle B and
                            // description C; D is never read because the loop stops at three.
                            if (!TextUtils.isEmpty(text)) {
                                texts[found] = text;
                                found++;
                            }
                            keyIndex = nextIndex;
                        }
                        // With fewer than three matches the remaining slots stay null, so subtitle
                        // or description can end up null here.
                        displayTitle = texts[0];
                        subtitle = texts[1];
                        description = texts[2];
                    } else {
                        // With an explicit display title, the metadata description is used and the
                        // plain title is kept in the bundle under the compat title key, creating
                        // the bundle if needed.
                        description = metadata.description;
                        if (bundle == null) {
                            bundle = new Bundle();
                        }
                        bundle.putCharSequence("androidx.media3.mediadescriptioncompat.title", title);
                    }
                    Uri artworkUri = metadata.artworkUri;
                    Uri mediaUri = mediaItem.f.a;
                    QueueItem queueItem = new QueueItem(mediaId, displayTitle, subtitle, description, artwork, artworkUri, bundle, mediaUri);
                    // index starts at 0 and only grows, so each entry's queue id is its position
                    // in the list.
                    long queueId = index == -1 ? -1L : index;
                    queue.add(new QueueEntry(queueItem, queueId));
                }
                // The queue is set once, after every item has been converted, on the session
                // compat of the runnable's owner, which must be an InstallCallable.
                InstallCallable.setQueue(((InstallCallable)pushWorkRunnable.owner).sessionCompat, queue);
                return;
            }
            case 2: {
                // Completes a controller's connection. The controller leaves the pending set, the
                // session decides through onConnect, the controller is registered with the granted
                // commands, and a ConnectionState is sent through onConnected. Every path that
                // does not end in a successful onConnected calls notifyDisconnected on the binder,
                // including paths that throw before the send.
                MediaSessionStub mediaSessionStub = (MediaSessionStub)this.target;
                ControllerInfo controllerInfo = (ControllerInfo)this.extraA;
                ClickActionListener session = (ClickActionListener)this.extraB;
                ControllerBinder controllerBinder = (ControllerBinder)this.extraC;
                mediaSessionStub.getClass();
                com.google.firebase.messaging.s_2 controllers = mediaSessionStub.connectedControllers;
                try {
                    // The controller is removed from pending first, so it leaves that set even
                    // when the session is released or a later step fails.
                    mediaSessionStub.pendingControllers.remove(controllerInfo);
                    if (!session.isReleased()) {
                        ControllerCallback callback = (ControllerCallback)controllerInfo.callback;
                        Checks.checkNotNull(callback);
                        IBinder binder = ((ControllerStub)callback.controller).asBinder();
                        ConnectionResult result = session.onConnect(controllerInfo);
                        // A repeated connection request is only logged; registration below still
                        // proceeds.
                        if (controllers.P(controllerInfo)) {
                            Logger.logWarning("MediaSessionStub",
                                    "Controller " + controllerInfo + " has sent connection request multiple times");
                        }
                        controllers.b(binder, controllerInfo, result.sessionCommands, result.playerCommands);
                        // A null tracker ends the job with a warning and a disconnect notice.
                        SequenceTracker tracker = controllers.L(controllerInfo);
                        if (tracker == null) {
                            Logger.logWarning("MediaSessionStub", "Ignoring connection request from unknown controller info");
                        } else {
                            Player player = session.player;
                            SessionState state = session.state;
                            PlayerCommands playerCommands = result.playerCommands;
                            SessionState controllerState = mediaSessionStub.filterState(state);
                            MediaSession.Token token = ((SessionCompatImpl)session.legacyStub.sessionCompat.impl).sessionToken.token;
                            ImmutableList resultLayout = result.customLayout;
                            // A layout or button preference list returned by onConnect overrides
                            // the session's own; a null one falls back to the session value.
                            ImmutableList customLayout = resultLayout == null ? session.customLayout : resultLayout;
                            ImmutableList resultPreferences = result.buttonPreferences;
                            ImmutableList buttonPreferences = resultPreferences == null ? session.buttonPreferences : resultPreferences;
                            ImmutableList commandButtons = session.commandButtons;
                            SessionCommands sessionCommands = result.sessionCommands;
                            PlayerCommands availableCommands = player.getAvailableCommands();
                            TokenImpl tokenImpl = session.token.impl;
                            tokenImpl.getClass();
                            Bundle tokenExtras = tokenImpl.extras;
                            Bundle extras = new Bundle(tokenExtras);
                            Bundle sessionExtras = session.sessionExtras;
                            ConnectionState connectionState = new ConnectionState(mediaSessionStub, customLayout, buttonPreferences,
                                    commandButtons, sessionCommands, playerCommands, availableCommands, extras, sessionExtras,
                                    controllerState, token);
                            // Release is checked again after onConnect and registration, just
                            // before anything is sent; a session released by now gets the
                            // disconnect notice instead.
                            if (!session.isReleased()) {
                                try {
                                    int sequence = tracker.nextSequence();
                                    // The state is serialized for the controller's own interface
                                    // version, and the sequence number comes from this
                                    // controller's tracker.
                                    Bundle stateBundle = connectionState.toBundle(controllerInfo.interfaceVersion);
                                    ((ControllerStub)controllerBinder).onConnected(sequence, stateBundle);
                                    connected = true;
                                } catch (RemoteException remoteException) {
                                    // Controller is unreachable; it is disconnected below.
                                }
                                // Runs the callback null check after a successful send, except
                                // when a removal is pending and this is the primary controller.
                                if (connected && (!session.pendingRemoval || !ClickActionListener.isPrimary(controllerInfo))) {
                                    session.callback.getClass();
                                }
                                // Only a successful send returns without notifying; a
                                // RemoteException and the released case both fall through to
                                // notifyDisconnected.
                                if (connected) {
                                    return;
                                }
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // Throwables are rethrown after notifying, but the notice is sent only if
                    // onConnected had not already succeeded. A failure of the callback check after
                    // a successful send propagates without a disconnect notice.
                    if (!connected) {
                        ControllerNotifier.notifyDisconnected(controllerBinder);
                    }
                    throw throwable;
                }
                ControllerNotifier.notifyDisconnected(controllerBinder);
                return;
            }
            case 3: {
                ClickActionListener session = (ClickActionListener)this.target;
                BaseFuture result = (SettableResult)this.extraA;
                Listener task = (Listener)this.extraB;
                ListenableFuture listenableFuture = (ListenableFuture)this.extraC;
                // result is completed on every path: with null when the session is released or the
                // task finishes, and with the thrown exception when the task fails.
                if (session.isReleased()) {
                    result.set(null);
                } else {
                    try {
                        task.accept(listenableFuture);
                        result.set(null);
                    } catch (Throwable throwable) {
                        result.setException(throwable);
                    }
                }
                return;
            }
            case 4: {
                ClickActionListener session = (ClickActionListener)this.target;
                MediaItemsTask task = (MediaItemsTask)this.extraA;
                ControllerInfo controllerInfo = (ControllerInfo)this.extraB;
                List list = (List)this.extraC;
                // The task runs only on a live session and receives the session's current player;
                // on a released session nothing happens and nothing is reported.
                if (!session.isReleased()) {
                    task.run(session.player, controllerInfo, list);
                }
                return;
            }
            case 5: {
                DatePickerModule module = (DatePickerModule)this.target;
                FragmentManager fragmentManager = (FragmentManager)this.extraA;
                ReadableMap options = (ReadableMap)this.extraB;
                Promise promise = (Promise)this.extraC;
                // Cases 5, 6, 7, 9, 10 and 11 only unpack their slots and pass them to a static
                // helper of the module. Argument order follows each helper: module first for 5 and
                // 9, but options first for 6 and 7.
                DatePickerModule.a(module, fragmentManager, options, promise);
                return;
            }
            case 6: {
                ReadableMap options = (ReadableMap)this.target;
                Promise promise = (Promise)this.extraA;
                FragmentManager fragmentManager = (FragmentManager)this.extraB;
                MaterialDatePickerModule module = (MaterialDatePickerModule)this.extraC;
                MaterialDatePickerModule.a(options, promise, fragmentManager, module);
                return;
            }
            case 7: {
                ReadableMap options = (ReadableMap)this.target;
                Promise promise = (Promise)this.extraA;
                FragmentManager fragmentManager = (FragmentManager)this.extraB;
                MaterialTimePickerModule module = (MaterialTimePickerModule)this.extraC;
                MaterialTimePickerModule.a(options, promise, fragmentManager, module);
                return;
            }
            case 8: {
                androidx.fragment.app.r_2 dialogFragment = (com.google.android.material.datepicker.t_2)this.target;
                CalendarHolder calendarHolder = (CalendarHolder)this.extraA;
                androidx.lifecycle.z_2 observable = (androidx.lifecycle.z_2)this.extraB;
                HostActivity owner = (HostActivity)this.extraC;
                // Dialog, window and decor view may each be missing, and any null ends the job
                // without doing anything.
                Dialog dialog = dialogFragment.r1;
                if (dialog != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            // Calendar.get(1) reads Calendar.YEAR, so the text searched for is
                            // that year as a decimal string.
                            String year = String.valueOf(((Calendar)calendarHolder.calendar).get(1));
                            View view = ViewFinder.findView(decorView, new TextMatcher(year, 0));
                            if (view == null) {
                                // No matching view: stop observing for this owner.
                                observable.getClass();
                                // Walks every observer entry and passes the key of each entry
                                // whose value's c(owner) is true to observable.i. The job then
                                // returns without clicking.
                                androidx.lifecycle.z_2.a("removeObservers");
                                Iterator iterator = observable.b.iterator();
                                while (true) {
                                    ObserverIterator observers = (ObserverIterator)iterator;
                                    if (!observers.hasNext()) {
                                        return;
                                    }
                                    Map.Entry entry = (Map.Entry)observers.next();
                                    if (((androidx.lifecycle.y_2)entry.getValue()).c(owner)) {
                                        observable.i((androidx.lifecycle.C_2)entry.getKey());
                                    }
                                }
                            }
                            // A view matching the year is clicked once, and the observers are left
                            // in place.
                            view.performClick();
                        }
                    }
                }
                return;
            }
            case 9: {
                TimePickerModule module = (TimePickerModule)this.target;
                FragmentManager fragmentManager = (FragmentManager)this.extraA;
                ReadableMap options = (ReadableMap)this.extraB;
                Promise promise = (Promise)this.extraC;
                TimePickerModule.a(module, fragmentManager, options, promise);
                return;
            }
            case 10: {
                ImageStoreManager manager = (ImageStoreManager)this.target;
                String uri = (String)this.extraA;
                Callback success = (Callback)this.extraB;
                Callback error = (Callback)this.extraC;
                ImageStoreManager.a(manager, uri, success, error);
                return;
            }
            case 11: {
                DevLoadingModule module = (DevLoadingModule)this.target;
                String message = (String)this.extraA;
                Double color = (Double)this.extraB;
                Double backgroundColor = (Double)this.extraC;
                DevLoadingModule.b(module, message, color, backgroundColor);
                return;
            }
            case 12: {
                List schedulers = (List)this.target;
                WorkRef workRef = (WorkRef)this.extraA;
                WorkConfig configuration = (WorkConfig)this.extraB;
                WorkDatabase database = (WorkDatabase)this.extraC;
                // Every scheduler cancels the work id first, and only then does
                // SchedulerSupport.schedule run with all of them, so the cancellations precede the
                // new schedule.
                for (TaskScheduler scheduler : (List<TaskScheduler>)schedulers) {
                    scheduler.cancel(workRef.id);
                }
                SchedulerSupport.schedule(configuration, database, schedulers);
                return;
            }
            case 13: {
                TextureViewPreview preview = (TextureViewPreview)this.target;
                Surface surface = (Surface)this.extraA;
                SurfaceFuture surfaceFuture = (SurfaceFuture)this.extraB;
                SurfaceRequestResult request = (SurfaceRequestResult)this.extraC;
                com.bumptech.glide.d_2.a("TextureViewImpl", "Safe to release surface.");
                SurfaceReleaseListener releaseListener = preview.releaseListener;
                // The release listener is notified once and then cleared, so a later run finds it
                // null and does not notify it again.
                if (releaseListener != null) {
                    releaseListener.onSurfaceReleased();
                    preview.releaseListener = null;
                }
                surface.release();
                // The surface future and request are cleared only if they are still the objects
                // this job was given; a newer future or request set on the preview in the meantime
                // is kept.
                if (preview.surfaceFuture == surfaceFuture) {
                    preview.surfaceFuture = null;
                }
                if (preview.surfaceRequest == request) {
                    preview.surfaceRequest = null;
                }
                return;
            }
            default: {
                AudioTrack audioTrack = (AudioTrack)this.target;
                com.solmevio.maps.E_2 listener = (com.solmevio.maps.E_2)this.extraA;
                Handler handler = (Handler)this.extraB;
                TrackConfig config = (TrackConfig)this.extraC;
                try {
                    // The finally block runs even if flush or release throws, so the listener post
                    // check and the pending count update still happen.
                    audioTrack.flush();
                    audioTrack.release();
                }
                finally {
                    // The listener is posted only while the handler's looper thread is alive, and
                    // the ListenerTask with code 4 carries the track config.
                    if (listener != null && handler.getLooper().getThread().isAlive()) {
                        handler.post(new ListenerTask(4, listener, config));
                    }
                    synchronized (AudioTrackReleaser.releaseLock) {
                        // The shared pending count is decremented under releaseLock, and the run
                        // that brings it to zero shuts the executor down and clears it. For
                        // example, with a count of 2, the first run leaves 1, and the second
                        // reaches 0 and shuts the executor down.
                        if (--AudioTrackReleaser.pendingReleaseCount == 0) {
                            AudioTrackReleaser.releaseExecutor.shutdown();
                            AudioTrackReleaser.releaseExecutor = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
