// Replaces OnPermissionCallback of XXPermissions (com.hjq.permissions): the result of a permission request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** all: every requested permission is granted. */
    void onGranted(List<String> permissions, boolean all);

    /** never: at least one was refused with "don't ask again", so only the settings page can grant it. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
