/*
 * Holds one of several unrelated roles in a single class, chosen by the constructor and recorded
 * in kind, with owner and payload holding that role's objects. The photo and note roles build a
 * ContentValues row that getContentValues and getMimeType read back. The Context-and-Class role
 * serves build as a loader factory, and the Context-only role caches menu item wrappers. The a_2
 * role registers a receiver for createIntentFilter's actions, while a parent role keeps a
 * key-to-child HashMap that child roles update through attach and remove2. Most methods cast owner
 * and payload to one role's types, so they must be called only on an object made by the matching
 * constructor.
 */
package app.loader;

import model.CallActivityButtonClickListener;
import model.ModelLoader;
import model.ModelLoaderFactory;

import dispatch.ReceptionRunnable;

import support.CameraCallback;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.camera2.CameraDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;

import androidx.collection.SimpleArrayMap;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;

import menuitem.MenuItemWrapperICS;

import requests.RequestListener;

public abstract class BaseAction implements ModelLoaderFactory, compat.ApiCompat {
    /**
     * Fixed per constructor (0, 2, 3, 4, 5, 6, 7 or 8). Only getContentValues and getMimeType
     * branch on it; the other methods rely on owner and payload holding the types that their
     * constructor stored.
     */
    public final int kind;
    public Object payload;
    public Object owner;

    /**
     * Kind 8 stores the bytes in owner and builds a photo row with the bytes under data15.
     */
    public BaseAction(byte[] bArr) {
        this.kind = 8;
        this.owner = bArr;
        ContentValues contentValues = new ContentValues();
        this.payload = contentValues;
        contentValues.put("mimetype", "vnd.android.cursor.item/photo");
        ((ContentValues) this.payload).put("data15", bArr);
    }

    public BaseAction(Context context) {
        this.kind = 5;
        this.owner = context;
    }

    /**
     * Kind 6 keeps the text in owner and puts it under data1 of a note row.
     */
    public BaseAction(String str) {
        this.kind = 6;
        this.owner = str;
        ContentValues contentValues = new ContentValues();
        this.payload = contentValues;
        contentValues.put("mimetype", "vnd.android.cursor.item/note");
        ((ContentValues) this.payload).put("data1", str);
    }

    public BaseAction(CameraDevice cameraDevice, CameraCallback callback) {
        this.kind = 7;
        // Forces a NullPointerException here for a null camera device instead of later.
        cameraDevice.getClass();
        this.owner = cameraDevice;
        this.payload = callback;
    }

    public BaseAction(Context context, Class cls) {
        this.kind = 0;
        this.owner = context;
        this.payload = cls;
    }

    /**
     * Kind 2 is a child of a kind 3 parent; owner collects the keys this child has attached to the
     * parent's map.
     */
    public BaseAction(BaseAction parent) {
        this.kind = 2;
        this.payload = parent;
        this.owner = new LinkedHashSet();
    }

    public BaseAction(RequestListener requestListener) {
        this.kind = 3;
        new HashMap();
        // Maps each attached key to its child; the HashMap built on the line above is discarded.
        this.payload = new HashMap();
        this.owner = requestListener;
        // The posted task does not run during construction; it runs later on the main thread's
        // looper.
        new Handler(Looper.getMainLooper()).post(new tasks.ApiCompat(29, this));
    }

    /**
     * Kind 4 leaves owner null until register stores a receiver there.
     */
    public BaseAction(androidx.appcompat.app.a_2 a_2Var) {
        this.kind = 4;
        this.payload = a_2Var;
    }

    /** Returns a cached wrapper for a support menu item, or the item itself otherwise. */
    public MenuItem getMenuItemWrapper(MenuItem menuItem) {
        // Items of other types are returned as they are and never cached.
        if (!(menuItem instanceof menu.ApiCompat)) {
            return menuItem;
        }
        menu.ApiCompat frameworkMenuItem = (menu.ApiCompat) menuItem;
        // The map is created on first use, so the Context-only constructor can leave payload null.
        if (((SimpleArrayMap) this.payload) == null) {
            this.payload = new SimpleArrayMap(0);
        }
        MenuItem menuItem3 = (MenuItem) ((SimpleArrayMap) this.payload).get(frameworkMenuItem);
        // On a miss, a wrapper is built from the Context in owner and cached, so the same item
        // always gets the same wrapper.
        if (menuItem3 == null) {
            menuItem3 = new MenuItemWrapperICS((Context) this.owner, frameworkMenuItem);
            ((SimpleArrayMap) this.payload).put(frameworkMenuItem, menuItem3);
        }
        return menuItem3;
    }

    @Override // model.ModelLoaderFactory
    public ModelLoader build(CallActivityButtonClickListener item) {
        // Valid only for kind 0, which stored the Context in owner and the data class in payload.
        Context context = (Context) this.owner;
        Class cls = (Class) this.payload;
        return new MediaStoreUriLoader(context, item.build(File.class, cls), item.build(Uri.class, cls), cls);
    }

    public void register() {
        // Clears any earlier registration first, so at most one receiver is ever registered.
        unregister();
        IntentFilter intentFilter = createIntentFilter();
        // With an empty filter nothing is registered, and owner stays null.
        if (intentFilter.countActions() == 0) {
            return;
        }
        // unregister has just set owner to null, so a new receiver is built on every registration
        // that goes ahead.
        if (((ReceptionRunnable) this.owner) == null) {
            this.owner = new ReceptionRunnable(1, this);
        }
        ((androidx.appcompat.app.a_2) this.payload).u0.registerReceiver((ReceptionRunnable) this.owner, intentFilter);
    }

    public boolean remove2(Object obj) {
        BaseAction parent = (BaseAction) this.payload;
        // The parent's map and onRemoved are touched only if this child held the key; otherwise
        // nothing changes and false is returned.
        if (((LinkedHashSet) this.owner).remove(obj)) {
            ((HashMap) parent.payload).remove(obj);
            parent.onRemoved(obj);
            return true;
        }
        return false;
    }

    /**
     * Records the key in this child's set and maps it to this child in the parent's map; attaching
     * the same key again replaces the parent's entry.
     */
    public void attach(Object objectKey) {
        ((LinkedHashSet) this.owner).add(objectKey);
        ((HashMap) ((BaseAction) this.payload).payload).put(objectKey, this);
    }

    public void unregister() {
        ReceptionRunnable receiverWrapper = (ReceptionRunnable) this.owner;
        if (receiverWrapper != null) {
            // The IllegalArgumentException is ignored, so owner is still cleared when the receiver
            // is no longer registered.
            try {
                ((androidx.appcompat.app.a_2) this.payload).u0.unregisterReceiver(receiverWrapper);
            } catch (IllegalArgumentException unused) {
            }
            this.owner = null;
        }
    }

    public ContentValues getContentValues() {
        switch (this.kind) {
            case 6:
                return (ContentValues) this.payload;
            default:
                return (ContentValues) this.payload;
        }
    }

    public String getMimeType() {
        switch (this.kind) {
            case 6:
                return "vnd.android.cursor.item/note";
            // Any kind other than 6 reports the photo type.
            default:
                return "vnd.android.cursor.item/photo";
        }
    }

    public abstract IntentFilter createIntentFilter();

    public abstract int getMode();

    public abstract void onChange();

    public abstract void onRemoved(Object obj);

    public abstract void cleanup();
}
