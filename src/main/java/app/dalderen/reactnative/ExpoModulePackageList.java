/*
 * Registers the app's Expo packages, module classes and services with the Expo modules provider. A
 * static initializer builds the package list and a map from module class to value once, when the
 * class loads. getModulesMap and getServices answer the provider interface, and getPackageList
 * exposes the static package list. The static map accessor returns the same map as getModulesMap.
 */
package app.dalderen.reactnative;

import app.dalderen.accountcrypto.GlimShareBridgeModule;
import app.dalderen.accountcrypto.SvoiAccountCryptoModule;
import app.dalderen.androidruntime.SvoiAndroidRuntimeModule;
import app.dalderen.androidruntime.SvoiSigningUpdaterModule;
import app.dalderen.media.GlimCleanCopyModule;
import app.dalderen.media.GlimDocumentScannerModule;
import app.dalderen.media.SvoiMediaModule;
import app.dalderen.securemessaging.GlimSecureMessagingModule;

import expo.modules.adapters.react.ReactAdapterPackage;
import expo.modules.asset.AssetModule;
import expo.modules.audio.AudioModule;
import expo.modules.blur.BlurModule;
import expo.modules.camera.CameraViewModule;
import expo.modules.clipboard.ClipboardModule;
import expo.modules.constants.ConstantsModule;
import expo.modules.constants.ConstantsService;
import expo.modules.contacts.ContactsModule;
import expo.modules.contacts.next.ContactsNextModule;
import expo.modules.core.BasePackage;
import expo.modules.crypto.CryptoModule;
import expo.modules.crypto.aes.AesCryptoModule;
import expo.modules.documentpicker.DocumentPickerModule;
import expo.modules.fetch.ExpoFetchModule;
import expo.modules.filesystem.FileSystemModule;
import expo.modules.filesystem.legacy.FileSystemLegacyModule;
import expo.modules.font.FontLoaderModule;
import expo.modules.font.FontUtilsModule;
import expo.modules.imageloader.ImageLoaderService;
import expo.modules.imagemanipulator.ImageManipulatorModule;
import expo.modules.imagepicker.ImagePickerModule;
import expo.modules.keepawake.KeepAwakeModule;
import expo.modules.kotlin.edgeToEdge.EdgeToEdgePackage;
import expo.modules.kotlin.services.Service;
import expo.modules.localauthentication.LocalAuthenticationModule;
import expo.modules.location.LocationModule;
import expo.modules.logbox.ExpoLogBoxPackage;
import expo.modules.network.NetworkModule;
import expo.modules.securestore.SecureStoreModule;
import expo.modules.sharing.SharingModule;
import expo.modules.sharing.SharingPackage;
import expo.modules.sms.SMSModule;
import expo.modules.taskManager.TaskManagerModule;
import expo.modules.taskManager.TaskManagerPackage;
import expo.modules.video.VideoModule;
import expo.modules.webview.DomWebViewModule;

import java.util.List;
import java.util.Map;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.ModulesProvider;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ExpoModulePackageList implements ModulesProvider {
    /**
     * Six packages, built once at class load and shared by every caller of getPackageList.
     */
    public static final List packageList;
    /**
     * Declared as Object but holds a Map, so each accessor casts it back.
     */
    public static final Object modulesMap;
    /**
     * The companion has no members; getPackageList only touches it before returning the list.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
    }

    static {
        // The order given here is the order in which the list returns the packages.
        packageList = CollectionsKt.listOf(new Package[]{new ExpoLogBoxPackage(), new ReactAdapterPackage(),
                new BasePackage(), new EdgeToEdgePackage(), new SharingPackage(), new TaskManagerPackage()});

        // There are 36 entries, and each module class maps to null, so no module has a string
        // value attached.
        Pair[] modulePairs = new Pair[]{
            new Pair(DomWebViewModule.class, null),
            new Pair(ExpoFetchModule.class, null),
            new Pair(AssetModule.class, null),
            new Pair(AudioModule.class, null),
            new Pair(BlurModule.class, null),
            new Pair(CameraViewModule.class, null),
            new Pair(ClipboardModule.class, null),
            new Pair(ConstantsModule.class, null),
            new Pair(ContactsModule.class, null),
            new Pair(ContactsNextModule.class, null),
            new Pair(CryptoModule.class, null),
            new Pair(AesCryptoModule.class, null),
            new Pair(DocumentPickerModule.class, null),
            new Pair(FileSystemModule.class, null),
            new Pair(FileSystemLegacyModule.class, null),
            new Pair(FontLoaderModule.class, null),
            new Pair(FontUtilsModule.class, null),
            new Pair(ImageManipulatorModule.class, null),
            new Pair(ImagePickerModule.class, null),
            new Pair(KeepAwakeModule.class, null),
            new Pair(LocalAuthenticationModule.class, null),
            new Pair(LocationModule.class, null),
            new Pair(NetworkModule.class, null),
            new Pair(SecureStoreModule.class, null),
            new Pair(SharingModule.class, null),
            new Pair(SMSModule.class, null),
            new Pair(TaskManagerModule.class, null),
            new Pair(VideoModule.class, null),
            new Pair(GlimSecureMessagingModule.class, null),
            new Pair(SvoiAccountCryptoModule.class, null),
            new Pair(GlimShareBridgeModule.class, null),
            new Pair(SvoiAndroidRuntimeModule.class, null),
            new Pair(SvoiSigningUpdaterModule.class, null),
            new Pair(SvoiMediaModule.class, null),
            new Pair(GlimDocumentScannerModule.class, null),
            new Pair(GlimCleanCopyModule.class, null)
        };
        // Kotlin's mapOf with several pairs keeps insertion order, and a duplicated class would
        // keep only its last value.
        modulesMap = MapsKt.mapOf(modulePairs);
    }

    /**
     * Static accessor to the same map instance that getModulesMap returns, cast from Object.
     */
    public static final Map access$getModulesMap$cp() {
        return (Map) modulesMap;
    }

    public static final List<Package> getPackageList() {
        // Only touches the companion; the result of getClass is discarded.
        Companion.getClass();
        return packageList;
    }

    @Override
    public Map<Class<? extends expo.modules.kotlin.modules.Module>, String> getModulesMap() {
        // An unchecked cast; the keys are the module classes registered in the static initializer.
        return (Map) modulesMap;
    }

    @Override
    public List<Class<? extends Service>> getServices() {
        // A new two-element list is built on every call, unlike the package list and module map,
        // which are cached.
        return CollectionsKt.listOf(new Class[]{ConstantsService.class, ImageLoaderService.class});
    }
}
