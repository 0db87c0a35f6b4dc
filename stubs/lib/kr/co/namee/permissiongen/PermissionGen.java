package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PermissionGen (no registry serves it): requests the runtime permissions not yet
 * granted and calls the activity's method annotated {@link PermissionSuccess} or
 * {@link PermissionFail} with the request's code.
 */
public class PermissionGen {

    public static void needPermission(Activity activity, int requestCode, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            call(activity, PermissionSuccess.class, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        call(activity, granted ? PermissionSuccess.class : PermissionFail.class, requestCode);
    }

    private static void call(Object target, Class<? extends Annotation> type, int requestCode) {
        for (Method method : target.getClass().getMethods()) {
            Annotation annotation = method.getAnnotation(type);
            int code = annotation instanceof PermissionSuccess ? ((PermissionSuccess) annotation).requestCode()
                    : annotation instanceof PermissionFail ? ((PermissionFail) annotation).requestCode() : -1;
            if (annotation != null && code == requestCode) {
                try {
                    method.invoke(target);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
