// Stands in for the WeChat app under Robolectric: a com.tencent.mm package that carries the
// OpenSDK version, and the content provider that the OpenSDK sends its requests to. It records the
// uri path and args of each query and answers none.
package com.tencent.mm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WechatAppStandIn extends ContentProvider {
    public static final String PACKAGE = "com.tencent.mm";
    public static final String AUTHORITY = "com.tencent.mm.sdk.comm.provider";

    /** Each query as its uri path followed by its args. */
    public final List<String> queries = new ArrayList<>();

    /** Installs the WeChat package and this provider on the Robolectric device of the context. */
    public static WechatAppStandIn install(Context context) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageInfo.applicationInfo.metaData = new Bundle();
        packageInfo.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        Shadows.shadowOf(context.getPackageManager()).installPackage(packageInfo);
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = AUTHORITY;
        providerInfo.packageName = PACKAGE;
        return Robolectric.buildContentProvider(WechatAppStandIn.class).create(providerInfo).get();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        queries.add(uri.getPath() + " " + Arrays.toString(selectionArgs));
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
