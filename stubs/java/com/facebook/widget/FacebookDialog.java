// Stand-in for the Facebook Android SDK 3.x class com.facebook.widget.FacebookDialog (the SDK can't be had here).
// Its dialogs are shown by the Facebook app, which is not installed here: canPresent... answers false, so the
// app takes its own "install/update Facebook" path.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.OpenGraphAction;

import java.util.UUID;

public class FacebookDialog {
    private final Activity activity;
    private final Intent intent;

    private FacebookDialog(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /** True only if the Facebook app that shows the dialog is installed: never here. */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public static boolean canPresentOpenGraphActionDialog(Context context, OpenGraphActionDialogFeature... features) {
        return false;
    }

    public PendingCall present() {
        PendingCall call = new PendingCall(64207);
        activity.startActivityForResult(intent, call.getRequestCode());
        return call;
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public enum OpenGraphActionDialogFeature {
        OG_ACTION_DIALOG
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        private final UUID callId = UUID.randomUUID();
        private final int requestCode;

        PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public UUID getCallId() {
            return callId;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY");

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            intent.putExtra("com.facebook.platform.extra.LINK", link);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            intent.putExtra("com.facebook.platform.extra.CAPTION", caption);
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            intent.putExtra("com.facebook.platform.extra.TITLE", name);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            intent.putExtra("com.facebook.platform.extra.IMAGE", picture);
            return this;
        }

        /**
         * The dialog is built without any check; the SDK's build throws FacebookException when the
         * Facebook app cannot show the dialog.
         */
        public FacebookDialog build() {
            return new FacebookDialog(activity, intent);
        }
    }

    public static class OpenGraphActionDialogBuilder {
        private final Activity activity;
        private final Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY");

        /**
         * Nothing is checked here; the SDK's builder rejects a null action, an empty type or
         * preview property name, and an action lacking the preview property.
         */
        public OpenGraphActionDialogBuilder(Activity activity, OpenGraphAction action, String previewPropertyName) {
            this.activity = activity;
            intent.putExtra("com.facebook.platform.extra.ACTION_TYPE", action.getType());
            intent.putExtra("com.facebook.platform.extra.PREVIEW_PROPERTY_NAME", previewPropertyName);
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, intent);
        }
    }
}
