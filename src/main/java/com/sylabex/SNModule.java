/*
 * Reads a device serial value from a content provider and returns it to JavaScript through a
 * Promise. It resolves with the sn column of the first row, or rejects with a message that
 * separates permission errors from other failures.
 */
package com.sylabex;

import android.database.Cursor;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SNModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public SNModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "SNModule";
    }

    @ReactMethod
    public void getSN(Promise promise) {
        try {
            // 构建ContentProvider的Uri
            Uri uri = Uri.parse("content://com.eccustomermanage.snprovider/sn");

            // 查询ContentProvider
            Cursor cursor = reactContext.getContentResolver().query(uri, null, null, null, null);
            String sn = null;

            // Only the first row is read and any further rows are ignored. A missing sn column
            // throws from getColumnIndexOrThrow and ends in the generic failure rejection.
            if (cursor != null && cursor.moveToFirst()) {
                // 读取 sn 字段
                sn = cursor.getString(cursor.getColumnIndexOrThrow("sn"));
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            // 回传结果给JS
            if (sn != null) {
                // The raw string is resolved as-is, so an empty value still counts as success.
                promise.resolve(sn);
            } else {
                // Rejects when the provider is missing, returns no rows or holds a null value.
                promise.reject(new Exception("未获取到 SN 数据"));
            }

        } catch (SecurityException e) {
            // 处理权限问题
            promise.reject(new Exception("权限不足：" + e.getMessage()));
        } catch (Exception e) {
            promise.reject(new Exception("获取 SN 失败：" + e.getMessage()));
        }
    }
}
