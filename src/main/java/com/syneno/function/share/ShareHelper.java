/*
 * Asks the package manager for ACTION_SEND receivers of a MIME type and wraps each one as a
 * ShareItemData, skipping this app. The share methods build a send intent whose streams go through
 * ShareFiles.toProviderUri, then aim it at the chosen package or activity. All sending goes
 * through send: it adds the read grant, adds a new-task flag for non-Activity contexts, and turns
 * launch failures into false. mimeType serves both getShareItems and the multi-file shareToApp, so
 * a selection is queried and sent with the same type.
 */
package com.syneno.function.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syneno.R;
import com.syneno.bean.BitmapBean;
import com.syneno.function.share.ui.ShareImageItem.ShareItemData;
import com.syneno.media.MediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the installed apps that take a shared picture or video (ACTION_SEND) and sends files to
 * them. An item's key is the app's package and its title the receiving activity's class name.
 */
public class ShareHelper {

    /**
     * Share targets for one kind of media: kind 1 is video, any other kind is an image, a GIF when
     * stillImage is false. With onePerApp only an app's first activity is listed.
     */
    public static List<ShareItemData> queryShareItems(Context context, int kind, boolean onePerApp, boolean stillImage) {
        // Example: kind 2 with stillImage false gives image/gif, so only GIF receivers are listed.
        // Kind 1 ignores stillImage.
        String mimeType = kind == 1 ? "video/*" : stillImage ? "image/*" : "image/gif";
        return queryTargets(context, mimeType, onePerApp);
    }

    /** Every activity that takes the media, for the full share sheet. */
    public static List<ShareItemData> getShareSheetItems(Context context, boolean isVideo) {
        return queryShareItems(context, isVideo ? 1 : 2, false, true);
    }

    /** Targets for a gallery selection of the given numbers of videos and images. */
    public static List<ShareItemData> getShareItems(Context context, int videos, int images) {
        // onePerApp is true here, so each app appears once.
        return queryTargets(context, mimeType(videos, images), true);
    }

    /** The "more" entry: it has no package, and it is selected so its icon is tinted. */
    public static ShareItemData moreShareItem(Context context) {
        return new ShareItemData(null, null, context.getResources().getDrawable(R.drawable.share_icon_more),
                context.getString(R.string.share_more), true);
    }

    /**
     * A null name gives false without asking the package manager. Otherwise the package counts as
     * installed unless getPackageInfo throws NameNotFoundException.
     */
    public static boolean isInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean shareToApp(Activity activity, String packageName, String title, Uri uri, boolean isVideo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isVideo ? "video/*" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, ShareFiles.toProviderUri(uri));
        return send(activity, intent, packageName, title);
    }

    /** Shares a gallery selection; several files go out in one ACTION_SEND_MULTIPLE. */
    public static boolean shareToApp(Activity activity, String packageName, String title, ArrayList<Uri> uris, int videos, int images) {
        // A null or empty selection sends nothing and reports false.
        if (uris == null || uris.isEmpty()) {
            return false;
        }
        ArrayList<Uri> shared = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            shared.add(ShareFiles.toProviderUri(uri));
        }
        // One Uri goes out as plain ACTION_SEND with a single EXTRA_STREAM. Two or more go out as
        // ACTION_SEND_MULTIPLE with the list, because the extra's type differs between the two
        // actions.
        Intent intent = new Intent(shared.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(mimeType(videos, images));
        if (shared.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, shared.get(0));
        }
        return send(activity, intent, packageName, title);
    }

    /** Sends the bean's file with the MIME type of its media type (video, GIF or image). */
    public static boolean shareImage(Context context, String packageName, String title, BitmapBean bean) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MediaType.isVideo(bean.type) ? "video/*" : MediaType.isGif(bean.type) ? "image/gif" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, ShareFiles.toProviderUri(bean.uri));
        return send(context, intent, packageName, title);
    }

    private static String mimeType(int videos, int images) {
        if (videos > 0) {
            return images > 0 ? "*/*" : "video/*";
        }
        return "image/*";
    }

    private static List<ShareItemData> queryTargets(Context context, String mimeType, boolean onePerApp) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        List<ShareItemData> items = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        // Each ResolveInfo is one activity, so an app with two share activities appears twice
        // unless onePerApp is set.
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            // packages.add returns false for a package already seen, so with onePerApp only the
            // first activity in query order is kept. The own-package test comes first, so this app
            // is never added to the set.
            if (packageName.equals(context.getPackageName()) || (onePerApp && !packages.add(packageName))) {
                continue;
            }
            // activityInfo.name is the receiving class, which send later uses as the explicit
            // target when it is passed back as title.
            items.add(new ShareItemData(packageName, info.activityInfo.name, info.loadIcon(pm),
                    String.valueOf(info.loadLabel(pm))));
        }
        return items;
    }

    /** The title names the activity when there is one; otherwise the app picks its own. */
    private static boolean send(Context context, Intent intent, String packageName, String title) {
        if (title != null) {
            // This gives an explicit component. If that activity is gone since the query,
            // startActivity throws and the method returns false.
            intent.setClassName(packageName, title);
        } else {
            intent.setPackage(packageName);
        }
        // The read grant lets the receiver open the content Uris attached as EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // No such activity any more, or it refused the Uri
            e.printStackTrace();
            return false;
        }
    }
}
